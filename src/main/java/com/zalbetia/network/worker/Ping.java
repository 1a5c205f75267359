/*
 * Answers every incoming ping by queuing a new PING packet on the sender thread, without reading
 * the received packet.
 */
package com.zalbetia.network.worker;

import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class Ping  extends ProcessorBase{

	@Override
	public void process(Packet packet) {
		Packet pack2 = new Packet(ServiceType.PING);
		PacketSenderThread.getInstance().send(pack2);
	}

}
