// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMapOptions.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

	public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycleInFragment) {
		return this;
	}
}
