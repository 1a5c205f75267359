package com.zalbetia.listener;

import android.location.Location;

/**
 * Receives each new Location as it is reported.
 */
public interface GPSTrackerListener {
    /*
    * Callback for change location
    * */
	public void onUpdateLocation(Location location);
}
