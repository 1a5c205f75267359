package com.zalbetia.util;

import android.app.Activity;
import android.content.Intent;

import com.zalbetia.activity.personal.EnterPasscode;

public class UIUtils {
	/**
	 * Simple name of the activity paused or stopped last; "" until the first pause.
	 */
	public static String nameOfLastStoppedActivity = "";
	public static boolean isPasscodeActive = false;

	/**
	 * Shows the passcode screen in its default mode (1000) when a 4-digit passcode is set.
	 */
	public static void promptPasscode(Activity activity) {
		String passcode = activity.getSharedPreferences("com.evriza.preference", Activity.MODE_PRIVATE)
				.getString("com.evriza.passcode", "");
		if (passcode.length() == 4) {
			Intent intent = new Intent(activity, EnterPasscode.class);
			intent.putExtra("request_enter_pin", 1000);
			activity.startActivity(intent);
		}
	}
}
