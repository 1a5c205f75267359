/*
 * Decodes the packet's JSON and forwards integer field "r" to NotifyService.notifyCheckPassword; a
 * JSONException is printed and nothing is forwarded.
 */
package com.zalbetia.network.worker;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class CheckPassword extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			NotifyService.notifyCheckPassword(r);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
