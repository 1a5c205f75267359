/*
 * Sticker set entry that can be passed between components as a Parcelable. The setters fill it
 * from outside, and writeToParcel and the Parcel constructor copy all six fields in one fixed
 * order.
 */
package com.zalbetia.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sticker set offered by the server. downloaded is true once its folder exists on the device.
 */
public class StickerSet implements Parcelable {

	private int id;
	private String name;
	private String miniCover;
	private String fullCover;
	private String url;
	private boolean downloaded;

	/**
	 * Rebuilds each set through StickerSet(Parcel).
	 */
	public static final Parcelable.Creator<StickerSet> CREATOR = new Parcelable.Creator<StickerSet>() {
		public StickerSet createFromParcel(Parcel in) {
			return new StickerSet(in);
		}

		public StickerSet[] newArray(int size) {
			return new StickerSet[size];
		}
	};

	public StickerSet() {

	}

	/**
	 * Reads id, then four strings, then downloaded, exactly as writeToParcel writes them; changing
	 * the order on one side only would shift the strings into the wrong fields.
	 */
	public StickerSet(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.miniCover = in.readString();
		this.fullCover = in.readString();
		this.url = in.readString();
		// downloaded travels as an int, and only 1 reads back as true.
		this.downloaded = in.readInt() == 1;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMiniCover() {
		return miniCover;
	}

	public void setMiniCover(String miniCover) {
		this.miniCover = miniCover;
	}

	public String getFullCover() {
		return fullCover;
	}

	public void setFullCover(String fullCover) {
		this.fullCover = fullCover;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.miniCover);
		dest.writeString(this.fullCover);
		dest.writeString(this.url);
		// Writes downloaded as 1 or 0 to match the == 1 check in the Parcel constructor.
		dest.writeInt(this.downloaded ? 1 : 0);
	}

}
