package com.zalbetia.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date texts. Datetimes in the app are "yyyyMMddHHmmss" strings.
 */
public class DateTimeUtils {

	/**
	 * The time shown on a message, e.g. "09:05".
	 */
	public static String getTime(Date date) {
		return new SimpleDateFormat("HH:mm").format(date);
	}

	/**
	 * Compares the yyyyMMdd part of two datetimes. A null or short value is never the same day.
	 */
	public static boolean isSameDay(String datetime1, String datetime2) {
		if (datetime1 == null || datetime2 == null || datetime1.length() < 8 || datetime2.length() < 8)
			return false;
		return datetime1.substring(0, 8).equals(datetime2.substring(0, 8));
	}

	public static String formatDate(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
