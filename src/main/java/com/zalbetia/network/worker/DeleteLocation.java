/*
 * Reads result code "r" from the packet's JSON. When it is 1, the boolean preference
 * vn.obberex.is_allow_nearby is set to false; then r, whatever its value, goes to
 * NotifyService.notifyClearLocation.
 */
package com.zalbetia.network.worker;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbetia.common.Common;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class DeleteLocation extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			if (r == 1) {
				SharedPreferences preferences = Common.context.getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("vn.obberex.is_allow_nearby", false);
				// commit writes synchronously, so the flag is stored before the notification goes
				// out.
				editor.commit();
			}
			NotifyService.notifyClearLocation(r);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
