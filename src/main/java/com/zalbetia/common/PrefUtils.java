/*
 * Stores ints in one private preference file opened through Common.context, which must be set
 * before any call; putInt commits synchronously.
 */
package com.zalbetia.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app preference file "com.evriza.preference".
 */
public class PrefUtils {

	private static SharedPreferences getPreferences() {
		return Common.context.getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
	}

	public static int getInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}
}
