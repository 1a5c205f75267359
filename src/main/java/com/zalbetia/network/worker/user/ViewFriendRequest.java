/*
 * Turns a friend-request list packet into contacts. Each entry in "friends" is matched to a cached
 * contact, or a new contact is registered with UserManager. The entry's status, last visit,
 * avatars, name and sex are then written onto that contact. The collected list is sent to
 * NotifyService with requestType and noMore. An empty array still sends an empty list, but any
 * exception drops the whole batch, including entries already processed.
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

public class ViewFriendRequest extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		List<Contact> lstUsers = new ArrayList<Contact>();
		try {
			// A null "friends" value passes the cast and is handled like an empty list.
			JSONArray jsListUser = (JSONArray) packet.getField("friends");
			int requestType = packet.getFieldInt("requestType");
			boolean noMore = packet.getBoolean("noMore");
			if (jsListUser != null && jsListUser.length() > 0) {
				int length = jsListUser.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsUser = jsListUser.getJSONObject(i);
					String fullname = jsUser.getString("fullname");
					int userId = jsUser.getInt("userId");
					int status = jsUser.optInt("status");
					int lastVisitDate = jsUser.optInt("lastVisitDate");
					Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
					if (contact == null) {
						contact = new Contact(userId);
						UserManager.getInstance().addContact(contact);
					}
					contact.setStatus(status);
					contact.setLastVisitDate(lastVisitDate * 1000L);
					// A non-empty alias stored on the contact replaces the server's fullname, so
					// setFullName below writes the alias back.
					if (contact.getAliasName() != null && contact.getAliasName().length() > 0) {
						fullname = contact.getAliasName();
					}
					String smallAvara = jsUser.getString("avatarSmall");
					String largeAvatar = "";
					// Same derivation as elsewhere: "x.jpg" gives "x.jpg.150.jpg", and empty stays
					// empty.
					if (smallAvara != null && smallAvara.length() > 0) {
						largeAvatar = smallAvara + ".150.jpg";
					}
					int sex = jsUser.getInt("sex");
					contact.setAvatarSmall(smallAvara);
					contact.setAvatar(largeAvatar);
					contact.setFullName(fullname);
					contact.setSex(sex);
					contact.setUserId(userId);
					contact.setLastVisitDate(lastVisitDate * 1000L);
					lstUsers.add(contact);
				}
			}
			NotifyService.notifyFriendRequest(requestType, lstUsers, noMore);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
