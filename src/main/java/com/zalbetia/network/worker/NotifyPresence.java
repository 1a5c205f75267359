/*
 * Applies a server presence packet for one user to the cached contact and user and to the local
 * databases, then notifies listeners through NotifyService. A packet without a sex field only
 * updates the status of a cached contact. A full packet also copies the profile into that contact
 * and into a User, which is created and inserted when neither UserManager nor userDb holds it.
 */
package com.zalbetia.network.worker;

import com.evriza.R;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.User;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.message.HaveMessage;
import com.zalbetia.service.Notification;
import com.zalbetia.service.NotifyService;

import java.util.Date;

public class NotifyPresence extends ProcessorBase{

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int userId = packet.getFieldInt("userId");
			int status = packet.optFieldInt("status", 0);
			int sex;
			try {
				// getFieldInt throws when the field is absent, and that is what selects the
				// status-only branch below.
				sex = packet.getFieldInt("sex");
			} catch (Exception e) {
				// presence-only packet: just update the status of a known contact
				Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
				if(contact != null){
					long currentTime = System.currentTimeMillis();
					// A status of 0, which is also the default when the field is missing, stamps
					// the contact's last visit time with the current time.
					if(status == 0){
						contact.setLastVisitDate(currentTime);
					}
					contact.setStatus(status);
					NotifyService.notifyPresence(userId, status);
				}
				return;
			}
			
			String avatarSmall = packet.optFieldString("avatarSmall", "");
			String avatar = "";
			if(avatarSmall != null && avatarSmall.length() > 0){
				// For example, an avatarSmall of "a/b" gives "a/b.150.jpg", while an empty one
				// leaves both avatar fields empty.
				avatar = avatarSmall + ".150.jpg";
			}
			String fullname = packet.optFieldString("fullname", "");
			String fullnameAscii = packet.optFieldString("fullnameAscii", "");
			int modified = packet.getFieldInt("modified");
			String statusMessage = packet.optFieldString("statusMessage", "");
			
			boolean refreshGroupList = false;
			Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
			if (contact != null) {
				String oldName = contact.getAliasName();
				// refreshGroupList becomes true only when the contact has no alias and its cached
				// full name differs from the incoming one, since an alias hides the full name.
				if(oldName == null || oldName.length() == 0){
					oldName = contact.getFullName();
					if(fullname != null && oldName != null && !fullname.equals(oldName)){
						refreshGroupList = true;
					}
				}
				contact.setStatus(status);
				contact.setAvatar(avatar);
				contact.setAvatarSmall(avatarSmall);
				contact.setFullName(fullname);
				contact.setFullnameAscii(fullnameAscii);
				// This comparison has to run before setStatusMessage below. A new, non-empty
				// message raises a notification and a chat entry, but clearing the message does
				// not.
				if(!statusMessage.equals(contact.getStatusMessage()) && statusMessage.length() > 0){
					Notification.showNotificationStatusMessage(Common.context, contact, Common.context.getString(R.string.status) + " \"" + statusMessage + "\"");
					HaveMessage.haveMsg(Common.context.getString(R.string.status) + " \"" + statusMessage + "\"", ++Common.messageId,
							contact.getUserId(), new Date(), 13);
				}
				contact.setModified(modified);
				contact.setSex(sex);
				contact.setStatusMessage(statusMessage);
				boolean exist = false;
				Contact contactDB = Common.messageDb.getContactByUserId(userId);
				if (contactDB != null) {
					exist = true;
				}
				if (exist) {
					int modifiedDb = contactDB.getModified();
					// The database row is rewritten only when it exists and its modified value
					// differs from the packet's, so a contact missing from messageDb is not
					// inserted here.
					if (modifiedDb != modified) {
						Common.messageDb.updateContact(contact);
					}
				}
			}
			
			// A user in the UserManager cache is in userDb too, so only one found in neither is
			// inserted.
			boolean isUserExit= true;
			User user = UserManager.getInstance().getUserByUserId(userId);
			if(user == null){
				user = Common.userDb.getUserByUserId(userId);
				if (user == null) {
					isUserExit = false;
					user = new User();
				}
			}
			user.setAvatarSmall(avatarSmall);
			user.setFullname(fullname);
			user.setFullnameAscii(fullnameAscii);
			user.setStatus(status);
			user.setUserId(userId);
			user.setSex(sex);
			UserManager.getInstance().addUser(user);
			if (!isUserExit) {
				Common.userDb.insertUser(user);
			}else {
				Common.userDb.updateUser(user);
			}
			NotifyService.notifyUpdateInfo(userId, refreshGroupList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
