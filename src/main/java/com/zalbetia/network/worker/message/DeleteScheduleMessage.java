/*
 * Decodes a JSON packet and passes its "r" and "msgId" integers to NotifyService as a
 * deleted-schedule notice; on a JSON read error the trace is printed and nothing is notified.
 */
package com.zalbetia.network.worker.message;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class DeleteScheduleMessage extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			int msgId = packet.getFieldInt("msgId");
			NotifyService.notifyDeleteScheduleMessage(r, msgId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
