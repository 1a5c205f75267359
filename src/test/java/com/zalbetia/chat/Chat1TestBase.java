package com.zalbetia.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.widget.ListView;

import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.business.GetUserInfoManager;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.connect.PacketSenderThread;

/**
 * One-to-one chat jobs: me (An) signed in to the app, and my friend Binh speaking the protocol as a
 * second client. The app's caches and pending resend timers live across tests, so they are emptied.
 */
public abstract class Chat1TestBase extends AppTestBase {

	protected int me, binh;
	protected TestClient b;
	private final List<TestClient> clients = new ArrayList<TestClient>();

	@Before
	public void accounts() throws Exception {
		clearCaches();
		me = server.addUser("84900000501", "secret", "An");
		binh = server.addUser("84900000502", "secret", "Binh");
		server.makeFriends(me, binh);
		login("84900000501", Utils.md5("secret"));
		b = client("84900000502");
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
		synchronized (PacketSenderThread.timerTasks) {
			for (TimerTask task : PacketSenderThread.timerTasks.values()) {
				task.cancel();
			}
			PacketSenderThread.timerTasks.clear();
		}
		UserManager.getInstance().clearAll();
		GetUserInfoManager.getInstance().clearAll();
		WaitForUserInfoPacket.getQueues().clear();
	}

	/** Opens the chat with a user as the chats list does. */
	protected ChatActivity openChat(int userId, String fullname) {
		Intent intent = new Intent(Common.context, ChatActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("fullname", fullname);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		waitFor(new Condition() {
			public boolean holds() {
				return list(chat).getAdapter() != null;
			}
		});
		return chat;
	}

	protected static ListView list(ChatActivity chat) {
		return (ListView) chat.findViewById(com.evriza.R.id.lv_message);
	}

	/** The messages the chat shows, date headers left out. */
	protected static List<IMMessage> shown(ChatActivity chat) {
		List<IMMessage> out = new ArrayList<IMMessage>();
		ListView lv = list(chat);
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			IMMessage m = (IMMessage) lv.getAdapter().getItem(i);
			if (m.getType() != 0) {
				out.add(m);
			}
		}
		return out;
	}
}
