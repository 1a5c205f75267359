package com.zalbetia.settings;

import java.lang.reflect.Field;

import android.support.v4.content.LocalBroadcastManager;

/** What earlier tests in this process leave behind. */
public class Leftovers {

	/**
	 * Forgets the local receivers that screens of earlier tests left registered: the manager is
	 * process-wide and outlives a test, so an old screen would answer this test's broadcasts.
	 */
	public static void dropReceivers() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
