/*
 * Turns a list of nearby users from the packet into Contacts and hands them to
 * NotifyService.notifyGetWifiFriend. Each entry other than the signed-in user is applied to the
 * cached Contact from UserManager, or to a new one registered there. All parsing runs in one try
 * block, so one bad entry stops the loop and no notification is sent.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendViaWifi extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		List<Contact> lstUsers = new ArrayList<Contact>();
		try {
			JSONArray usersArray = (JSONArray) packet.getField("friends");
			// An absent or empty friends array still sends an empty list.
			if (usersArray != null && usersArray.length() > 0) {
				int length = usersArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = usersArray.getJSONObject(i);
					String name = jsonObject.getString("fullname");
					int userId = jsonObject.getInt("userId");
					String avatar = jsonObject.optString("avatarSmall");
					String avatarBig = "";
					if (avatar != null && avatar.length() > 0) {
						avatarBig = avatar + ".150.jpg";
					}
					int sex = jsonObject.getInt("sex");
					String statusMessage = jsonObject.optString("statusMessage");
					int status = jsonObject.getInt("status");
					
					// The signed-in user's own entry is left out of the list.
					if (userId != Common.userId) {
						Contact user = UserManager.getInstance().getContactByUserId(userId, false);
						if (user == null) {
							user = new Contact(userId);
							UserManager.getInstance().addContact(user);
							
						} else if (user != null && user.getAliasName() != null
								&& user.getAliasName().length() > 0) {
							name = user.getAliasName();
						}
						user.setAvatarSmall(avatar);
						user.setAvatar(avatarBig);
						user.setFullName(name);
						user.setSex(sex);
						user.setUserId(userId);
						user.setStatusMessage(statusMessage);
						user.setStatus(status);
						lstUsers.add(user);
					}
				}
			}
			
			NotifyService.notifyGetWifiFriend(lstUsers);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
