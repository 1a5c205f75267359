/*
 * Copies ip and port from the packet into ConnectionManager's static fields. When field "now" is
 * nonzero, it also disconnects the current slave client at once.
 */
package com.zalbetia.network.worker;

import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.network.packet.Packet;

public class ChangeSalveServer extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		// All three fields are read before any assignment, so a read that throws leaves the stored
		// address unchanged.
		try {
			int now = packet.getFieldInt("now");
			String ip = packet.getFieldString("ip");
			int port = packet.getFieldInt("port");

			ConnectionManager.slaveOnChatServerIp = ip;
			ConnectionManager.slaveOnChatServerPort = port;
			if (now != 0) {
				ConnectionManager.slaveClient.disconnect();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
