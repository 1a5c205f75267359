/*
 * Forwards the r result of a user info update to NotifyService.notifyUpdateUser. If r is missing,
 * the JSONException is printed and nothing is notified.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class UpdateUserInfo extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			NotifyService.notifyUpdateUser(r);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
