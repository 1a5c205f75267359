/*
 * Reads the target user of an unlock and notifies only for a positive id, so 0 or a negative id is
 * ignored. A missing field only prints the trace.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class UnlockUser extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int userId = packet.getFieldInt("targetUser");
			if (userId > 0) {
				NotifyService.notifyUnlockUser(userId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
