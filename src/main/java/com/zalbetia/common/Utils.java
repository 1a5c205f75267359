package com.zalbetia.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.activity.group.ChatGroupActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.business.SendPacketBusiness;
import com.zalbetia.business.UserManager;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.Country;
import com.zalbetia.database.model.DiaChiThuCuoc;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.User;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.network.worker.message.HaveMessage;
import com.zalbetia.service.NotifyService;
import com.zalbetia.util.HttpUtil;
import com.zalbetia.util.Util;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Static helpers shared by the screens, adapters and packet workers.
 */
public final class Utils {
	private static final String TAG = "Utils";

	/** Country list shipped in assets, one "name;ISO code;dial code" a line. */
	private static final String COUNTRY_FILE = "countries.txt";
	private static List<Country> countries;

	private static final int[] AVATAR_COLORS = { 0xFF1ABC9C, 0xFF3498DB, 0xFF9B59B6, 0xFFE67E22,
			0xFFE74C3C, 0xFF16A085, 0xFF2980B9, 0xFFF39C12 };

	private static final Map<String, Bitmap> letterAvatars = new HashMap<String, Bitmap>();

	private Utils() {
	}

	// ---------------------------------------------------------------------------------------
	// Network and packets

	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isConnected(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(type);
		return info != null && info.isConnected();
	}

	/**
	 * The binary MESSAGE packet: 4-byte message id, 4-byte recipient id, then the UTF-8 text. The
	 * packet also carries the message id and recipient so that the resend timers can find it.
	 */
	public static Packet createMsgPacket(int msgId, int toUserId, String text) {
		byte[] textBytes;
		try {
			textBytes = (text == null ? "" : text).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			textBytes = text.getBytes();
		}
		ByteBuffer buff = ByteBuffer.allocate(8 + textBytes.length);
		buff.putInt(msgId);
		buff.putInt(toUserId);
		buff.put(textBytes);
		Packet packet = new Packet(ServiceType.MESSAGE);
		packet.setData(buff.array());
		packet.setMsgId(msgId);
		packet.setUserId(toUserId);
		return packet;
	}

	public static void getUserInfoFromServer(int userId, int purpose) {
		SendPacketBusiness.getUserInfoFromServer(userId, purpose);
	}

	public static void sendTyping(int userId) {
		Packet packet = new Packet(ServiceType.TYPING);
		packet.setField("to", userId);
		PacketSenderThread.getInstance().send(packet);
	}

	/**
	 * type 1 cancels a friend request sent to the user, type 2 removes the friend.
	 */
	public static void unFriend(int userId, int type) {
		Packet packet = new Packet(ServiceType.UNFRIEND);
		packet.setField("targetUserId", userId);
		packet.setField("type", type);
		PacketSenderThread.getInstance().send(packet);
	}

	/**
	 * The progress dialog is dismissed by the screen's unblock receiver.
	 */
	public static void unBlockUser(CusActionbarActivity activity, int userId) {
		activity.showProgressDialog(R.string.loading);
		Packet packet = new Packet(ServiceType.UNBLOCK_USER);
		packet.setField("targetUser", userId);
		PacketSenderThread.getInstance().send(packet);
	}

	public static void sendContactList(JSONArray contacts) {
		Packet packet = new Packet(ServiceType.FACEBOOK_CONTACT);
		packet.setField("contacts", contacts);
		PacketSenderThread.getInstance().send(packet);
	}

	public static void sendContactDone() {
		PacketSenderThread.getInstance().send(new Packet(ServiceType.FACEBOOK_CONTACT_DONE));
	}

	/**
	 * Reports a received file message to its sender, the same way as a text message.
	 */
	public static void sendFileReport(int msgId, int fromUserId) {
		HaveMessage.sendReport(msgId, fromUserId);
	}

	/**
	 * Signs in with the typed password; like every stored password it travels as its md5.
	 */
	public static void login(String phoneNumber, String password) {
		ConnectionManager.makeConnectionAndLogin(phoneNumber, md5(password));
	}

