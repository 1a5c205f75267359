/*
 * Palette of ten opaque ARGB colors, shown one per cell by the color grid adapter.
 */
package com.zalbetia.gun.draw;

import java.util.Arrays;
import java.util.List;

public class GunDrawColorConstant {
	public static List<Integer> listColor = Arrays.asList(
			0xFF000000, 0xFF2093CD, 0xFF59A2BE, 0xFFAD62A7, 0xFFF9A43E, 0xFFE4C62E,
			0xFF67BF74, 0xFFF16364, 0xFFF58559, 0xFFFFFFFF);
}
