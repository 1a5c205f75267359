/*
 * Builds a standalone Contact for a user announced over Wi-Fi and passes it to NotifyService,
 * skipping announcements whose userId equals Common.userId. Unlike the other handlers, it neither
 * looks up nor registers the contact with UserManager.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.common.Common;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

public class WifiFriendJoin extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			String fullname = packet.getFieldString("fullname");
			int userId = packet.getFieldInt("userId");
			String smallAvara = packet.getFieldString("avatarSmall");
			String largeAvatar = "";
			if (smallAvara != null && smallAvara.length() > 0) {
				largeAvatar = smallAvara + ".150.jpg";
			}
			int sex = packet.getFieldInt("sex");
			// statusMessage is optional and defaults to an empty string; any other missing field
			// aborts without notifying.
			String statusMessage = packet.optFieldString("statusMessage", "");
			if (userId != Common.userId) {
				Contact contact = new Contact(userId);
				contact.setAvatarSmall(smallAvara);
				contact.setAvatar(largeAvatar);
				contact.setFullName(fullname);
				contact.setSex(sex);
				contact.setUserId(userId);
				contact.setStatusMessage(statusMessage);
				NotifyService.notifyFriendViaWifiJoin(contact);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
