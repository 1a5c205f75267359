/*
 * Waits for a GPS fix, marks it on a map with its address below, and on Send turns the latest fix
 * into an IMMessage returned to the caller. Each fix enables Send, moves the marker, shows the raw
 * coordinates and starts a background address lookup through DataHandler. The lookup's doWork
 * fills params[1], and end applies it only if that fix is still current. The map fragment is
 * reused by tag across recreation, and the map itself is fetched in onResume, so the marker is
 * skipped for fixes that arrive while it is null.
 */
package com.zalbetia.activity;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.business.SendPacketUtils;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.DataHandler;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.listener.GPSTrackerListener;
import com.zalbetia.service.GPSTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

/**
 * Shows the current position on a map with its address and, on Send, stores a location message
 * for "userId" (a group when "chatType" is 3) and returns it as "im_message" for the chat to
 * send.
 */
public class SendLocationActivity extends CusActionbarActivity implements GPSTrackerListener,
		CallBack {

	private static final String MAP_FRAGMENT_TAG = "map";

	private int userId;
	private int chatType;
	private SupportMapFragment mMapFragment;
	private GoogleMap mMap;
	private Marker myMarker;
	private Location mLocation;
	private GPSTracker gpsTracker;
	private String mAddress = "";
	private TextView tvAddress;
	private Button btnSend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_location);
		userId = getIntent().getIntExtra("userId", 0);
		// Defaults to 1 when the caller passes no chat type.
		chatType = getIntent().getIntExtra("chatType", 1);
		initActionbar();

		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvAddress.setText(R.string.wait_for_detect_location);
		btnSend = (Button) findViewById(R.id.btn_send);
		// Stays disabled until the first fix arrives in onUpdateLocation.
		btnSend.setEnabled(false);
		btnSend.setOnClickListener(this);

		// Looked up by tag first, so a recreated activity reuses the fragment restored by the
		// fragment manager instead of adding a second one.
		mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(
				MAP_FRAGMENT_TAG);
		if (mMapFragment == null) {
			GoogleMapOptions options = new GoogleMapOptions();
			options.useViewLifecycleInFragment(true);
			mMapFragment = SupportMapFragment.newInstance(options);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.v_map, mMapFragment, MAP_FRAGMENT_TAG);
			fragmentTransaction.commit();
		}
	}

	private void initActionbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.location);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mMap == null) {
			// getMap can return null while the fragment has no view yet; each later resume tries
			// again until it gets one.
			mMap = mMapFragment.getMap();
		}
		if (mLocation == null && gpsTracker == null) {
			gpsTracker = new GPSTracker(getBaseContext(), this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (gpsTracker != null) {
			gpsTracker.stopUsingGPS();
		}
	}

	@Override
	public void onClick(View v) {
		// Taps before any fix are ignored. If geocoding has not finished, mAddress is still empty.
		if (v.getId() == R.id.btn_send && mLocation != null) {
			IMMessage message = SendPacketUtils.createMessageLocation(userId,
					mLocation.getLatitude(), mLocation.getLongitude(), mAddress, chatType);
			Intent data = new Intent();
			data.putExtra("im_message", message);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onUpdateLocation(Location location) {
		if (isFinishing()) {
			return;
		}
		mLocation = location;
		btnSend.setEnabled(true);
		LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
		if (mMap != null) {
			// The first fix places the marker and animates the camera to zoom 16; later fixes only
			// move the marker.
			if (myMarker == null) {
				myMarker = mMap.addMarker(new MarkerOptions().position(latlng)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
						.title(getString(R.string.you)));
				CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng)
						.zoom(16).build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
			myMarker.setPosition(latlng);
		}
		// Until this fix's own address arrives, its coordinates stand for it.
		mAddress = "";
		tvAddress.setText(location.getLatitude() + ", " + location.getLongitude());
		// Passes the fix object itself as params[0] so end can compare it by identity with
		// mLocation. params[1] starts null and is the address slot.
		new DataHandler(this, this).execute(new Object[] { location, null });
	}

	@Override
	public void start() {
	}

	/**
	 * Looks up the street address of a fix; an empty result leaves the coordinates, which
	 * createMessageLocation writes as the address itself.
	 */
	@Override
	public void doWork(Object... params) {
		Location location = (Location) params[0];
		try {
			// Lookup failures, such as no geocoder backend or no network, are caught and leave
			// params[1] null.
			Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				StringBuilder builder = new StringBuilder();
				// getMaxAddressLineIndex is inclusive: an index of 1 yields "line0, line1", while
				// -1 adds nothing, so params[1] stays null.
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (i > 0) {
						builder.append(", ");
					}
					builder.append(address.getAddressLine(i));
				}
				if (builder.length() > 0) {
					params[1] = builder.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void end(Object[] params) {
		// An answer for an older fix is dropped.
		if (params[1] != null && params[0] == mLocation) {
			mAddress = (String) params[1];
			tvAddress.setText(mAddress);
		}
	}
}
