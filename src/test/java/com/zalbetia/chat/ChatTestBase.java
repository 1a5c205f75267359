package com.zalbetia.chat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

/**
 * One-to-one chat jobs: me (An) signed in to the app, and my friend Binh speaking the protocol as a
 * second client. The app's caches and pending resend timers live across tests, so they are emptied.
 */
public abstract class ChatTestBase extends AppTestBase {

	protected int me, binh;
	protected TestClient b;

	@Before
	public void accounts() throws Exception {
		me = server.addUser("84900000501", "secret", "An");
		binh = server.addUser("84900000502", "secret", "Binh");
		server.makeFriends(me, binh);
		b = client("84900000502");
	}

	/** Signs me in and waits for my friends list. */
	protected void signIn() {
		login("84900000501", Utils.md5("secret"));
		waitFor(new Condition() {
			public boolean holds() {
				return UserManager.getInstance().getContactByUserId(binh, false) != null;
			}
		});
	}

	/** The user comes back to a screen that another one covered. */
	protected void backTo(Activity screen) {
		for (ActivityController<?> c : screens) {
			if (c.get() == screen) {
				c.pause().resume();
			}
		}
	}

	/** Opens the chat with a user as the chats list does. */
	protected ChatActivity openChat(int userId, String fullname) {
		Intent intent = new Intent(Common.context, ChatActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("fullname", fullname);
		return open(intent);
	}

	/** Starts the chat screen with the intent its caller built, and waits for its history. */
	protected ChatActivity open(Intent intent) {
		final ChatActivity chat = start(ChatActivity.class, intent);
		waitFor(new Condition() {
			public boolean holds() {
				return list(chat).getAdapter() != null;
			}
		});
		return chat;
	}

	/** A text message from a second client, as its app sends it: message id, recipient, UTF-8 text. */
	protected static void sendText(TestClient from, int msgId, int to, String text) throws Exception {
		byte[] bytes = text.getBytes("UTF-8");
		Packet packet = new Packet(ServiceType.MESSAGE);
		packet.setData(ByteBuffer.allocate(8 + bytes.length).putInt(msgId).putInt(to).put(bytes).array());
		from.send(packet);
	}

	/** What the second client gets of this service, while the app's main looper keeps running. */
	protected static Packet receive(final TestClient client, final ServiceType type) {
		final Packet[] got = new Packet[1];
		final Thread waiting = new Thread() {
			public void run() {
				try {
					got[0] = client.await(type);
				} catch (InterruptedException e) {
					// nothing came
				}
			}
		};
		waiting.start();
		waitFor(new Condition() {
			public boolean holds() {
				return !waiting.isAlive();
			}
		});
		return got[0];
	}

	/** What the HTTP server serves at this address. */
	protected static byte[] download(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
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
