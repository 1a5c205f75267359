/*
 * Merges the server's friend list into the in-memory contacts held by UserManager and then into
 * two local stores: Common.messageDb for contacts and Common.userDb for users. Each array entry is
 * parsed, applied to a cached or newly registered Contact, and then written through. An entry with
 * a missing required field is skipped while the rest continue.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.User;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendList extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		// Precondition: the packet carries a friends array.
		JSONArray jsonFriends = (JSONArray) packet.getField("friends");

		for (int i = 0; i < jsonFriends.length(); i++) {
			try {
				JSONObject f = jsonFriends.getJSONObject(i);

				int userId = f.getInt("userId");

				// optString yields an empty string for an absent key, so these name fields are
				// never null. trim removes surrounding spaces before the names are stored and
				// compared with the database.
				String aliasName = f.optString("aliasName").trim();
				String aliasNameAscii = f.optString("aliasNameAscii").trim();
				String fullname = f.optString("fullname").trim();
				String phoneNumber = f.optString("phoneNumber");
				String fullnameAscii = f.optString("fullnameAscii").trim();

				int sex = f.getInt("sex");

				String avatarSmall = f.optString("avatarSmall");
				// An empty avatarSmall leaves avatar empty; otherwise the large form gets the
				// suffix, e.g. pic becomes pic.150.jpg.
				String avatar = "";
				if (avatarSmall != null && avatarSmall.length() > 0) {
					avatar = avatarSmall + ".150.jpg";
				}

				int status = f.getInt("status");
				int relType = f.getInt("relType");

				int privacyComment = f.getInt("privacyComment");
				int privacyReceiveMessage = f.getInt("privacyReceiveMessage");
				int privacyPostProfile = f.getInt("privacyPostProfile");
				int privacyViewProfile = f.getInt("privacyViewProfile");
				int modified = f.getInt("modified");
				String statusMessage = f.optString("statusMessage");
				int type = f.getInt("type");
				// lastVisitDate is optional and defaults to 0. The getInt fields above throw when
				// absent and skip the whole entry.
				int lastVisitDate = f.optInt("lastVisitDate");
				
				// Reuses the cached Contact so other holders of it see the new values. An unknown
				// user gets a new Contact registered before its fields are filled.
				Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
				if (contact == null) {
					contact = new Contact(userId);
					UserManager.getInstance().addContact(contact);
					
				}
				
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
				contact.setUserType(type);
				// Seconds become milliseconds. The 1000L operand widens the product to long so it
				// cannot overflow int, e.g. 1700 becomes 1700000.
				contact.setLastVisitDate(lastVisitDate * 1000L);
				contact.setPhoneNumber(phoneNumber);
				
				// The signed-in user's own entry uses its full name as alias instead of the server
				// alias.
				if (userId != Common.userId) {
					contact.setAliasName(aliasName);
					contact.setAliasNameAscii(aliasNameAscii);
					
				} else {
					contact.setAliasName(fullname);
					contact.setAliasNameAscii(fullnameAscii);
				}
				contact.setIsNewFriend(0);

				// isModified is set only when an existing row's modified value or alias differs. A
				// first save leaves it false, so an existing user row is then left alone.
				boolean isModified = false;
				Contact contactDB = Common.messageDb.getContactByUserId(userId);
				if (contactDB == null) {
					Common.messageDb.saveContact(contact);
				} else {
					int modifiedDb = contactDB.getModified();
					String aliasNameDb = contactDB.getAliasName();
					if (modifiedDb != modified || (aliasName != null && !aliasName.equals(aliasNameDb))) {
						isModified = true;
						Common.messageDb.updateContact(contact);
					}
				}
				
				// The user row is inserted when missing and rewritten only when the contact row
				// changed; e.g. an unchanged modified value and alias mean no user write.
				User user = new User(userId, fullname, fullnameAscii, avatarSmall, status, lastVisitDate, sex);
				User userDB = Common.userDb.getUserByUserId(userId);
				if (userDB == null) {
					Common.userDb.insertUser(user);
				} else if (isModified) {
					Common.userDb.updateUser(user);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
