/*
 * Handles a response to a friend request from userId and always notifies first. With no cached
 * contact, it parks the packet in WaitForUserInfoPacket. For an accepted request, it marks the
 * contact as rel 2 and saves or updates it in Common.messageDb.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

public class MakeFriendResponse extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			int userId = packet.getFieldInt("userId");
			int type = packet.getFieldInt("type");
			// Notifies for every r and type. Only an accepted request (r 1, type 1) stores the
			// contact as a friend (rel 2).
			NotifyService.notifyMakeFriendResponse(r, userId, type);
			
			Contact contact = UserManager.getInstance().getContactByUserId(userId,
					false);
			if (contact == null) {
				// The packet is parked for every r and type when the contact is unknown, including
				// ones that store nothing.
				WaitForUserInfoPacket.put(userId, packet);
			} else if (r == 1 && type == 1) {
				Contact contactDb = Common.messageDb.getContactByUserId(userId);
				contact.setRel(2);
				if (contactDb == null) {
					Common.messageDb.saveContact(contact);
				} else {
					Common.messageDb.updateContact(contact);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
