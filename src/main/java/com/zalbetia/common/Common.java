/*
 * Holds process-wide mutable state as public static fields. This covers shared business and
 * database objects, the signed-in user's id and privacy settings, unread and request counters,
 * layout measurements, sound and media players, and flags for the active screen or call. Other
 * classes such as AudioUtils read and write these fields directly, so each value is whatever was
 * last assigned.
 */
package com.zalbetia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import com.zalbetia.business.MessageBusiness;
import com.zalbetia.business.SendPacketBusiness;
import com.zalbetia.database.handler.MessageHandler;
import com.zalbetia.database.handler.UserHandler;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Personal;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Common {
	public static MessageBusiness mMessageBusiness;
	public static SendPacketBusiness mSendPacketBusiness;
	/**
	 * AudioUtils.stopAudio compares this with a message's recipient to choose the play icon; it is
	 * 0 until assigned.
	 */
	public static int userId = 0;
	public static int smallWidthBubbleChatPicture;
	public static int largerWidthBubbleChatPicture;
	public static int maxWidthBubbleChatMessage;
	public static int maxWidthBubbleChatSticker;
	public static int topOffsetKeyboardDefault = 554;
	public static int stickerHeight = 100;
	public static MessageHandler messageDb;
	public static UserHandler userDb;
	/**
	 * The single player shared by every AudioUtils play and stop path. Each path releases it and
	 * sets it to null before another is created.
	 */
	public static MediaPlayer mPlayer;
	public static boolean addingContacts = false;
	public static boolean isChatting = false;
	public static boolean isShowLogo = false;
	public static String callUsername = "";
	public static boolean isConnecting = false;
	public static int callId = 0;
	public static SharedPreferences preferences;
	/**
	 * Both counters start from the current time in seconds minus a fixed offset, so each launch
	 * starts from a larger value than an earlier launch.
	 */
	public static int messageId = (int)(System.currentTimeMillis() / 1000) - 1394583259;
	public static int groupId = (int)(System.currentTimeMillis() / 1000) - 1394583259;
	public static int currentPosition = 0;
	public static int numFriendRequest = 0;
	public static int numFriendSuggest = 0;
	public static int numMessageUnread = 0;
	public static int privacyReceiveMessage = 0;
	public static int privacyViewProfile = 0;
	public static int privacyComment = 0;
	public static int privacyPostProfile = 0;
	public static int privacyVisitHomePage = 1;
	public static boolean privacyAllowFindWifi = true;
	public static int privacyViewLikeComment = 0;
	public static boolean isAlive = false;
	/**
	 * Contact lists keyed by an integer id; the map starts empty.
	 */
	public static Map<Integer, List<Contact>> mRoomFriends = new HashMap<Integer, List<Contact>>();
	public static boolean isCalling = false;
	public static boolean isLoginFail = false;
	public static String errorText = "";
	
	public static SoundPool sentSoundPool;
	public static int sentId;
	public static SoundPool receivedSoundPool;
	public static int receivedId;
	public static boolean isMainScreen = false;
	public static int currentRoomId = -1;
	public static boolean isInRoom = false;
	public static String phoneNumber;
	public static String signature;
	public static boolean isInActivity = false;
	public static boolean isChatted = false;
	public static int newFriend = 0;
	public static Vibrator vibrator;
	public static ImageLoader imageLoader;
	public static Personal mPersonal = null;
	public static Context context;
	public static int checkPassType;
	public static boolean confirmPinSuccessfully = false;
	public static String stickerPath;
	public static boolean modifiedStickerDone = false;
	public static boolean isScrollListChatToBottom = true;
	public static int badgeNumber = 0;
	public static long timePasscode = 0;
	public static String myCountryCode;
	public static String relayServer;
	public static int relayPort;
	public static Point screenSize;
}
