/*
 * Immutable country entry that can cross an Intent or Bundle as a Parcelable; its three strings
 * are fixed at construction or rebuilt from a parcel.
 */
package com.zalbetia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country: ISO code (e.g. "VN"), name and dial code ("+84" style).
 */
public class Country implements Parcelable {

	private String code;
	private String name;
	private String dialCode;

	/**
	 * Rebuilds each Country through Country(Parcel).
	 */
	public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
		public Country createFromParcel(Parcel in) {
			return new Country(in);
		}

		public Country[] newArray(int size) {
			return new Country[size];
		}
	};

	public Country(String code, String name, String dialCode) {
		this.code = code;
		this.name = name;
		this.dialCode = dialCode;
	}

	/**
	 * Reads code, name and dialCode in the same order that writeToParcel writes them; swapping the
	 * order on either side would put the dial code in the name field.
	 */
	public Country(Parcel in) {
		this.code = in.readString();
		this.name = in.readString();
		this.dialCode = in.readString();
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDialCode() {
		return dialCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.code);
		dest.writeString(this.name);
		dest.writeString(this.dialCode);
	}

}
