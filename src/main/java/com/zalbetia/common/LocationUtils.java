/*
 * Reports whether the device can supply a location by asking the system LocationManager, obtained
 * through the shared Common.context, whether the GPS and network providers are enabled, and
 * separately whether Google Play services are usable. Each check is a stateless static call.
 * Common.context must be set before the provider checks run.
 */
package com.zalbetia.common;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LocationUtils {

    public static boolean isLocationAccessAvailable() {
        boolean gps_enabled = false, network_enabled = false;
        LocationManager lm = (LocationManager) Common.context.getSystemService(Context.LOCATION_SERVICE);
        // A provider query that throws is treated as disabled, so the method answers false instead
        // of failing.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}

        // True when at least one provider is on; for example, GPS off and network on gives true.
        if (!gps_enabled && !network_enabled) 
            return false;
        else 
            return true;
    }
    
    public static boolean isGPSProviderEnable() {
        boolean gps_enabled = false;
        LocationManager lm = (LocationManager) Common.context.getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}
        return gps_enabled;
    }
    
    public static boolean isNetworkProviderEnable () {
        boolean network_enabled = false;
        LocationManager lm = (LocationManager) Common.context.getSystemService(Context.LOCATION_SERVICE);
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}
        return network_enabled;
    }
    
    public static boolean servicesConnected(Context ctx) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        // Any result code other than SUCCESS, including ones the user could resolve, counts as not
        // connected.
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }
}
