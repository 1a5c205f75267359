/*
 * Builds friend suggestions from the packet and passes them to
 * NotifyService.notifyFriendSuggestion. Each entry reuses the cached Contact from UserManager or
 * registers a new one, then fills it with the suggestion id and profile fields. The listed objects
 * are therefore the same ones held in the cache.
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

public class SuggestFriend extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		JSONArray jsonFriends = (JSONArray) packet.getField("friends");
		List<Contact> lstContacts = new ArrayList<Contact>();

		for (int i = 0; i < jsonFriends.length(); i++) {
			try {
				JSONObject f = jsonFriends.getJSONObject(i);

				int sex = f.getInt("sex");

				String avatarSmall = f.optString("avatarSmall");
				String avatar = "";
				if (avatarSmall != null && avatarSmall.length() > 0) {
					avatar = avatarSmall + ".150.jpg";
				}

				String fullname = f.optString("fullname");
				String fullnameAscii = f.optString("fullnameAscii");
				int userId = f.getInt("userId");
				int privacyComment = f.getInt("privacyComment");
				int privacyReceiveMessage = f.getInt("privacyReceiveMessage");
				int privacyPostProfile = f.getInt("privacyPostProfile");
				int privacyViewProfile = f.getInt("privacyViewProfile");
				String statusMessage = f.optString("statusMessage");
				// id is required as a string and becomes the contact's suggestId. status and
				// lastVisitDate default to 0 when absent.
				String strId = f.getString("id");
				int status = f.optInt("status");
				int lastVisitDate = f.optInt("lastVisitDate");
				
				Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
				if (contact == null) {
					contact = new Contact(userId);
					UserManager.getInstance().addContact(contact);
					
				}
				
				// A non-empty alias replaces the server name and is then written back as the
				// cached contact's full name.
				if (contact.getAliasName() != null && contact.getAliasName().length() > 0) {
					fullname = contact.getAliasName();
				}
				
				contact.setStatus(status);
				// Seconds to milliseconds in long arithmetic, e.g. 30 becomes 30000.
				contact.setLastVisitDate(lastVisitDate * 1000L);
				contact.setSuggestId(strId);
				contact.setUserId(userId);
				contact.setAvatar(avatar);
				contact.setAvatarSmall(avatarSmall);
				contact.setFullName(fullname);
				contact.setFullnameAscii(fullnameAscii);
				contact.setPrivacyComment(privacyComment);
				contact.setPrivacyPostProfile(privacyPostProfile);
				contact.setPrivacyReceiveMessage(privacyReceiveMessage);
				contact.setPrivacyViewProfile(privacyViewProfile);
				contact.setSex(sex);
				contact.setStatusMessage(statusMessage);
				// rel, modified and user type stay as they were on the cached contact, and this
				// list touches no database.
				lstContacts.add(contact);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		NotifyService.notifyFriendSuggestion(lstContacts);
	}
}
