/*
 * Reads eight boolean settings from the packet's JSON and passes them to
 * NotifyService.notifyPushSetting in this order. If any read throws JSONException, it is printed
 * and no notification is sent.
 */
package com.zalbetia.network.worker;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class GetPushSetting extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			NotifyService.notifyPushSetting(
					packet.getBoolean("pushNotiWall"),
					packet.getBoolean("pushNotiComment"),
					packet.getBoolean("pushNotiLike"),
					packet.getBoolean("pushNotiCommentWall"),
					packet.getBoolean("pushNotiFriendRequest"),
					packet.getBoolean("pushNotiFriendAccepted"),
					packet.getBoolean("pushNotiFriendRejected"),
					packet.getBoolean("pushNotiCommentAfterMe"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
