/*
 * Decodes a JSON packet and passes its "from" user id to NotifyService as a typing notice; nothing
 * is stored, and on a JSON read error the trace is just printed.
 */
package com.zalbetia.network.worker.message;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class ReceiverTyping extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();

		try {
			int userId = packet.getFieldInt("from");
			NotifyService.notifyReceiverTyping(userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
