package com.zalbetia.database.model;

import android.net.Uri;

/**
 * A sound in the ringtone list; checked marks the selected one.
 */
public class Ringtone {

	private String name;
	private Uri uri;
	private boolean checked;

	public Ringtone(String name, Uri uri, boolean checked) {
		this.name = name;
		this.uri = uri;
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public Uri getUri() {
		return uri;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
