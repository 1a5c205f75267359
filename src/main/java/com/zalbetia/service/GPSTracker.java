package com.zalbetia.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.zalbetia.listener.GPSTrackerListener;

/**
 * Asks the enabled providers for location updates as soon as it is made and hands each fix to
 * the listener. The last known fix, if any, is handed over at once. The screen that made it stops
 * it with stopUsingGPS when it is destroyed.
 */
public class GPSTracker implements LocationListener {
	private static final String TAG = "GPSTracker";
	private static final long MIN_TIME = 10000;
	private static final float MIN_DISTANCE = 10;

	private GPSTrackerListener listener;
	private LocationManager locationManager;

	public GPSTracker(Context context, GPSTrackerListener listener) {
		this.listener = listener;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location lastLocation = null;
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : providers) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime()))
						lastLocation = location;
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot use provider " + provider + ": " + e);
			}
		}
		if (lastLocation != null)
			listener.onUpdateLocation(lastLocation);
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		listener.onUpdateLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
