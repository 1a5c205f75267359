/*
 * Static gallery settings: a cache folder path, the maximum number of images to send, and the
 * selection mode codes.
 */
package com.zalbetia.common.gallery;

import android.os.Environment;

public class GalleryConfig { 
	/**
	 * Computed once when the class loads, from the external storage path.
	 */
	public static final String GALARY_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/NickgunGalaryLibCache";
    public static int NUM_IMAGE_SEND_MAX = 10;
    /**
     * Not final, so these mode values are not compile-time constants and cannot serve as switch
     * case labels.
     */
    public static int MODE_SELECT_ONE = 0;
    public static int MODE_SELECT_MULTI = 1;
}
