/*
 * Reads the result of an unfriend action and notifies with r, type and the target id. Only r 1
 * with type 2 also drops the contact from UserManager's cache.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.business.UserManager;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class Unfriend extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			int type = packet.getFieldInt("type");
			int userId = packet.getFieldInt("targetUserId");
			if (r == 1 && type == 2) {
				UserManager.getInstance().removeContactByUserId(userId);
			}
			NotifyService.notifyUnFriend(r, type, userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
