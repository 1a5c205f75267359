// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the stand-in map draws no
// controls, so the settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
