// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker the stand-in map keeps.
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng position;
	private final String title;
	private boolean visible = true;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latlng) {
		position = latlng;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void showInfoWindow() {
	}
}
