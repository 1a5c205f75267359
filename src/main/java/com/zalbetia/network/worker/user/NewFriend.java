/*
 * Records newly added friends from the packet. Each entry is applied to the cached or newly
 * registered Contact in UserManager with isNewFriend set to 1, then inserted into Common.messageDb
 * if no row exists. Afterwards a preference flag is set, Common.newFriend takes the entry count,
 * and NotifyService.notifyNewFriend reports it.
 */
package com.zalbetia.network.worker.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFriend extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		JSONArray jsonFriends = (JSONArray) packet.getField("friends");

		for (int i = 0; i < jsonFriends.length(); i++) {
			try {
				JSONObject f = jsonFriends.getJSONObject(i);

				int sex = f.getInt("sex");

				String avatarSmall = f.optString("avatarSmall");
				String avatar = "";
				if (avatarSmall != null && avatarSmall.length() > 0) {
					avatar = avatarSmall + ".150.jpg";
				}

				// Unlike FriendList, names are stored untrimmed, and the server alias is used even
				// for the signed-in user.
				String aliasName = f.optString("aliasName");
				String aliasNameAscii = f.optString("aliasNameAscii");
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
				String statusMessage = f.optString("statusMessage");
				int type = f.getInt("type");
				// A missing required int field throws and skips this entry; lastVisitDate alone
				// defaults to 0.
				int lastVisitDate = f.optInt("lastVisitDate");

				Contact contact = UserManager.getInstance().getContactByUserId(userId,
						false);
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
				// Seconds to milliseconds, widened to long first, e.g. 120 becomes 120000.
				contact.setLastVisitDate(lastVisitDate * 1000L);
				contact.setAliasName(aliasName);
				contact.setAliasNameAscii(aliasNameAscii);
				contact.setIsNewFriend(1);

				boolean exist = false;
				// only insert into message db
				Contact contactDB = Common.messageDb.getContactByUserId(userId);
				// An existing row is never updated here, so a known friend keeps its stored fields
				// and isNewFriend value in the database. No userDb write happens either.
				if (contactDB != null) {
					exist = true;
				}
				if (!exist){
					Common.messageDb.saveContact(contact);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// commit writes synchronously.
		SharedPreferences preferences = Common.context.getSharedPreferences("com.evriza.preference",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("com.evriza.is_new_friend", true);
		editor.commit();
		// The count is the array length, so skipped entries still count, e.g. 3 entries with one
		// malformed gives 3.
		Common.newFriend = jsonFriends.length();
		NotifyService.notifyNewFriend(Common.newFriend);
	}
}
