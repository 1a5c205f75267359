/*
 * Finds stores near the user and shows them both as a list and as markers on a Google Map, with a
 * text search that narrows both. In onResume the map is set up and a GPSTracker is created. The
 * first location fix adds the user's marker, zooms in and starts a DataHandler job. That job's
 * doWork and end callbacks pick their step by the action string, so doGetDiaChiThuCuoc posts the
 * position and fills diaChiThuCuocs, then doneGetDiaChiThuCuoc binds the adapter and adds one
 * marker per entry into mapMarker. Search text, list clicks and marker clicks then keep the list,
 * the highlighted row and the visible markers in step through searchDiaChiThuCuocs and mapMarker.
 */
package com.zalbetia.activity;

import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.adapter.DiaChiThuCuocAdapter;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.DiaChiThuCuoc;
import com.zalbetia.listener.GPSTrackerListener;
import com.zalbetia.service.GPSTracker;
import com.zalbetia.util.HttpUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiaChiThuCuocActivity extends CusActionbarActivity implements GPSTrackerListener{
	
	private ListView lvDiaChiThuCuoc; 
	private ProgressBar prLoading;
	private TextView tvNoresult;
	private EditText etSearch;
	private View btnMyLocation;
	private View btnHome;
	private GoogleMap googleMap;
	/**
	 * Every entry parsed from the server; doGetDiaChiThuCuoc only appends to it.
	 */
	private List<DiaChiThuCuoc> diaChiThuCuocs = new ArrayList<DiaChiThuCuoc>();
	/**
	 * The list the adapter currently shows; adapter positions index into it, and with an empty
	 * search it is the same object as diaChiThuCuocs.
	 */
	private List<DiaChiThuCuoc> searchDiaChiThuCuocs = new ArrayList<DiaChiThuCuoc>();
	private GPSTracker gpsTracker;
	/**
	 * Last GPS position; it stays null until the first onUpdateLocation, and doGetDiaChiThuCuoc
	 * reads it for the request.
	 */
	private LatLng latlng;
	private Marker myMarker;
	
	private DiaChiThuCuocAdapter adapter;
	
    private String GET_DIA_CHI_THU_CUOC = "get_dia_chi_thu_cuoc";
    /**
     * Store markers keyed by address; two entries with the same address keep only the marker put
     * last.
     */
    private Map<String, Marker> mapMarker = new HashMap<String, Marker>();
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_diachithucuoc);
		
		initComponentView();
		inintListenerView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Called on every resume, so a map that was not ready before is tried again.
		initGoogleMap();
		if(gpsTracker == null) {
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
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Super runs first so the views still get the touch; on ACTION_DOWN outside the search
		// field's box the keyboard is hidden.
		boolean ret = super.dispatchTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int[] scoord = new int[2];
			etSearch.getLocationOnScreen(scoord);
			if (!(event.getX() > scoord[0]
					&& event.getX() < scoord[0] + etSearch.getWidth()
					&& event.getY() > scoord[1] && event.getY() < scoord[1]
					+ etSearch.getHeight()))
				Utils.hideKeyboard(this);
		}
		
		// Any touch event clears the current row highlight.
		if(adapter != null) {
			adapter.removeHighLight();
		}
		return ret;
	}
	
	private void initComponentView() {
		lvDiaChiThuCuoc = (ListView) findViewById(R.id.lv_location);
		prLoading = (ProgressBar) findViewById(R.id.pr_loading);
		tvNoresult = (TextView) findViewById(R.id.tv_no_result);
		btnMyLocation = findViewById(R.id.btn_my_location);
		btnHome = findViewById(R.id.btn_home);
		etSearch = (EditText) findViewById(R.id.et_search);
		etSearch.setHint(R.string.type_name_or_address);
	}
	
	private void inintListenerView() {
		lvDiaChiThuCuoc.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				lvDiaChiThuCuoc.smoothScrollToPosition(position);
				adapter.highlightRow(position);
				DiaChiThuCuoc diaChiThuCuoc = adapter.getDiaChiThuCuoc(position);
				if(diaChiThuCuoc != null) {
					try {
						// Centres the map on the tapped entry at zoom 10, then opens the info
						// window of the marker stored under that entry's address, if there is one.
						CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(diaChiThuCuoc.getLatLng()).zoom(10).build();
						googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						
						Marker marker = mapMarker.get(diaChiThuCuoc.getAddress());
						if(marker != null){
							marker.showInfoWindow();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String newText = etSearch.getText().toString();
				// Empty search: a new adapter shows the full list, searchDiaChiThuCuocs points at
				// the same list again, and every marker is shown.
				if(newText.length() == 0) { //no search 
					
					adapter = new DiaChiThuCuocAdapter(getBaseContext(), diaChiThuCuocs);
					lvDiaChiThuCuoc.setAdapter(adapter);

					searchDiaChiThuCuocs = diaChiThuCuocs;
					tvNoresult.setVisibility(View.GONE);
					for (Iterator<Map.Entry<String, Marker>> iterator = mapMarker.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry<String, Marker> entry = iterator.next();
						Marker marker = entry.getValue();
						marker.setVisible(true);
					}
					return;
				}
				// Filters the full list with the trimmed text and rebuilds the adapter over the
				// result; an empty result shows the no-result text.
				searchDiaChiThuCuocs = Utils.findDiaChiThuCuocByName(diaChiThuCuocs, newText.trim());
				adapter = new DiaChiThuCuocAdapter(getBaseContext(), searchDiaChiThuCuocs);
				lvDiaChiThuCuoc.setAdapter(adapter);
				
				if(searchDiaChiThuCuocs.size() != 0) {
					tvNoresult.setVisibility(View.GONE);
				} else {
					tvNoresult.setVisibility(View.VISIBLE);
				}
				
				// Each marker is hidden, then shown again if any filtered entry has the same
				// address, so only markers of matching entries stay visible.
				for (Iterator<Map.Entry<String, Marker>> iterator = mapMarker.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, Marker> entry = iterator.next();
					String address = entry.getKey();
					Marker marker = entry.getValue();
					marker.setVisible(false);
					for (DiaChiThuCuoc diaChiThuCuoc : searchDiaChiThuCuocs) {
						if(address.equals(diaChiThuCuoc.getAddress())) {
							marker.setVisible(true);
						}
					}
					
				}
			}
		});
		btnMyLocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Zooms to the user's last position at 16; with no fix yet or no map the call
					// throws, and the catch shows the waiting message instead.
					CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng).zoom(16).build();
					googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				} catch (Exception e) {
					Utils.reportMessage(getBaseContext(),
							getString(R.string.wait_for_detect_location));
				}
			}
		});
		
		btnHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	/**
	 * Selects the row whose entry sits at the given position, scrolling to it and highlighting it;
	 * -1 means no entry matched and nothing changes.
	 */
	private void scrollListViewToView(LatLng latlng) {
		try {
			int position = getPositionOfView(latlng);
			if(position != -1) {
				lvDiaChiThuCuoc.smoothScrollToPosition(position);
		        adapter.highlightRow(position);
			}
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Looks for the position in the shown list first; if it is not there, the search is cleared
	 * and the full list is searched, so the returned index always refers to what the adapter shows
	 * afterwards.
	 */
	private int getPositionOfView(LatLng latlng){
		if(searchDiaChiThuCuocs != null && searchDiaChiThuCuocs.size() > 0) {
			for (DiaChiThuCuoc diaChiThuCuoc : searchDiaChiThuCuocs) {
				if(isComparenLatLng(diaChiThuCuoc.getLatLng(), latlng)) {
					return searchDiaChiThuCuocs.indexOf(diaChiThuCuoc);
				}
			}
		}
		
		// Not found in the filtered list: clear the search and look in the full list
		etSearch.setText("");
		searchDiaChiThuCuocs = diaChiThuCuocs;
		adapter.setDiaChiThuCuoc(diaChiThuCuocs);
		tvNoresult.setVisibility(View.GONE);
		if(diaChiThuCuocs != null) {
			for (DiaChiThuCuoc diaChiThuCuoc : diaChiThuCuocs) {
				if(isComparenLatLng(diaChiThuCuoc.getLatLng(), latlng)) {
					return diaChiThuCuocs.indexOf(diaChiThuCuoc);
				}
			}
		}
		return -1;
	}
	
	private boolean initGoogleMap(){
		if(googleMap == null) {
			// getMap can return null while the map is not ready; then false is returned and the
			// next onResume tries again.
			googleMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.v_map)).getMap();
			if(googleMap != null) {
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				// A marker click scrolls the list only when the marker sits exactly on an entry's
				// coordinates. Returning false keeps the map's default click handling, which
				// centres the marker and opens its info window.
				googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					
					@Override
					public boolean onMarkerClick(Marker marker) {
						LatLng latlng = marker.getPosition();
						for (DiaChiThuCuoc diaChiThuCuoc : diaChiThuCuocs) {
							if(isComparenLatLng(diaChiThuCuoc.getLatLng(), latlng)){
								scrollListViewToView(latlng);
								break;
							} 
						}						
						return false;
					}
				});
			} else{
				return false;
			}
		}
		return true;
	}
	
	private boolean isComparenLatLng(LatLng latLng1, LatLng latLng2) {
		// Exact double equality with no tolerance; it matches because both positions come from the
		// same entry coordinates.
		return (latLng1.latitude == latLng2.latitude) && (latLng1.longitude == latLng2.longitude);
	}
	
	//===============Implement GPSTrackerListener==================
	@Override
	public void onUpdateLocation(Location location) {
		// Fixes are ignored until the map exists. Only the first fix adds the user marker, zooms
		// and starts the fetch, because myMarker is set after that; later fixes only move the
		// marker and update latlng.
		if(googleMap != null) {
			latlng = new LatLng(location.getLatitude(), location.getLongitude());
			if(myMarker == null) {
				MarkerOptions markerOptions = new MarkerOptions()
				.position(latlng);
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker));
				markerOptions.title(getString(R.string.you));
				myMarker = googleMap.addMarker(markerOptions);
				
				CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng).zoom(16).build();
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				getDiaChiThuCuoc();
			}
			myMarker.setPosition(latlng);
		}
	}
	
	//==============================================================
	
	 private void getDiaChiThuCuoc() {
    	// The action string in params[0] is what doWork and end match to route this job.
    	Object [] params = { GET_DIA_CHI_THU_CUOC };
    	 
    	DataHandler dataHandler = new DataHandler(this, this);
    	dataHandler.execute(params);
    	
    	 Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
			}
		});
    	thread.start();
    }
	 
	 private void doGetDiaChiThuCuoc() {
		 // Sends the position as decimal strings, e.g. latitude 21.0285 becomes "21.0285"; latlng
		 // is always set before this fetch starts.
		 Map<String, String> params = new HashMap<String, String>();
		 params.put("lat", String.valueOf(latlng.latitude));
		 params.put("lon", String.valueOf(latlng.longitude));
		 Log.i("TAG", "request dia chi thu cuoc: " );
		 String res = HttpUtil.httpPost("https://stores.example/getNearestStores", params);
		 Log.i("TAG", "response dia chi thu cuoc: " + res) ;
		 
		 //parse
		 try {
			 // An errCode of 0 means success and carries a data array; any other value reports
			 // errMessage. A malformed response or item throws into the catch, keeping any entries
			 // already added.
			 JSONObject object = new JSONObject(res);
			 int r = object.getInt("errCode");
			 if(r != 0) {
				 String errMessage = object.getString("errMessage");
				 Utils.reportMessage(getBaseContext(), errMessage);
			 } else {
				 JSONArray arrResult = object.getJSONArray("data");
				 for(int i = 0; i < arrResult.length(); i++) {
					 JSONObject object2 = arrResult.getJSONObject(i);
					 String name = object2.getString("store_name");
					 String phoneNumber = object2.getString("store_phone");
					 String address = object2.getString("store_address");
					 String timeopen = object2.getString("store_timeopen");
					 double lat = object2.getDouble("store_lat");
					 double lng = object2.getDouble("store_lon");
					 
					 diaChiThuCuocs.add(new DiaChiThuCuoc(name, phoneNumber, address, timeopen, lat, lng));
				 }
			 }
		 }catch (Exception e) {
			e.printStackTrace();
		}
	 }
	 
	 private void doneGetDiaChiThuCuoc() {
		 // On an empty result the progress bar is hidden and the no-result text is shown.
		 if(diaChiThuCuocs == null || diaChiThuCuocs.size() <= 0 ) {
			 prLoading.setVisibility(View.GONE);
			 tvNoresult.setVisibility(View.VISIBLE);
			 return;
		 }
		 
		 // First load creates the adapter over the full list; on later loads the current search
		 // text is applied again so the list keeps matching what was typed.
		 if(adapter == null) {
			 adapter = new DiaChiThuCuocAdapter(getBaseContext(), diaChiThuCuocs);
			 lvDiaChiThuCuoc.setAdapter(adapter);
			 
			 prLoading.setVisibility(View.GONE);
			 lvDiaChiThuCuoc.setVisibility(View.VISIBLE);
		 } else {
			 String newText = etSearch.getText().toString();
			 if(newText.length() != 0) {
				 searchDiaChiThuCuocs = Utils.findDiaChiThuCuocByName(diaChiThuCuocs, newText.trim());
				 adapter.setDiaChiThuCuoc(searchDiaChiThuCuocs);
				 tvNoresult.setVisibility(searchDiaChiThuCuocs.size() != 0 ? View.GONE : View.VISIBLE);
			 } else {
				 adapter.setDiaChiThuCuoc(diaChiThuCuocs);
			 }
			 prLoading.setVisibility(View.GONE);
			 lvDiaChiThuCuoc.setVisibility(View.VISIBLE);
		 }
		 
		 
		 // Adds one marker per entry and stores it by address. Each call opens that marker's info
		 // window; the map shows one info window at a time, so the last entry's stays open.
		 for (DiaChiThuCuoc diaChiThuCuoc : diaChiThuCuocs) {
			Log.i("TAG", "add marker tai: " + diaChiThuCuoc.getLat() + "-" + diaChiThuCuoc.getLng());
			MarkerOptions markerOptions = new MarkerOptions()
			.position(diaChiThuCuoc.getLatLng());
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_2));
			markerOptions.title(diaChiThuCuoc.getName());
			Marker marker = googleMap.addMarker(markerOptions);
			marker.showInfoWindow();
			mapMarker.put(diaChiThuCuoc.getAddress(), marker);
		 }
	 }
	 
	//============Implement Callback=============
	@Override
	public void start() {
		
	}

	@Override
	public void doWork(Object... params) {
		// params[0] holds the action string that getDiaChiThuCuoc passed to the DataHandler.
		String strAction = (String) params[0];
        if (strAction.equals(GET_DIA_CHI_THU_CUOC)) {

        	doGetDiaChiThuCuoc();
        }
		
	}

	@Override
	public void end(Object[] params) {
		String strAction = (String) params[0];
        if (strAction.equals(GET_DIA_CHI_THU_CUOC)) {
        	doneGetDiaChiThuCuoc();
        }
		
	}
	//=================================================
}
