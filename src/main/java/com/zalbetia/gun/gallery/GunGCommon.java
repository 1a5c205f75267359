/*
 * Static state the gallery and directory screens share: selection count, send flag, mode and
 * chosen directory.
 */
package com.zalbetia.gun.gallery;

public class GunGCommon {
  public static int      numSelected      = 0;
  public static boolean  isSendClicked    = false;
  public static int      mode             = GunGConfig.MODE_SELECT_MULTI;
  public static GunGDirectory mDirectorySelected;
}
