/*
 * Reads the result code r, targetUser and blockType from a view-block packet and forwards them to
 * NotifyService; a missing field is printed and nothing is sent.
 */
package com.zalbetia.network.worker.user;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class ViewBlock extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			int targetUser = packet.getFieldInt("targetUser");
			int blockType = packet.getFieldInt("blockType");
			NotifyService.viewBlockUser(r, targetUser, blockType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
