package com.zalbetia.database.model;

/**
 * The folder selected in the gallery (GalleryCommon.mDirectorySelected). Nothing reads its fields
 * yet.
 */
public class GalleryDirectory {

	public GalleryDirectory() {

	}
}
