package com.zalbetia.session;

import com.zalbetia.AppTestBase;
import com.zalbetia.network.packet.ServiceType;

/**
 * Session and notification jobs: what the server received.
 */
public abstract class SessionTestBase extends AppTestBase {

	/** How many packets of this service the server received from this user. */
	protected int count(int service, int userId) {
		int n = 0;
		for (String line : server.received()) {
			if (line.startsWith(service + " " + userId + " ")) {
				n++;
			}
		}
		return n;
	}

	/** How many times the server was asked to sign this phone number in. */
	protected int logins(String phone) {
		int n = 0;
		for (String line : server.received()) {
			if (line.startsWith(ServiceType.LOGIN.getValue() + " ") && line.contains("\"" + phone + "\"")) {
				n++;
			}
		}
		return n;
	}
}
