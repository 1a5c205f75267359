/*
 * Caches chat display settings in static fields: bubble drawable ids for sent and received
 * messages, and whether avatars appear in chats. refeshData reloads them from preferences. Until
 * it runs, the fields hold the defaults declared here.
 */
package com.zalbetia.common;

import com.evriza.R;

public class ThemeCommon {
	public static int bubbleSendId = R.drawable.bg_bubble_chat_1;
	public static int bubbleSend2Id = R.drawable.bg_bubble_chat_1;
	public static int bubbleToId = R.drawable.bg_bubble_chat_to_1;
	public static int bubbleTo2Id = R.drawable.bg_bubble_chat_to_1;
	public static boolean isDisplayMyAvatarOnChat = true;
	public static boolean isDisplayFriendAvatarOnChatSolo = true;
	public static boolean isDisplayFriendAvatarOnChatGroup = true;

	public static void refeshData() {
		// Both sent variants use the bubble_send_id index, and both received variants use
		// bubble_to_id. An index outside the Constant.BubbleId arrays throws.
		bubbleSendId = Constant.BubbleId.send1[PrefUtils.getInt("com.evriza.bubble_send_id", 0)];
		bubbleSend2Id = Constant.BubbleId.send2[PrefUtils.getInt("com.evriza.bubble_send_id", 0)];
		bubbleToId = Constant.BubbleId.to1[PrefUtils.getInt("com.evriza.bubble_to_id", 0)];
		bubbleTo2Id = Constant.BubbleId.to2[PrefUtils.getInt("com.evriza.bubble_to_id", 0)];
		// Only the group avatar setting defaults to 1; the other two default to 0.
		isDisplayMyAvatarOnChat = Utils.intToBoolean(PrefUtils.getInt("com.evriza.display_my_avatar_on_chat", 0));
		isDisplayFriendAvatarOnChatSolo = Utils.intToBoolean(PrefUtils.getInt("com.evriza.display_friend_avatar_on_chat_solo", 0));
		isDisplayFriendAvatarOnChatGroup = Utils.intToBoolean(PrefUtils.getInt("com.evriza.display_friend_avatar_on_chat_group", 1));
	}
}
