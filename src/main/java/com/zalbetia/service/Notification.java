/*
 * Builds and posts status-bar notifications for three cases: an incoming chat message, a contact
 * status text, and a plain app text with a caller-supplied intent. Each case reads the user's
 * preview, vibrate and sound preferences and honours the ringer mode. All three share the static
 * timestamp timeShowNotification, so vibration and sound fire at most once per gap across all of
 * them. They also share NotifyService.textNotify to keep consecutive tickers different. After
 * posting, the badge total is rebuilt from the Common counters and broadcast to the launcher by
 * two badge setters.
 */
package com.zalbetia.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.User;

public class Notification {
	/**
	 * Time in ms of the last notification that was allowed to vibrate or sound, updated only when
	 * the gap has passed.
	 */
	public static long timeShowNotification = 0;
	/**
	 * The gap must be strictly exceeded, so a call exactly 1000 ms later stays silent.
	 */
	public static long TIME_BETWEEN_VIBRATION_AND_SOUND = 1000; // MiliSecond;
															
	/**
	 * Holds the class lock so concurrent calls of this method do not interleave their reads and
	 * writes of timeShowNotification and NotifyService.textNotify.
	 */
	public synchronized static void showNotification(Context context,
			IMMessage message) {
		String title = "";
		Intent intent;

		// Every branch uses the sender or group id as the notification id, so a newer message from
		// the same chat replaces the older notification instead of stacking.
		int notificationId = message.getFromUserId();
		if (message.getChatType() == 1) {
			User user = Common.userDb.getUserByUserId(message.getFromUserId());
			if (user != null) {
				title = user.getFullname();
			}
			notificationId = message.getFromUserId();
			intent = Utils.getChatIntent(Common.context,
					message.getFromUserId()); // intent chat ca nhan
		} else if (message.getChatType() == 3) {
			// For chat type 3 the from-user id is looked up as a group id, and the title gets the
			// group label as a prefix; if no user or group is found, the title stays empty.
			Group group = Common.userDb.getGroupByGroupId(message.getFromUserId());
			if (group != null) {
				title = context.getString(R.string.group) + " "
						+ group.getGroupName();
			}
			notificationId = message.getFromUserId();
			intent = Utils.getChatGroupIntent(Common.context,
					message.getFromUserId());
		} else {
			notificationId = message.getFromUserId();
			intent = Utils.getChatIntent(Common.context,
					message.getFromUserId()); // intent chat ca nhan
		}

		// Unread total for this chat, shown later as the notification's content info.
		int countUnread = Common.messageDb.getTotalUnreadByUserId(message
				.getFromUserId());
		intent.putExtra("fullname", title);
		
		String textMessage = message.getText();
		// In group chats the text is prefixed with the real sender's name, found through
		// getGroupFromId, for example "Anna: hello"; the prefix is skipped if the user or name is
		// missing.
		if (message.getChatType() == 3) //chat group them user caption
		{
			User sender = Common.userDb.getUserByUserId(message.getGroupFromId());
			if (sender != null) {
				String name = sender.getFullname();
				if(name != null){
					textMessage = name + ": " + textMessage;
				}
			}
		}

		// Types 4 and 12 replace the whole text, including any sender prefix, with a formatted
		// resource string that takes the chat title.
		if (message.getType() == 4) {
			textMessage = String.format(Common.context.getString(R.string.photo_message), title);
		} else if (message.getType() == 12) {
			textMessage = String.format(Common.context.getString(R.string.audio_message), title);
		}

		SharedPreferences prefs = Common.context.getSharedPreferences(
				"com.evriza.preference", Context.MODE_PRIVATE);
		boolean pre = prefs
				.getBoolean("com.evriza.new_msg_preview", true);
		// When previews are off, every variant above is replaced by one generic string, so no
		// message content reaches the notification.
		if (!pre) {
			textMessage = Common.context.getString(R.string.have_new_message);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				Common.context);
		String txtTicker = ": " + textMessage;
		// If the new ticker equals the last one, a trailing space is added so the two strings
		// differ. For example, two ": hi" messages give ": hi" then ": hi ", and a third gives ":
		// hi" again.
		if (NotifyService.textNotify.equals(txtTicker)) {
			txtTicker = txtTicker + " ";
		}
		mBuilder.setTicker(title + txtTicker);
		NotifyService.textNotify = txtTicker;
		mBuilder.setSmallIcon(R.drawable.notify_icon);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(
				Common.context.getResources(), R.drawable.app_icon));
		mBuilder.setContentTitle(title);