	/**
	 * Asks the server to send an activation code by SMS. type 0 registers, 1 is for a forgotten
	 * password. Returns the JSON answer ({"r": code}) or null. Blocking.
	 */
	public static String doRegister(String countryCode, String tel, int type, String lang) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("countryCode", countryCode);
		params.put("phoneNumber", tel);
		params.put("type", String.valueOf(type));
		params.put("lang", lang);
		return HttpUtil.httpPost(Constant.URL_REGISTER_VIA_PHONE, params);
	}

	public static String md5(String s) {
		return Util.md5(s);
	}

	// ---------------------------------------------------------------------------------------
	// Storage and files

	/**
	 * A folder of the app on external storage, created if missing. Falls back to the internal
	 * files folder when external storage cannot be written.
	 */
	public static File getAppSubDirectory(Context context, String name) {
		if (context == null)
			context = Common.context;
		File dir = new File(new File(Environment.getExternalStorageDirectory(),
				context.getString(R.string.app_name)), name);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			dir = new File(context.getFilesDir(), name);
			dir.mkdirs();
		}
		return dir;
	}

	public static boolean isStickerExists(int catId) {
		File dir = new File(getAppSubDirectory(Common.context, ".sticker"), String.valueOf(catId));
		return dir.isDirectory();
	}

	public static boolean deleteDirectory(File dir) {
		if (dir == null || !dir.exists())
			return false;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		return dir.delete();
	}

	public static void deleteFile(String path) {
		if (path != null) {
			File file = new File(path);
			if (file.exists() && !file.delete())
				Log.w(TAG, "Cannot delete " + path);
		}
	}

	/**
	 * Deletes the file and drops it from the media store.
	 */
	public static void deleteFile(Context context, String path) {
		deleteFile(path);
		if (path != null) {
			try {
				context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media.DATA + "=?", new String[] { path });
			} catch (Exception e) {
				Log.w(TAG, "Media store delete failed: " + e);
			}
		}
	}

	public static void openFile(String path) {
		File file = new File(path);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String mimeType = null;
		if (extension != null)
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		if (mimeType == null)
			mimeType = "*/*";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			Common.context.startActivity(intent);
		} catch (Exception e) {
			reportMessage(Common.context, Common.context.getString(R.string.error_occured));
		}
	}

	public static void scanMedia(String path, Context context) {
		if (path == null)
			return;
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}

	/**
	 * Saves the URL's content to localPath. Blocking; a failed download leaves no file.
	 */
	public static void downloadFile(String localPath, String url) {
		File file = new File(localPath);
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + connection.getResponseCode());
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "downloadFile " + url + ": " + e);
			file.delete();
		} finally {
			closeQuietly(out);
			closeQuietly(in);
			if (connection != null)
				connection.disconnect();
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (Exception e) {
			Log.w(TAG, "close failed: " + e);
		}
	}

	/**
	 * The file path behind a picked content or file URI. Throws IllegalArgumentException when the
	 * URI has no local file.
	 */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		if (path == null)
			throw new IllegalArgumentException("No file for " + uri);
		return path;
	}

	// ---------------------------------------------------------------------------------------
	// Time and format

	/**
	 * "mm:ss", e.g. 30000 gives "00:30".
	 */
	public static String getCallTime(long millis) {
		long seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * The time elapsed from start to now as "mm:ss".
	 */
	public static String getCallTime(long now, long start) {
		return getCallTime(now - start);
	}

	/**
	 * The conversation-list date of a yyyyMMddHHmmss datetime: "HH:mm" today, "dd/MM" this year,
	 * else "dd/MM/yyyy". A null or malformed datetime gives "".
	 */
	public static String getConversationTime(String datetime, Context context) {
		Date date = parseDatetime(datetime);
		if (date == null)
			return "";
		return formatRecent(date, "HH:mm", "dd/MM", "dd/MM/yyyy");
	}

	/**
	 * The "last online" time: "HH:mm" today, else "HH:mm dd/MM/yyyy".
	 */
	public static String getTimeString(long millis, Context context) {
		Date date = new Date(millis);
		return formatRecent(date, "HH:mm", "HH:mm dd/MM/yyyy", "HH:mm dd/MM/yyyy");
	}

	private static String formatRecent(Date date, String today, String thisYear, String older) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		String pattern = older;
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			pattern = now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) ? today : thisYear;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	private static Date parseDatetime(String datetime) {
		if (datetime == null || datetime.length() < 14)
			return null;
		try {
			return new SimpleDateFormat(Constant.DATETIME_FORMAT).parse(datetime.substring(0, 14));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * "+84 912345678". The country code may come with or without its "+".
	 */
	public static String formatPhone(String countryCode, String tel) {
		String code = countryCode == null ? "" : countryCode.replace("+", "");
		return "+" + code + " " + tel;
	}

	public static boolean intToBoolean(int value) {
		return value != 0;
	}

	public static int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	// ---------------------------------------------------------------------------------------
	// Message lists

	/**
	 * Puts a date header (type 0) before the first message of each day, in place, and returns the
	 * same list. Headers already in the list are rebuilt, so calling it again is harmless. A
	 * header carries the datetime of the day's first message and the day as "dd/MM/yyyy" in its
	 * text and short date.
	 */
	public static List<IMMessage> addSectionHeader(List<IMMessage> messages) {
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).getType() == 0)
				messages.remove(i);
		}
		for (int i = 0; i < messages.size(); i++) {
			String datetime = messages.get(i).getDatetime();
			if (i == 0 || !DateTimeUtils.isSameDay(datetime, messages.get(i - 1).getDatetime())) {
				IMMessage header = new IMMessage();
				header.setType(0);
				header.setDatetime(datetime);
				Date date = parseDatetime(datetime);
				String day = date == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(date);
				header.setText(day);
				header.setShortDate(day);
				messages.add(i, header);
				i++;
			}
		}
		return messages;
	}

	/**
	 * Stores an incoming one-to-one photo (11), voice (12) or file (15) message whose content
	 * stays at url, updates the sender's conversation and notifies the screens.
	 */
	public static void saveFileMessage(String url, int fromUserId, String text, int type,
			String conversationText, double duration, Date date, int msgId, int fileLength,
			int senderId, String senderName) {
		String strDatetime = new SimpleDateFormat(Constant.DATETIME_FORMAT).format(date);
		IMMessage message = createFileMessage(url, fromUserId, text, type, strDatetime, 1, duration,
				date, msgId, fileLength, senderId, senderName, 0);

		Conversation conversation = Common.messageDb.getConversationByUserId(fromUserId);
		boolean isExist = conversation != null;
		int conId = isExist ? conversation.getId() : 0;
		// An older message, such as one delivered offline, leaves the preview alone.
		if (!isExist || conversation.getDatetime() == null
				|| strDatetime.compareTo(conversation.getDatetime()) >= 0) {
			if (!isExist)
				conversation = new Conversation();
			conversation.setUserId(fromUserId);
			conversation.setText(conversationText);
			conversation.setDatetime(strDatetime);
			conversation.setMsgId(msgId);
			conversation.setMsgType(2);
			conversation.setType(type);
			conversation.setChatType(1);
			conversation.setTotalUnread(Common.messageDb.getTotalUnreadByUserId(fromUserId));
			Contact contact = UserManager.getInstance().getContactByUserId(fromUserId, false);
			if (contact == null)
				contact = Common.messageDb.getContactByUserId(fromUserId);
			if (contact != null) {
				String name = contact.getAliasName();
				if (name == null || name.length() == 0)
					name = contact.getFullName();
				conversation.setName(name);
				conversation.setAvatar(contact.getAvatar());
			}
			conversation.setShortDate(getConversationTime(strDatetime, Common.context));
			if (isExist)
				Common.messageDb.updateConversation(conversation);
			else
				conId = Common.messageDb.saveConversation(conversation);
		}
		message.setConversationId(conId);
		Common.messageDb.updateConversationId(message);
		NotifyService.notifyHaveMessage(message);
	}

	/**
	 * Same as saveFileMessage for a group: the message is stored under the group id with the
	 * sender in groupFromId, and the preview is prefixed with the sender's name.
	 */
	public static IMMessage saveFileMessageGroup(String url, int groupId, int fromUserId, String text,
			int type, String conversationText, double duration, Date date, int msgId, int fileLength,
			int senderId, String senderName) {
		String strDatetime = new SimpleDateFormat(Constant.DATETIME_FORMAT).format(date);
		IMMessage message = createFileMessage(url, groupId, text, type, strDatetime, 3, duration, date, msgId,
				fileLength, senderId, senderName, fromUserId);

		Conversation conversation = Common.messageDb.getConversationByUserId(groupId);
		boolean isExist = conversation != null;
		int conId = isExist ? conversation.getId() : 0;
		if (!isExist || conversation.getDatetime() == null
				|| strDatetime.compareTo(conversation.getDatetime()) >= 0) {
			if (!isExist)
				conversation = new Conversation();
			conversation.setUserId(groupId);
			User user = Common.userDb.getUserByUserId(fromUserId);
			if (user != null && user.getFullname() != null)
				conversation.setText(user.getFullname() + ": " + conversationText);
			else
				conversation.setText(conversationText);
			conversation.setDatetime(strDatetime);
			conversation.setMsgId(msgId);
			conversation.setMsgType(2);
			conversation.setType(type);
			conversation.setChatType(3);
			conversation.setTotalUnread(Common.messageDb.getTotalUnreadByUserId(groupId));
			Group group = Common.userDb.getGroupByGroupId(groupId);
			if (group != null && group.getGroupName() != null) {
				conversation.setName(group.getGroupName());
				conversation.setAvatar(group.getAvatarSmall());
			}
			conversation.setShortDate(getConversationTime(strDatetime, Common.context));
			if (isExist)
				Common.messageDb.updateConversation(conversation);
			else
				conId = Common.messageDb.saveConversation(conversation);
		}
		message.setConversationId(conId);
		Common.messageDb.updateConversationId(message);
		NotifyService.notifyHaveMessage(message);
		return message;
	}

	private static IMMessage createFileMessage(String url, int fromUserId, String text, int type,
			String strDatetime, int chatType, double duration, Date date, int msgId, int fileLength,
			int senderId, String senderName, int groupFromId) {
		IMMessage message = new IMMessage(fromUserId, Common.userId, text, strDatetime, type, chatType);
		message.setMsgId(msgId);
		message.setIsRead(0);
		message.setShortDate(DateTimeUtils.getTime(date));
		message.setPath(url);
		message.setFileUrl(url);
		message.setDuration((float) duration);
		message.setFileSize(fileLength);
		message.setForwardFromId(senderId);
		message.setForwardFromName(senderName);
		message.setGroupFromId(groupFromId);
		message.setId(Common.messageDb.insertMessage(message));
		return message;
	}

	// ---------------------------------------------------------------------------------------
	// Contacts and search

	/**
	 * Orders by alias, else ASCII full name, else full name, ignoring case.
	 */
	private static final Comparator<Contact> CONTACT_COMPARATOR = new Comparator<Contact>() {
		@Override
		public int compare(Contact lhs, Contact rhs) {
			return getSortName(lhs).toLowerCase().compareTo(getSortName(rhs).toLowerCase());
		}
	};

	private static String getSortName(Contact contact) {
		String name;
		if (contact.getAliasName() != null && contact.getAliasName().trim().length() > 0)
			name = contact.getAliasName().trim();
		else if (contact.getFullnameAscii() != null && contact.getFullnameAscii().trim().length() > 0)
			name = contact.getFullnameAscii().trim();
		else
			name = contact.getFullName();
		return name == null ? "" : name;
	}

	private static boolean isHeader(Contact contact) {
		return contact.getType() == 1;
	}

	/**
	 * Sorts in place and returns the same list.
	 */
	public static List<Contact> softContact(List<Contact> contacts) {
		Collections.sort(contacts, CONTACT_COMPARATOR);
		return contacts;
	}

	/**
	 * Inserts, in place, a header row (type 1, label in aliasName) before each run of contacts
	 * whose names start with the same letter; "#" groups names that do not start with a letter.
	 * Headers from an earlier call are replaced.
	 */
	public static void addContactHeader(List<Contact> contacts) {
		for (int i = contacts.size() - 1; i >= 0; i--) {
			Contact contact = contacts.get(i);
			if (isHeader(contact) && contact.getUserId() == 0)
				contacts.remove(i);
		}
		String lastLabel = null;
		for (int i = 0; i < contacts.size(); i++) {
			String name = removeAccent(getSortName(contacts.get(i))).trim().toUpperCase(Locale.US);
			String label = "#";
			if (name.length() > 0 && name.charAt(0) >= 'A' && name.charAt(0) <= 'Z')
				label = name.substring(0, 1);
			if (!label.equals(lastLabel)) {
				Contact header = new Contact();
				header.setType(1);
				header.setAliasName(label);
				contacts.add(i, header);
				i++;
				lastLabel = label;
			}
		}
	}

	/**
	 * Fills each contact's online status and last-visit text from the contacts cached in memory.
	 */
	public static void addContactStatus(List<Contact> contacts) {
		for (Contact contact : contacts) {
			if (isHeader(contact))
				continue;
			Contact cached = UserManager.getInstance().getContactByUserId(contact.getUserId(), false);
			if (cached != null) {
				contact.setStatus(cached.getStatus());
				if (cached.getLastVisitDate() != 0)
					contact.setLastVisitDate(cached.getLastVisitDate());
			}
			if (contact.getLastVisitDate() != 0)
				contact.setStrLastVisitDate(getTimeString(contact.getLastVisitDate(), Common.context));
		}
	}

	/**
	 * Contacts (headers skipped) whose alias, name or ASCII name contains the text, ignoring case
	 * and accents.
	 */
	public static List<Contact> findContactByName(List<Contact> contacts, String text) {
		String key = normalize(text);
		List<Contact> result = new ArrayList<Contact>();
		for (Contact contact : contacts) {
			if (!isHeader(contact) && matchesName(contact, key))
				result.add(contact);
		}
		return result;
	}

	/**
	 * As findContactByName, also matching the digits of the phone number.
	 */
	public static List<Contact> findContactDeviceByNameAndPhonenumber(List<Contact> contacts, String text) {
		String key = normalize(text);
		String digits = text.replaceAll("[^0-9]", "");
		List<Contact> result = new ArrayList<Contact>();
		for (Contact contact : contacts) {
			if (isHeader(contact))
				continue;
			String phone = contact.getPhoneNumber() == null ? "" : contact.getPhoneNumber().replaceAll("[^0-9]", "");
			if (matchesName(contact, key) || (digits.length() > 0 && phone.contains(digits)))
				result.add(contact);
		}
		return result;
	}

	private static boolean matchesName(Contact contact, String key) {
		return normalize(contact.getAliasName()).contains(key) || normalize(contact.getFullName()).contains(key)
				|| normalize(contact.getFullnameAscii()).contains(key);
	}

	/**
	 * True when both numbers are the same line: after dropping formatting and leading zeros one
	 * ends with the other, which must have at least the minimum number of digits. "0912345678"
	 * matches "84912345678".
	 */
	public static boolean comparePhoneNumber(String phone1, String phone2) {
		if (phone1 == null || phone2 == null)
			return false;
		String a = phone1.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		String b = phone2.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		String shorter = a.length() <= b.length() ? a : b;
		String longer = a.length() <= b.length() ? b : a;
		return shorter.length() >= Constant.Param.MIN_PHONENUMBER && longer.endsWith(shorter);
	}

	public static List<DiaChiThuCuoc> findDiaChiThuCuocByName(List<DiaChiThuCuoc> list, String text) {
		String key = normalize(text);
		List<DiaChiThuCuoc> result = new ArrayList<DiaChiThuCuoc>();
		for (DiaChiThuCuoc item : list) {
			if (normalize(item.getName()).contains(key) || normalize(item.getAddress()).contains(key))
				result.add(item);
		}
		return result;
	}

	/**
	 * Ids (as text) of the conversations whose name contains the text.
	 */
	public static List<String> findConversationByName(List<Conversation> conversations, String text) {
		String key = normalize(text);
		List<String> result = new ArrayList<String>();
		for (Conversation conversation : conversations) {
			if (normalize(conversation.getName()).contains(key))
				result.add(String.valueOf(conversation.getId()));
		}
		return result;
	}

	/**
	 * Text messages of the conversations' latest pages that contain the text.
	 */
	public static List<IMMessage> findConversationByMessage(List<Conversation> conversations, String text) {
		String key = normalize(text);
		List<IMMessage> result = new ArrayList<IMMessage>();
		if (key.length() == 0)
			return result;
		for (Conversation conversation : conversations) {
			List<IMMessage> messages = Common.messageDb.getMessagesByUserId(conversation.getUserId());
			for (IMMessage message : messages) {
				if ((message.getType() == 1 || message.getType() == 2)
						&& normalize(message.getText()).contains(key)) {
					result.add(message);
				}
			}
		}
		return result;
	}

	/**
	 * The conversations, in their order, that matched by name or have a matching message.
	 */
	public static List<Conversation> mergeListConversation(List<Conversation> conversations,
			List<String> nameMatches, List<IMMessage> messageMatches) {
		List<Conversation> result = new ArrayList<Conversation>();
		for (Conversation conversation : conversations) {
			boolean found = nameMatches.contains(String.valueOf(conversation.getId()));
			for (int i = 0; !found && i < messageMatches.size(); i++) {
				IMMessage message = messageMatches.get(i);
				found = message.getConversationId() == conversation.getId()
						|| message.getFromUserId() == conversation.getUserId()
						|| message.getToUserId() == conversation.getUserId();
			}
			if (found)
				result.add(conversation);
		}
		return result;
	}

	private static String normalize(String text) {
		if (text == null)
			return "";
		return removeAccent(text).toLowerCase(Locale.US);
	}

	private static String removeAccent(String text) {
		String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return s.replace('\u0111', 'd').replace('\u0110', 'D');
	}

	// ---------------------------------------------------------------------------------------
	// Countries and phone numbers

	/**
	 * All countries from the shipped list, in its order (by name).
	 */
	public static synchronized List<Country> getListCountry(Context context) {
		if (countries == null) {
			List<Country> list = new ArrayList<Country>();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						context.getAssets().open(COUNTRY_FILE), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.split(";");
					if (line.startsWith("#") || fields.length < 3)
						continue;
					list.add(new Country(fields[1].trim(), fields[0].trim(), fields[2].trim()));
				}
				reader.close();
			} catch (Exception e) {
				Log.e(TAG, "Cannot read " + COUNTRY_FILE + ": " + e);
			}
			countries = list;
		}
		return new ArrayList<Country>(countries);
	}

	/**
	 * The country with this ISO code ("vn" or "VN"), or null.
	 */
	public static Country getCountry(String iso, Context context) {
		if (iso == null)
			return null;
		for (Country country : getListCountry(context)) {
			if (country.getCode().equalsIgnoreCase(iso))
				return country;
		}
		return null;
	}

	/**
	 * The country with this dial code ("+84" or "84"), or null. When several share it, the one of
	 * the device's locale wins, else the first by name.
	 */
	public static Country getCountryByDialCode(String dialCode, Context context) {
		if (dialCode == null)
			return null;
		String code = "+" + dialCode.replaceAll("[^0-9]", "");
		Country found = null;
		for (Country country : getListCountry(context)) {
			if (country.getDialCode().equals(code)) {
				if (country.getCode().equalsIgnoreCase(Locale.getDefault().getCountry()))
					return country;
				if (found == null)
					found = country;
			}
		}
		return found;
	}

	/**
	 * Digits only, from the minimum length up to 15 digits.
	 */
	public static boolean isValidPhoneNo(String phone) {
		return phone != null && phone.matches("[0-9]+") && phone.length() >= Constant.Param.MIN_PHONENUMBER
				&& phone.length() <= 15;
	}

	// ---------------------------------------------------------------------------------------
	// UI helpers

	/**
	 * Shows a short toast; safe to call from any thread.
	 */
	public static void reportMessage(Context context, final String message) {
		Context c = context != null ? context.getApplicationContext() : Common.context;
		final Context appContext = c != null ? c : context;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Hides the keyboard even when no view has focus.
	 */
	public static void hideKeyboard2(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void hideSoftKeyboard(Activity activity) {
		hideKeyboard(activity);
	}

	public static void hideSoftKeyboardWithEditText(Activity activity, EditText editText) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void showSoftKeyboard(Context context, EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void loadAvatar(Context context, Contact contact, ImageView imageView) {
		loadAvatar(context, contact, imageView, false);
	}

	/**
	 * Shows the avatar URL, with the letter avatar while loading, for an empty URL and on
	 * failure. isLarge draws a larger letter avatar.
	 */
	public static void loadAvatar(Context context, Contact contact, ImageView imageView, boolean isLarge) {
		displayAvatar(context, contact.getAvatarSmall(), getCharacterOfContact(contact), contact.getUserId(),
				imageView, isLarge);
	}

	public static void loadAvatar(Context context, User user, ImageView imageView) {
		displayAvatar(context, user.getAvatarSmall(), getFirstCharacter(user.getFullname()), user.getUserId(),
				imageView, false);
	}

	public static void loadAvatar(Context context, Group group, ImageView imageView) {
		loadAvatar(context, group, imageView, false);
	}

	public static void loadAvatar(Context context, Group group, ImageView imageView, boolean isLarge) {
		displayAvatar(context, group.getAvatarSmall(), getFirstCharacter(group.getGroupName()),
				group.getGroupId(), imageView, isLarge);
	}

	private static void displayAvatar(Context context, String url, String character, int id,
			ImageView imageView, boolean isLarge) {
		Drawable placeholder;
		if (id == 1) {
			placeholder = context.getResources().getDrawable(R.drawable.service_avatar);
		} else {
			// Letter avatars are shared by all views showing the same letter, colour and size.
			String key = character + "|" + Math.abs(id % AVATAR_COLORS.length) + "|" + isLarge;
			Bitmap bitmap = letterAvatars.get(key);
			if (bitmap == null) {
				bitmap = createBitmapByCharacter(character, id, isLarge);
				letterAvatars.put(key, bitmap);
			}
			placeholder = new BitmapDrawable(context.getResources(), bitmap);
		}
		if (url == null || url.length() == 0) {
			ImageLoader.getInstance().cancelDisplayTask(imageView);
			imageView.setImageDrawable(placeholder);
			return;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(placeholder)
				.showImageForEmptyUri(placeholder).showImageOnFail(placeholder).cacheInMemory(true)
				.cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/**
	 * The first letter of the contact's alias or name, upper case; "" without a name.
	 */
	public static String getCharacterOfContact(Contact contact) {
		String name = contact.getAliasName();
		if (name == null || name.trim().length() == 0)
			name = contact.getFullName();
		if (name == null || name.trim().length() == 0)
			name = contact.getFullnameAscii();
		return getFirstCharacter(name);
	}

	private static String getFirstCharacter(String name) {
		if (name == null || name.trim().length() == 0)
			return "";
		return name.trim().substring(0, 1).toUpperCase();
	}

	public static Bitmap createBitmapByCharacter(String character, int userId) {
		return createBitmapByCharacter(character, userId, false);
	}

	/**
	 * A square letter avatar; its colour follows the user id.
	 */
	public static Bitmap createBitmapByCharacter(String character, int userId, boolean isLarge) {
		float density = Common.context != null ? Common.context.getResources().getDisplayMetrics().density : 1f;
		int size = (int) ((isLarge ? 96 : 48) * density);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(AVATAR_COLORS[Math.abs(userId % AVATAR_COLORS.length)]);
		if (character != null && character.length() > 0) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFFFFFFFF);
			paint.setTextSize(size / 2f);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextAlign(Paint.Align.CENTER);
			float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
			canvas.drawText(character, size / 2f, y, paint);
		}
		return bitmap;
	}

	/**
	 * A w x h copy of the bitmap with rounded corners (radius in dp); a true flag keeps that
	 * corner square.
	 */
	public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int radius, int w, int h,
			boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR) {
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		float roundPx = radius * context.getResources().getDisplayMetrics().density;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF424242);
		Rect rect = new Rect(0, 0, w, h);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		if (squareTL)
			canvas.drawRect(0, 0, w / 2, h / 2, paint);
		if (squareTR)
			canvas.drawRect(w / 2, 0, w, h / 2, paint);
		if (squareBL)
			canvas.drawRect(0, h / 2, w / 2, h, paint);
		if (squareBR)
			canvas.drawRect(w / 2, h / 2, w, h, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(input, 0, 0, paint);
		return output;
	}

	/**
	 * A thumbnail of a local picture for the file list.
	 */
	public static void displaySmallImageExplorer(Context context, String uri, ImageView imageView) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}

	public static Intent getChatIntent(Context context, int userId) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("userId", userId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static Intent getChatGroupIntent(Context context, int groupId) {
		Intent intent = new Intent(context, ChatGroupActivity.class);
		intent.putExtra("userId", groupId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static Point getDisplaySize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	public static boolean isLocationAccessAvailable() {
		return LocationUtils.isLocationAccessAvailable();
	}

	// ---------------------------------------------------------------------------------------
	// Facebook

	public static void facebookLogin(Activity activity, Session.StatusCallback callback) {
		List<String> permissions = Arrays.asList("user_friends", "public_profile");
		Session session = Session.getActiveSession();
		if (session == null)
			session = new Session(activity);
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback));
		} else {
			Session.openActiveSession(activity, true, permissions, callback);
		}
	}

	/**
	 * The user's friends with the fields the friend list reads.
	 */
	public static Request createRequest(Session session) {
		Request request = Request.newGraphPathRequest(session, "me/friends", null);
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,gender,installed,picture");
		request.setParameters(parameters);
		return request;
	}

	public static List<GraphUser> getResults(Response response) {
		GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
		if (multiResult == null)
			return new ArrayList<GraphUser>();
		GraphObjectList<GraphObject> data = multiResult.getData();
		return data.castToListOf(GraphUser.class);
	}
}
