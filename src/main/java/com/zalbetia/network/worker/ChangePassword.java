/*
 * Decodes the packet's JSON and forwards integer field "r" to NotifyService.notifyChangePassword;
 * a JSONException is printed and nothing is forwarded.
 */
package com.zalbetia.network.worker;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class ChangePassword extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			NotifyService.notifyChangePassword(r);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
