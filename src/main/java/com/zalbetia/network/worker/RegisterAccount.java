/*
 * Forwards the integer result field r of an account registration response to
 * NotifyService.notifyRegister. A JSON error while reading r is only logged, and listeners are not
 * notified.
 */
package com.zalbetia.network.worker;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class RegisterAccount extends ProcessorBase{

	@Override
	public void process(final Packet pack) {
		pack.decodeJson();
		try {
			int result = pack.getFieldInt("r");
			NotifyService.notifyRegister(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
