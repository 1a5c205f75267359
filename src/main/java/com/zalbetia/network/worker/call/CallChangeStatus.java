/*
 * Handles an incoming call-status packet for the active call. It always passes the sender, status
 * and callSign to NotifyService. For non-negative statuses it then applies a status-specific step
 * to the shared CallUtils.callInfo and records the new status there. Branches compare against the
 * status stored by the previous packet, so packets must be processed in arrival order.
 */
package com.zalbetia.network.worker.call;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.NotifyService;

import vn.obberex.voip.CallUtils;

public class CallChangeStatus extends ProcessorBase {

	/*
	 * receive	{ "from" : 900022, "to" : 1000611, "status" : 100, "callSign" : "NHNKBYADQQQ==" }
	 */
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int userIdFrom = packet.getFieldInt("from");
			int status = packet.getFieldInt("status");
			String callSign = packet.optFieldString("callSign", "");
			NotifyService.changeCallStatus(userIdFrom, status, callSign);
			// Negative statuses still reach the notification but leave callInfo untouched.
			if (status >= 0) {
				// This branch runs once per call: after this packet stores 100, a repeated 100
				// fails the < 100 test, so the relay details are not overwritten.
				if (CallUtils.callInfo != null && status == 100 && CallUtils.callInfo.getCurrentStatus() < 100) {
					int rbt = 0;
					try {
						// rbt is optional; a missing or non-int field leaves it at 0.
						rbt = packet.getFieldInt("rbt");
					} catch (Exception e) {}
					packet.getFieldString("codec");
					NotifyService.notifyRingtone(userIdFrom, rbt);
					String relayServerIp = packet.getFieldString("relayServer");
					int relayServerPort = packet.getFieldInt("relayServerPort");
					CallUtils.callInfo.setRelayIp(relayServerIp);
					CallUtils.callInfo.setRelayPort(relayServerPort);
				} else if (CallUtils.callInfo != null && status == 200) {
					CallUtils.callInfo.setCallStartTime(System.currentTimeMillis());
				} else if (status == 700) {
					// huy cuoc goi
					if (CallUtils.callInfo != null && CallUtils.callInfo.getCurrentStatus() <= 200
							&& CallUtils.callInfo.getCurrentStatus() >= 100) {
						CallUtils.stopVoiceCall();
					}
				} else if (status == 600 || status == 603 || status == 480) {
					// khong tra loi
					// tu choi
					// offline
					if (CallUtils.callInfo != null && CallUtils.callInfo.getCurrentStatus() > 0) {
						CallUtils.stopVoiceCall();
					}
				}

				// The status is recorded after the branches so that each branch compares against
				// the previous value.
				if (CallUtils.callInfo != null) {
					CallUtils.callInfo.setCurrentStatus(status);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
