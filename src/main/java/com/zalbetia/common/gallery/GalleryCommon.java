/*
 * Keeps gallery selection state in static fields that every caller in the process shares until it
 * is reset.
 */
package com.zalbetia.common.gallery;

import com.zalbetia.database.model.GalleryDirectory;

public class GalleryCommon {
    public static GalleryDirectory mDirectorySelected = null;
    public static int numSelected = 0;
    public static boolean isSendClicked = false;
    /**
     * Copied once at class initialisation, so later changes to the config value do not reach this
     * field.
     */
    public static int mode = GalleryConfig.MODE_SELECT_MULTI;
}
