package com.zalbetia.settings;

import com.zalbetia.network.packet.ServiceType;

import stubserver.StubServer;

/** What the stand-in server received, for the job tests. */
public class Received {

	/** The JSON of the last packet of this service the server received, or null. */
	public static String last(StubServer server, ServiceType type) {
		String found = null;
		for (String line : server.received()) {
			if (line.startsWith(type.getValue() + " ")) {
				found = line.substring(line.indexOf(' ', line.indexOf(' ') + 1) + 1);
			}
		}
		return found;
	}

	public static boolean has(StubServer server, ServiceType type) {
		return last(server, type) != null;
	}
}
