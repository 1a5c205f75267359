package com.zalbetia.group;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.business.GetUserInfoManager;
import com.zalbetia.business.GroupManager;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Group;

/**
 * Group jobs: me (An) and two friends (Binh, Chi) who speak the protocol as second clients. The app's
 * in-memory caches of users and groups live across tests, so they are emptied around each one.
 */
public abstract class GroupTestBase extends AppTestBase {

	protected int me, binh, chi;
	protected TestClient b, c;
	private final List<TestClient> clients = new ArrayList<TestClient>();

	@Before
	public void accounts() throws Exception {
		clearCaches();
		me = server.addUser("84900000401", "secret", "An");
		binh = server.addUser("84900000402", "secret", "Binh");
		chi = server.addUser("84900000403", "secret", "Chi");
		server.makeFriends(me, binh);
		server.makeFriends(me, chi);
		server.makeFriends(binh, chi);
		login("84900000401", Utils.md5("secret"));
		b = client("84900000402");
		c = client("84900000403");
	}

	@After
	public void closeClients() {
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

	private static void clearCaches() {
		UserManager.getInstance().clearAll();
		GroupManager.getInstance().clearAll();
		GetUserInfoManager.getInstance().clearAll();
		WaitForUserInfoPacket.getQueues().clear();
		WaitForUserInfoPacket.getGroupQueues().clear();
	}

	/** The local group row, once the condition on it holds; fails after the wait. */
	protected static Group group(final int groupId, final GroupCondition condition) {
		if (!waitFor(new Condition() {
			public boolean holds() {
				Group g = Common.userDb.getGroupByGroupId(groupId);
				return g != null && condition.holds(g);
			}
		})) {
			throw new AssertionError("group " + groupId + " never reached the state; row: "
					+ Common.userDb.getGroupByGroupId(groupId));
		}
		return Common.userDb.getGroupByGroupId(groupId);
	}

	protected interface GroupCondition {
		boolean holds(Group g);
	}
}
