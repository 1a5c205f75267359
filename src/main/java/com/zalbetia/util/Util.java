package com.zalbetia.util;

import android.app.Activity;

import com.facebook.Session;
import com.zalbetia.common.Constant;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class Util {

	private static final SecureRandom random = new SecureRandom();

	public static byte[] randomByteArray(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes. Returns "" if the digest is not available.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < hash.length; i++) {
				sb.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Closes the active Facebook session, forgets its token and the connected account's name.
	 */
	public static void logoutFb(Activity activity) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		activity.getSharedPreferences("com.evriza.preference", Activity.MODE_PRIVATE).edit()
				.remove(Constant.PREF_FB_NAME).commit();
	}
}
