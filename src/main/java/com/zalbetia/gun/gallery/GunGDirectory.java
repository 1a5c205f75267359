package com.zalbetia.gun.gallery;

import java.util.ArrayList;

/**
 * A folder of device images, newest first, with the number of its images the user picked. The
 * list is live: the photo screen marks selections on these same objects.
 */
public class GunGDirectory {
	private String path;
	private String name;
	/** DATE_ADDED of the newest image, compared as a string. */
	private String date;
	private ArrayList<GunGPhoto> listImage = new ArrayList<GunGPhoto>();
	private int numImageSelected = 0;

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

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void addImage(GunGPhoto image) {
		listImage.add(image);
	}

	public ArrayList<GunGPhoto> getListImage() {
		return listImage;
	}

	public String getPathImage(int position) {
		return listImage.get(position).getPath();
	}

	public int getNumImageSelected() {
		return numImageSelected;
	}

	public void setNumImageSelected(int numImageSelected) {
		this.numImageSelected = numImageSelected;
	}
}
