/*
 * Selection limit and the two selection-mode values the gallery screens compare against.
 */
package com.zalbetia.gun.gallery;

public class GunGConfig {
  public static int       NUM_IMAGE_SEND_MAX = 10;
  public static int       MODE_SELECT_ONE    = 0;
  public static int       MODE_SELECT_MULTI  = 1;
}
