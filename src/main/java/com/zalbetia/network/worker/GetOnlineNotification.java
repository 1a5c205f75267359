/*
 * Turns a packet about a user into a local notification. The contact is looked up in UserManager's
 * cache and then in the message database, and a database hit is added to the cache. A packet for a
 * user found in neither place is parked in WaitForUserInfoPacket, and handling stops. For type 4
 * the contact's rel is set to 2 and a notification opening ChatActivity for that user is shown
 * unless the pushNotiFriendAccepted preference is false; other types do nothing.
 */
package com.zalbetia.network.worker;

import android.content.Context;
import android.content.Intent;

import com.evriza.R;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.service.Notification;

public class GetOnlineNotification extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int userId = packet.getFieldInt("user");
			Contact contact = null;
			Intent intent = null;
			String fullname = null;
			int type = packet.getFieldInt("type");

			contact = UserManager.getInstance().getContactByUserId(userId, false);
			if (contact == null) {
				contact = Common.messageDb.getContactByUserId(userId);
				if (contact != null) {
					UserManager.getInstance().addContact(contact);
				}
			}
			if (contact != null) {
				fullname = contact.getAliasName();
				// The alias is preferred, and the full name is used when the alias is null or
				// empty.
				if (fullname == null || fullname.length() == 0) {
					fullname = contact.getFullName();
				}
				intent = new Intent();
			}

			else {
				// contact unknown yet: keep the packet until its user info arrives
				WaitForUserInfoPacket.put(userId, packet);
				return;
			}
			switch (type) {
			case 4: {
				// friend request accepted
				if (contact != null) {
					// contact is non-null on this path because the unknown-user case already
					// returned.
					contact.setRel(2);
				}
				String content1 = String.format(Common.context.getString(R.string.friend_accepted), fullname);
				intent.setClass(Common.context, ChatActivity.class);
				intent.putExtra("userId", userId);
				// Defaults to true when the preference has never been stored.
				boolean isNotifyMakeFriend = Common.context.getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE).getBoolean("pushNotiFriendAccepted", true);
				if (isNotifyMakeFriend) {
					Notification.showNotification(content1, intent);
				}
			}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
