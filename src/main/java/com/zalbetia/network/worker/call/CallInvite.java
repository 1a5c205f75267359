/*
 * Answers an incoming call invite. If a call is already active (CallUtils.isInCall or
 * Common.isCalling), it replies with status 600. Otherwise it looks up the caller in memory, then
 * in the message database. If the caller is found, it replies 180 and raises the incoming-call
 * notification; if not, it parks the packet in WaitForUserInfoPacket under the caller's id and
 * sends no reply.
 */
package com.zalbetia.network.worker.call;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

import vn.obberex.voip.CallUtils;

public class CallInvite extends ProcessorBase {

	public static final Object waitingObj = new Object();

	/*
	 * Incoming packet CALL_INVITE {"from": 1000313, "to": 1000011, "callId":
	 * 1385453527859, "codec": "[{\"codecName\": \"OPUS\", \"codecClockRate\":
	 * 24000, \"codecPayloadType\": 1, \"codecBitRate\": 24000}]",
	 * "relayServer": "203.0.113.2", "relayServerPort": 5000, "callSign":
	 * "NHNKBYADQQQ==" }
	 */



	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int userIdFrom = packet.getFieldInt("from");
			int callId = packet.getFieldInt("callId");
			// The codec is stored globally before the busy check, so even a rejected invite
			// overwrites CallUtils.selectedCodec.
			CallUtils.selectedCodec = packet.getFieldString("codec");
			String relayServerIp = packet.getFieldString("relayServer");
			int relayServerPort = packet.getFieldInt("relayServerPort");
			String callSign = packet.optFieldString("callSign", "");
			if (CallUtils.isInCall || Common.isCalling) {
				Packet outPacket = new Packet(ServiceType.CALL_STATUS_CHANGE);
				outPacket.setField("to", userIdFrom);
				outPacket.setField("callId", callId);
				outPacket.setField("status", 600);
				PacketSenderThread.getInstance().send(outPacket);
			} else {
				// The database is consulted only when the in-memory lookup misses.
				Contact contactOtherUser = UserManager.getInstance().getContactByUserId(userIdFrom, false);
				if (contactOtherUser == null) {
					contactOtherUser = Common.messageDb.getContactByUserId(userIdFrom);
				}
				if (contactOtherUser != null) {
					Packet outPacket = new Packet(ServiceType.CALL_STATUS_CHANGE);
					outPacket.setField("to", userIdFrom);
					outPacket.setField("callId", callId);
					outPacket.setField("status", 180);
					PacketSenderThread.getInstance().send(outPacket);
					NotifyService.notifyIncomeCall(userIdFrom, callId, relayServerIp, relayServerPort, callSign);
					try {
						// Blocks the calling thread for two seconds before process returns; an
						// interrupt is logged and ends the wait early.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// The whole packet is kept so that its fields can be read again later.
					WaitForUserInfoPacket.put(userIdFrom, packet);
				}
			}
		} catch (JSONException e) {
			// Only JSONException is caught here; any other runtime exception propagates to the
			// caller.
			e.printStackTrace();
		}
	}
}
