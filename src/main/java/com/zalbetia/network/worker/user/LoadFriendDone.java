/*
 * Calls NotifyService.notifyLoadFriend first. It then deletes each friend row in Common.messageDb
 * whose user has no Contact in UserManager's cache, so the stored list follows what earlier friend
 * packets loaded.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import java.util.List;

public class LoadFriendDone extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		NotifyService.notifyLoadFriend();
		
		// Only friends of Common.userId are checked, and nothing is removed from the cache.
		List<Contact> contacts = Common.messageDb.getAllFriends(Common.userId);
		if (contacts != null && contacts.size() > 0) {
			for (int i = 0; i < contacts.size(); i++) {
				int userId = contacts.get(i).getUserId();
				if (UserManager.getInstance().getContactByUserId(userId, false) == null) {
					Common.messageDb.deleteContactByUserId(userId);
				}
			}
		}
		
		
		
	}
}