		mBuilder.setContentText(textMessage);
		mBuilder.setContentInfo(String.valueOf(countUnread));
		mBuilder.setAutoCancel(true);
		boolean isVibrateAndSound = false;
		// Example: last allowed at 5000 ms and now 5800 gives 800, which is silent and leaves the
		// stamp unchanged; at 6100 the gap is 1100, so the call vibrates or sounds and the stamp
		// moves to 6100.
		long tempT = System.currentTimeMillis();
		long time = tempT - timeShowNotification;
		Log.i("TAT", "time = " + time);
		if (time > TIME_BETWEEN_VIBRATION_AND_SOUND) {
			timeShowNotification = tempT;
			isVibrateAndSound = true;
		}
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		boolean bVibrate = prefs.getBoolean("com.evriza.new_msg_vibrate", true);
		// Vibration needs the preference on, a ringer mode other than silent, and the throttle
		// passed.
		if (bVibrate && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT && isVibrateAndSound) {
			Common.vibrator.vibrate(300);
		}
		
		boolean bSound = prefs.getBoolean("com.evriza.new_msg_sound", true);		
		// Sound is set either when throttled sound is allowed in normal ringer mode, or whenever
		// both the main-screen and in-activity flags are false, which ignores the throttle and
		// ringer mode.
		if ((isVibrateAndSound && bSound && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || (!Common.isMainScreen && !Common.isInActivity)) {
			Uri uri = Uri.parse("android.resource://"
					+ Common.context.getPackageName() + "/raw/msg_received"); // su kien nguoi lai tin nhan
			// A user-chosen sound URI from the personal settings overrides the bundled raw
			// resource.
			if(Common.mPersonal != null)
			{
				if(Common.mPersonal.getNotifySound() != null)
				{
					String strUri = Common.mPersonal.getNotifySound();
					uri = Uri.parse(strUri);
				}
			}
			mBuilder.setSound(uri);
		}

		mBuilder.setLights(Color.RED, 300, 3000);

		// The request code equals the notification id, so each chat keeps its own one-shot intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(Common.context, notificationId, intent,
				PendingIntent.FLAG_ONE_SHOT);
		mBuilder.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) Common.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, mBuilder.getNotification());

		// Refreshes launcher badges after every message notification.
		updateBadgeNumber();
	}
	
	/**
	 * Reuses the message flow for a contact status text, without group handling, unread info or a
	 * badge update.
	 */
	public static void showNotificationStatusMessage(Context context,
			Contact contact, String textMessage) {
		Intent intent = Utils.getChatIntent(Common.context,
				contact.getUserId());
		SharedPreferences prefs = Common.context.getSharedPreferences(
				"com.evriza.preference", Context.MODE_PRIVATE);
		boolean pre = prefs
				.getBoolean("com.evriza.new_msg_preview", true);
		if (!pre) {
			textMessage = Common.context.getString(R.string.have_new_message);
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				Common.context);
		String txtTicker = ": " + textMessage;
		if (NotifyService.textNotify.equals(txtTicker)) {
			txtTicker = txtTicker + " ";
		}
		mBuilder.setTicker(contact.getFullName() + txtTicker);
		NotifyService.textNotify = txtTicker;
		mBuilder.setSmallIcon(R.drawable.notify_icon);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(
				Common.context.getResources(), R.drawable.app_icon));
		mBuilder.setContentTitle(contact.getFullName());

		mBuilder.setContentText(textMessage);
		mBuilder.setAutoCancel(true);
		boolean isVibrateAndSound = false;
		long tempT = System.currentTimeMillis();
		long time = tempT - timeShowNotification;
		Log.i("TAT", "time = " + time);
		if (time > TIME_BETWEEN_VIBRATION_AND_SOUND) {
			timeShowNotification = tempT;
			isVibrateAndSound = true;
		}
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		boolean bVibrate = prefs.getBoolean("com.evriza.new_msg_vibrate", true);
		if (bVibrate && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT && isVibrateAndSound) {
			Common.vibrator.vibrate(300);
		}
		boolean bSound = prefs.getBoolean("com.evriza.new_msg_sound", true);		
		if ((isVibrateAndSound && bSound && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || (!Common.isMainScreen && !Common.isInActivity)) {
			String strUri = "android.resource://"
					+ Common.context.getPackageName() + "/raw/msg_received";
			if(Common.mPersonal != null)
			{
				if(Common.mPersonal.getNotifySound() != null)
				{
					strUri = Common.mPersonal.getNotifySound();
				}
			}
			
			Uri uri = Uri.parse(strUri); // su kien nguoi lai tin nhan
			mBuilder.setSound(uri);
		}
		
		mBuilder.setLights(Color.RED, 300, 3000);
		// Using the contact's user id as both request code and notification id means this
		// notification replaces any chat notification from the same user, and the reverse.
		PendingIntent pendingIntent = PendingIntent.getActivity(Common.context, contact.getUserId(), intent,
				PendingIntent.FLAG_ONE_SHOT);
		
		mBuilder.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) Common.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(contact.getUserId(), mBuilder.getNotification());

	}

	/**
	 * Generic notification titled with the app name; the sound override here depends only on the
	 * main-screen flag.
	 */
	public static void showNotification(String textMessage, Intent intent) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				Common.context);
		mBuilder.setSmallIcon(R.drawable.notify_icon);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(
				Common.context.getResources(), R.drawable.app_icon));
		mBuilder.setContentTitle(Common.context
				.getString(R.string.app_name));
		mBuilder.setContentText(textMessage);
		mBuilder.setAutoCancel(true);

		mBuilder.setTicker(textMessage);

		boolean isVibrateAndSound = false;
		long tempT = System.currentTimeMillis();
		long time = tempT - timeShowNotification;
		if (time > TIME_BETWEEN_VIBRATION_AND_SOUND) {
			timeShowNotification = tempT;
			isVibrateAndSound = true;
		}
		SharedPreferences prefs = Common.context.getSharedPreferences(
				"com.evriza.preference", Context.MODE_PRIVATE);
		AudioManager audio = (AudioManager) Common.context
				.getSystemService(Context.AUDIO_SERVICE);

		boolean bVibrate = prefs.getBoolean(
				"com.evriza.new_msg_vibrate", true);
		if (bVibrate
				&& audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT
				&& isVibrateAndSound) {
			Common.vibrator.vibrate(300);
		}
		if ((isVibrateAndSound
				&& prefs.getBoolean("com.evriza.new_msg_sound", true) 
				&& audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) ||(!Common.isMainScreen)) {
			String strUri = "android.resource://"
					+ Common.context.getPackageName() + "/raw/msg_received";
			if(Common.mPersonal != null)
			{
				if(Common.mPersonal.getNotifySound() != null)
				{
					strUri = Common.mPersonal.getNotifySound();
				}
			}
			Uri alarmSound = Uri.parse(strUri);

			mBuilder.setSound(alarmSound);
		}
		mBuilder.setLights(Color.RED, 300, 3000);

		// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous generic pending intent, so
		// only the latest caller's intent stays live.
		PendingIntent pendingIntent = PendingIntent.getActivity(Common.context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) Common.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id of -1 means each generic notification replaces the previous one.
		mNotificationManager.notify(-1, mBuilder.getNotification());
		updateBadgeNumber();
	}

	/**
	 * Recomputes and broadcasts the badge in the same way as updateBadgeNumber.
	 */
	public static void clearBadgeNumber() {
		
		if(Common.numFriendRequest < 0)
			Common.numFriendRequest = 0;
		
		Common.badgeNumber = Common.numFriendRequest + Common.numFriendSuggest + Common.numMessageUnread;
		
		if(Common.badgeNumber < 0)
			Common.badgeNumber = 0;
		
		Notification.setBadgeSony(Common.badgeNumber);
		Notification.setBadgeSamsung(Common.badgeNumber);
	}
	
	public static void updateBadgeNumber() {
		
		// Friend requests are clamped to zero first, then the sum is clamped. Example: requests -2
		// become 0, and with suggestions 1 and unread 3 the badge is 4; with suggestions -5 and
		// unread 2 the sum -3 becomes 0.
		if(Common.numFriendRequest < 0)
			Common.numFriendRequest = 0;
		
		Common.badgeNumber = Common.numFriendRequest + Common.numFriendSuggest + Common.numMessageUnread;
		
		if(Common.badgeNumber < 0)
			Common.badgeNumber = 0;
		
		Notification.setBadgeSony(Common.badgeNumber);
		Notification.setBadgeSamsung(Common.badgeNumber);
	}

	/**
	 * Broadcasts the count with this package and the splash activity class, which is how this
	 * launcher badge action finds the icon to mark.
	 */
	private static void setBadgeSamsung(int count) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name",
				Common.context.getPackageName());
		intent.putExtra("badge_count_class_name",
				"com.zalbetia.activity.StartSplashActivity");
		Common.context.sendBroadcast(intent);
	}

	private static void setBadgeSony(int count) {
		Intent intent = new Intent();
		intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
				"com.zalbetia.activity.StartSplashActivity");

		// A zero count hides the badge on this launcher.
		if (count == 0)
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
					false);
		else {
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
					true);
		}
		// The shown text comes from Common.badgeNumber rather than the count parameter; both
		// callers pass that same value.
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE",
				String.valueOf(Common.badgeNumber));
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
				Common.context.getPackageName());
		Common.context.sendBroadcast(intent);
	}

	/**
	 * Sends a zero message with the badge hidden, and needs no count.
	 */
	private static void clearBadgeSony() {
		Intent intent = new Intent();
		intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
				"com.zalbetia.activity.StartSplashActivity");
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE",
				String.valueOf(0));
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
				Common.context.getPackageName());
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
				false);
		Common.context.sendBroadcast(intent);
	}
}
