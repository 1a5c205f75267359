/*
 * Handles a user-info reply packet. When the error code is 0, it reads the profile fields and, if
 * no contact is cached for the userId, creates one, fills it in and registers it with UserManager.
 * It then updates the user row if one exists or inserts it if not, and notifies listeners
 * according to the purpose code. Finally it re-dispatches, through the slave client's handler, any
 * packets that were queued waiting for this user's info. On a non-zero error only purpose 3 is
 * reported, as a search failure. A missing required field throws JSONException, which is printed,
 * and the rest of the packet is dropped.
 */
package com.zalbetia.network.worker.user;

import android.util.Log;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.User;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends ProcessorBase {

	/**
	 * Xử lí tin nhắn UserInfo
	 * 
	 * @param packet
	 */
	@Override
	public void process(Packet packet) {
		try {
			packet.decodeJson();
			JSONObject jsonData = packet.getJsonData();
			// "error" is optional and defaults to 0, so a packet without it counts as success,
			// while "purpose" is required even on error.
			int errorCode = jsonData.optInt("error", 0);
			int purpose = jsonData.getInt("purpose");
			if (errorCode == 0) {
				Contact contact = null;
				int userId = jsonData.getInt("userId");
				String aliasName = jsonData.optString("aliasName").trim();
				String aliasNameAscii = jsonData.optString("aliasNameAscii").trim();
				String fullname = jsonData.getString("fullname").trim();
				int sex = jsonData.getInt("sex");
				String avatar = jsonData.getString("avatarSmall");
				 // The large avatar is the small one plus a suffix, e.g. "x.jpg" becomes
				 // "x.jpg.150.jpg"; an empty small avatar leaves it empty.
				 String largeThumbAvar = "";
				 if (avatar != null && avatar.length() > 0) {
				 largeThumbAvar = avatar + ".150.jpg";
			}
				String fullnameAscii = jsonData.getString("fullnameAscii").trim();
				int status = jsonData.getInt("status");
				int privacyComment = jsonData.getInt("privacyComment");
				int privacyReceiveMessage = jsonData.getInt("privacyReceiveMessage");
				int privacyPostProfile = jsonData.getInt("privacyPostProfile");
				int privacyViewProfile = jsonData.getInt("privacyViewProfile");
				int modified = jsonData.getInt("modified");
				int lastVisitDate = jsonData.optInt("lastVisitDate");
				String statusMessage = jsonData.optString("statusMessage");
				int rel = 0;
				int actualUserId = userId;
				// Only a newly created contact gets these fields; a contact already cached keeps
				// its current values.
				contact = UserManager.getInstance().getContactByUserId(actualUserId, false);
				if (contact == null) {
					contact = new Contact(actualUserId);
					UserManager.getInstance().addContact(contact);
					contact.setAliasName(aliasName);
					contact.setAliasNameAscii(aliasNameAscii);
					contact.setAvatar(largeThumbAvar);
					contact.setAvatarSmall(avatar);
					contact.setFullName(fullname);
					contact.setFullnameAscii(fullnameAscii);
					contact.setModified(modified);
					contact.setPrivacyComment(privacyComment);
					contact.setPrivacyPostProfile(privacyPostProfile);
					contact.setPrivacyReceiveMessage(privacyReceiveMessage);
					contact.setPrivacyViewProfile(privacyViewProfile);
					contact.setRel(rel);
					contact.setSex(sex);
					contact.setStatus(status);
					// lastVisitDate arrives in seconds and the contact stores milliseconds; the
					// long multiplier avoids int overflow, e.g. 1700000000 becomes 1700000000000.
					contact.setLastVisitDate(lastVisitDate * 1000L);
					contact.setStatusMessage(statusMessage);
				}

				///---luu database
				User userdb = new User(userId, fullname, fullnameAscii, avatar, status, lastVisitDate, sex);
				// The database row is given the raw seconds value of lastVisitDate, not the
				// milliseconds stored on the contact.
				User temp=Common.userDb.getUserByUserId(userId)	;
				if(temp!=null){
					Common.userDb.updateUser(userdb);
				}
				else
					Common.userDb.insertUser(userdb);
				
				// Purpose 3 reports a search result, 2 does nothing, and 1, 4, 6 and 8 pass the
				// contact on; any other value sends no notification.
				if (purpose == 3) {
					NotifyService.notifySearchFriendDone(userId, fullname);
				} else if (purpose == 2) {
					
				} else if (purpose == 1 || purpose == 4 || purpose == 6 || purpose == 8) {
					NotifyService.notifyUserInfo(contact, purpose);
				}
				// xu li lai cac goi tin dang cho userinfo cua user nay
				Queue<Packet> queue = WaitForUserInfoPacket.get(userId);
				if (queue != null) {
					while (!queue.isEmpty()) {
						Packet removePacket = queue.remove();
						Log.i("TAG", "UserInfo: Day lai du lieu userId=" + userId);
						ConnectionManager.slaveClient.getHandler().havePacket(removePacket, ConnectionManager.slaveClient);
					}
					WaitForUserInfoPacket.remove(userId);
				}
			} else {
				// On error only a search (purpose 3) surfaces the error code.
				if (purpose == 3) {
					
					NotifyService.notifySearchFriendFail(errorCode);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
