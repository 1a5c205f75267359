package com.zalbetia.group;

import com.zalbetia.network.packet.ServiceType;

import stubserver.StubServer;

/** What the stand-in server received, for the group tests. */
class Received {

	/** Whether the server received any packet of this service. */
	static boolean any(StubServer server, ServiceType type) {
		for (String line : server.received()) {
			if (line.startsWith(type.getValue() + " ")) {
				return true;
			}
		}
		return false;
	}
}
