/*
 * Updates the shared friend request and suggestion counters from a server packet, may show a
 * friend request notification that opens a chat with the sender, then broadcasts the counters.
 */
package com.zalbetia.network.worker;

import android.content.Context;
import android.content.Intent;

import com.evriza.R;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.service.Notification;
import com.zalbetia.service.NotifyService;

public class NumberNotification extends ProcessorBase{

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int requestMakeFriend = packet.optFieldInt("requestMakeFriend", 0);
			int friendSuggestion = packet.optFieldInt("friendSuggestion", 0);
			int newRequestMakeFriend = packet.optFieldInt("newRequestMakeFriend", 0);

			// Request counts add to the running total while the suggestion count is replaced; for
			// example, a total of 2 plus 1 and 3 gives 6.
			Common.numFriendRequest += requestMakeFriend + newRequestMakeFriend;

			// dem so luong ban be goi y
			Common.numFriendSuggest = friendSuggestion;

			int requestMakeFriendUserId = packet.optFieldInt("requestFriendFromUserId", 0);
			String requestMakeFriendFullName = packet.optFieldString("requestFriendFromFullname", null);
			// The notification appears only when both the sender id and name are present and the
			// pushNotiFriendRequest preference, true by default, is on.
			if(requestMakeFriendUserId > 0 && requestMakeFriendFullName != null){
				Intent intent = new Intent();
				String text =  String.format(Common.context.getString(R.string.friend_request), requestMakeFriendFullName);
				intent.setClass(Common.context, ChatActivity.class);
				intent.putExtra("userId", requestMakeFriendUserId);
				boolean isNotifyMakeFriend = Common.context.getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE).getBoolean("pushNotiFriendRequest", true);
				if(isNotifyMakeFriend){
					Notification.showNotification(text, intent);
				}
			}

			// The counters are sent even when no notification was shown.
			NotifyService.notifyNotification(Common.numFriendRequest, Common.numFriendSuggest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
