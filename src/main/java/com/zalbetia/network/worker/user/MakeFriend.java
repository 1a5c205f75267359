/*
 * Handles the result of a friend request sent to user to. Results 1 and 2 are reported as done and
 * stored as the contact's rel value. Any other result is reported as a failure and nothing is
 * stored.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class MakeFriend extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			int userId = packet.getFieldInt("to");
			
			if (r == 1 || r == 2) {
				NotifyService.notifyMakeFriendDone(r, userId);
				
				Contact contact = UserManager.getInstance().getContactByUserId(userId,
						false);
				if (contact == null) {
					// Without a cached contact, the packet is parked in WaitForUserInfoPacket
					// under that userId instead of being written.
					WaitForUserInfoPacket.put(userId, packet);
				} else {
					Contact contactDb = Common.messageDb.getContactByUserId(userId);
					contact.setRel(r);
					if (contactDb == null) {
						Common.messageDb.saveContact(contact);
					} else {
						Common.messageDb.updateContact(contact);
					}
				}
				
			} else {
				NotifyService.notifyMakeFriendFail(r, userId);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
