/*
 * Builds one page of blocked users from the packet and passes it, with the noMore flag, to
 * NotifyService.notifyListBlockUsers. Each entry updates status and last visit on the cached or
 * newly registered Contact in UserManager. The list itself gets fresh Contact objects carrying
 * name, avatar, sex and block type.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.business.UserManager;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListBlockUser extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		List<Contact> lstUsers = new ArrayList<Contact>();
		boolean isNoMore = false;
		try {
			JSONArray jsonFriends = (JSONArray) packet.getField("friends");
			// If friends or noMore can't be read, isNoMore stays false and the list stays empty.
			isNoMore = packet.getBoolean("noMore");
			if (jsonFriends != null && jsonFriends.length() > 0) {
				int length = jsonFriends.length();
				for (int i = 0; i < length; i++) {
					try {
					JSONObject jsonObject = jsonFriends.getJSONObject(i);
					String name = jsonObject.getString("fullname");
					int userId = jsonObject.getInt("userId");
					int status = jsonObject.optInt("status");
					int lastVisitDate = jsonObject.optInt("lastVisitDate");
					
					Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
					if (contact == null) {
						contact = new Contact(userId);
						UserManager.getInstance().addContact(contact);
					}
					contact.setStatus(status);
					// Seconds to milliseconds in long arithmetic, e.g. 60 becomes 60000.
					contact.setLastVisitDate(lastVisitDate * 1000L);
					// A non-empty alias from the cached contact replaces the server name in the
					// list entry.
					if (contact.getAliasName() != null && contact.getAliasName().length() > 0) {
						name = contact.getAliasName();
					}
					// avatarSmall, sex and blockType are required. A missing one skips that
					// entry only.
					String avatar = jsonObject.getString("avatarSmall");
					int sex = jsonObject.getInt("sex");
					int blockType = jsonObject.getInt("blockType");
					
					Contact user = new Contact();
					user.setAvatarSmall(avatar);
					user.setFullName(name);
					user.setSex(sex);
					user.setUserId(userId);
					user.setBlockType(blockType);
					
					lstUsers.add(user);
					} catch (Exception entryEx) {
						entryEx.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs after both catch blocks, so the notification is sent even when parsing failed.
		NotifyService.notifyListBlockUsers(lstUsers, isNoMore);
	}
}
