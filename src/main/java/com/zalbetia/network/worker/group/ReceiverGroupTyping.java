/*
 * Reads the group id and the typing user's id from a group-typing packet and passes both to
 * NotifyService; a malformed packet only prints its JSON error.
 */
package com.zalbetia.network.worker.group;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class ReceiverGroupTyping extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		
		try {
			int groupId = packet.getFieldInt("group");
			int userId = packet.getFieldInt("from");
			
			NotifyService.notifyReceiverGroupTyping(groupId, userId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
