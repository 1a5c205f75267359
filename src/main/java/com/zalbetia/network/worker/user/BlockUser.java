/*
 * Reads r, type and targetUser from the packet and passes them to NotifyService.notifyBlockUser in
 * the order r, user id, type. If any field is missing, nothing is notified.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class BlockUser extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			int type = packet.getFieldInt("type");
			int userId = packet.getFieldInt("targetUser");
			NotifyService.notifyBlockUser(r, userId, type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
