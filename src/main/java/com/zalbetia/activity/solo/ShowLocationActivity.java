/*
 * Shows a single location on a map. The coordinates and address arrive as strings, either in the
 * launching intent's extras or, on recreation, in the saved state, and are kept in three fields.
 * onCreate restores those fields, sets up a custom action bar and attaches a map fragment under a
 * tag. onResume then calls setupMap, which waits until the fragment's map exists before dropping
 * one marker and moving the camera. onSaveInstanceState writes the same three keys that onCreate
 * reads back.
 */
package com.zalbetia.activity.solo;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ShowLocationActivity extends SherlockFragmentActivity{
	private GoogleMap mMap;
	private UiSettings mSettings;
	private SupportMapFragment mMapFragment;
	/**
	 * Coordinates stay as the raw strings received and are parsed only when the marker and camera
	 * are placed, so they must hold decimal numbers for Double.parseDouble.
	 */
	private String latitude = "";
	private String longitude = "";
	private String mAddress = "";
	
	/**
	 * Tag used to find a map fragment that is already attached, so recreation reuses it instead of
	 * adding a second one.
	 */
	private static final String MAP_FRAGMENT_TAG = "map";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_location);
	
		Bundle extras = getIntent().getExtras();
		
		// Intent extras take priority; the saved bundle is read only when the intent carries no
		// extras at all.
		if (extras != null) {
        	latitude = extras.getString("latitude");
        	longitude = extras.getString("longitude");
        	mAddress = extras.getString("address");
        } else if (savedInstanceState != null) {
        	latitude = savedInstanceState.getString("latitude");
        	longitude = savedInstanceState.getString("longitude");
        	mAddress = savedInstanceState.getString("address");
        }
		
		initActionBar();
		
		mMapFragment =  (SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
		
		// Runs only on first creation, because after a configuration change the fragment manager
		// has already restored the tagged fragment.
		if(mMapFragment == null){
			GoogleMapOptions options = new GoogleMapOptions();
			options.useViewLifecycleInFragment(true);
			mMapFragment = SupportMapFragment.newInstance(options);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.v_map,mMapFragment,MAP_FRAGMENT_TAG);
			fragmentTransaction.commit();
		}
		
	}
	
	/**
	 * Swaps the standard title and home icon for the actionbar_left custom view, whose home button
	 * acts like the system back key.
	 */
	private void initActionBar() {
		ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.actionbar_left);
        
        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText(R.string.location);
        
        View btnHome = findViewById(R.id.btn_home);
        btnHome.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setupMap();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("latitude", latitude);
		outState.putString("longitude", longitude);
		outState.putString("address", mAddress);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Draw marker location to image map
	 */
	private void setupMap(){
		// The null check makes marker and camera setup run once per activity instance. getMap can
		// return null while the map is not ready; then nothing is drawn and the next onResume
		// tries again.
		if(mMap == null){
			mMap = mMapFragment.getMap();
			if(mMap != null){
				mMap.setMyLocationEnabled(false);
				mSettings = mMap.getUiSettings();
				mSettings.setMyLocationButtonEnabled(true);
				mSettings.setZoomControlsEnabled(false);	
				Marker marker = mMap.addMarker(
						new MarkerOptions().position(new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude))).icon(
						BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)).title(mAddress));
				// Opens the info window at once so the address title is visible without a tap.
				marker.showInfoWindow();
				
				CameraPosition cameraPosition = new CameraPosition.Builder()
	            .target( new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude))) // Sets the center of the map to the location
	            .zoom(14)                   // Sets the zoom
	            .build();                   // Creates a CameraPosition from the builder
	            // Animates to the target rather than jumping, centred on the marker at zoom level
	            // 14.
	            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}
}
