package com.zalbetia.gun.gallery;

import java.io.Serializable;

/**
 * One image of the device gallery and whether the user picked it. The picked ones go back to the
 * chat screen in the "listImageSelected" extra.
 */
public class GunGPhoto implements Serializable {
	private static final long serialVersionUID = 1L;
	private String path;
	private String name;
	private boolean isSelected;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
