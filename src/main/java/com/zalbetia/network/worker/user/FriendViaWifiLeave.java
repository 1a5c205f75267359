/*
 * Reads the userId of a user who left the nearby list and passes it to
 * NotifyService.notifyFriendViaWifiLeave. A missing field only prints the stack trace.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class FriendViaWifiLeave extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int userId = packet.getFieldInt("userId");
			NotifyService.notifyFriendViaWifiLeave(userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
