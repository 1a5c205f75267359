/*
 * Callback the color grid uses to report a tapped ARGB color.
 */
package com.zalbetia.gun.draw;

public interface GunDrawOnColorSelect {
	public void colorSelect(int color);
}
