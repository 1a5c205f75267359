/*
 * Builds suggested-friend Contacts from the packet's friends array and passes them to
 * NotifyService.notifySuggestFriends. The Contacts are new objects that are neither registered
 * with UserManager nor written to any database, so they exist only in the notified list.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestFbFriend extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		JSONArray jsonFriends = (JSONArray) packet.getField("friends");
		List<Contact> lstContacts = new ArrayList<Contact>();

		for (int i = 0; i < jsonFriends.length(); i++) {
			try {
				JSONObject f = jsonFriends.getJSONObject(i);

				// Any missing int field or other exception skips just this entry, and the loop
				// goes on with the next one.
				int sex = f.getInt("sex");

				// avatarSmall defaults to an empty string when absent, which leaves avatar empty;
				// otherwise e.g. pic becomes pic.150.jpg.
				String avatarSmall = f.optString("avatarSmall");
				String avatar = "";
				if (avatarSmall != null && avatarSmall.length() > 0) {
					avatar = avatarSmall + ".150.jpg";
				}

				String fullname = f.optString("fullname");
				String fullnameAscii = f.optString("fullnameAscii");
				int status = f.getInt("status");
				int relType = f.getInt("relType");
				int userId = f.getInt("userId");
				int privacyComment = f.getInt("privacyComment");
				int privacyReceiveMessage = f.getInt("privacyReceiveMessage");
				int privacyPostProfile = f.getInt("privacyPostProfile");
				int privacyViewProfile = f.getInt("privacyViewProfile");
				int modified = f.getInt("modified");
				// Unlike SuggestFriend, no id, lastVisitDate or alias lookup is read, and relType
				// and modified are required here.
				String statusMessage = f.optString("statusMessage");

				Contact contact = new Contact();
				contact.setUserId(userId);
				contact.setAvatar(avatar);
				contact.setAvatarSmall(avatarSmall);
				contact.setFullName(fullname);
				contact.setFullnameAscii(fullnameAscii);
				contact.setModified(modified);
				contact.setPrivacyComment(privacyComment);
				contact.setPrivacyPostProfile(privacyPostProfile);
				contact.setPrivacyReceiveMessage(privacyReceiveMessage);
				contact.setPrivacyViewProfile(privacyViewProfile);
				contact.setRel(relType);
				contact.setSex(sex);
				contact.setStatus(status);
				contact.setStatusMessage(statusMessage);
				lstContacts.add(contact);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		NotifyService.notifySuggestFriends(lstContacts);
	}
}
