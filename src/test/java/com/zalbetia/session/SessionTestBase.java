package com.zalbetia.session;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;

import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.common.Utils;

/**
 * Session and notification jobs: second clients are closed after each test.
 */
public abstract class SessionTestBase extends AppTestBase {

	private final List<TestClient> clients = new ArrayList<TestClient>();

	@After
	public void closeClients() {
		for (TestClient t : clients) {
			t.close();
		}
	}

	protected TestClient client(String phone) throws Exception {
		TestClient t = new TestClient(phone, Utils.md5("secret"));
		clients.add(t);
		return t;
	}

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
			if (line.startsWith("2 ") && line.contains("\"" + phone + "\"")) {
				n++;
			}
		}
		return n;
	}
}
