/*
 * Immutable point record: all six values are set once in the constructor and only read afterwards.
 */
package com.zalbetia.database.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Dia chi thu cuoc: a fee collection point with its place on the map.
 */
public class DiaChiThuCuoc {

	private String name;
	private String phoneNumber;
	private String address;
	private String timeopen;
	private double lat;
	private double lng;

	public DiaChiThuCuoc(String name, String phoneNumber, String address, String timeopen, double lat, double lng) {
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.address = address;
		this.timeopen = timeopen;
		this.lat = lat;
		this.lng = lng;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getAddress() {
		return address;
	}

	public String getTimeopen() {
		return timeopen;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	/**
	 * Makes a new LatLng from lat and lng on each call, ready for a map marker; with no setters,
	 * the position never changes after construction.
	 */
	public LatLng getLatLng() {
		return new LatLng(lat, lng);
	}
}
