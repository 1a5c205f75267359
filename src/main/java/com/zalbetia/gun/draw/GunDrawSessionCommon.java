/*
 * Static session name and output file, set when the drawing activity is created and read when
 * saving.
 */
package com.zalbetia.gun.draw;

import java.io.File;

public class GunDrawSessionCommon 
{
	public static String name;
	public static File file;
}
