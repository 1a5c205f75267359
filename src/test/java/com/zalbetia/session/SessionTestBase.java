package com.zalbetia.session;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;

import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.business.GetUserInfoManager;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.connect.SlaveIoHandler;

/**
 * Session and notification jobs. The app's caches and resend timers live across tests in one JVM,
 * so they are emptied around each test; second clients are closed after it.
 */
public abstract class SessionTestBase extends AppTestBase {

	private final List<TestClient> clients = new ArrayList<TestClient>();

	@Before
	public void clearBefore() {
		clearCaches();
	}

	@After
	public void closeClients() {
		// the base closes the link next: no reconnect may outlive this test
		if (ConnectionManager.slaveClient != null) {
			((SlaveIoHandler) ConnectionManager.slaveClient.getHandler()).setNeedReconnect(false);
		}
		for (TestClient t : clients) {
			t.close();
		}
		clearCaches();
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

	private static void clearCaches() {
		synchronized (PacketSenderThread.timerTasks) {
			for (TimerTask task : PacketSenderThread.timerTasks.values()) {
				task.cancel();
			}
			PacketSenderThread.timerTasks.clear();
		}
		UserManager.getInstance().clearAll();
		GetUserInfoManager.getInstance().clearAll();
		WaitForUserInfoPacket.getQueues().clear();
		WaitForUserInfoPacket.getGroupQueues().clear();
	}
}
