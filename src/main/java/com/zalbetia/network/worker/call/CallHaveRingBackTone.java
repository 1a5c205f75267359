/*
 * Starts ringback audio from the packet's RTP address and port, but only when its callId matches
 * the active call and that call's stored status is still below 200; a missing field throws and is
 * logged.
 */
package com.zalbetia.network.worker.call;

import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;

import vn.obberex.voip.CallUtils;

public class CallHaveRingBackTone extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {			
			String rtpIp = packet.getFieldString("rtpIp");
			int callId = packet.getFieldInt("callId");
			int rtpPort = packet.getFieldInt("rtpPort");
			// neu dang trong cuoc goi co call id do
			if (CallUtils.callInfo != null && CallUtils.callInfo.getCallId() == callId && CallUtils.callInfo.getCurrentStatus() < 200) {
				// play am thanh ve
				CallUtils.hasRingbackTone1(rtpIp, rtpPort);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
