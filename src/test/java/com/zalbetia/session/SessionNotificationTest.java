/*
 * Checks the notifications the app posts for session events and where tapping them leads. Tests
 * sign in on the stub server, make other users send through TestClient, and poll the shadow
 * NotificationManager by notification id. Chat notifications use the sender's user id, while both
 * friend alerts are read under id -1, so the later alert takes the earlier one's place. The push
 * test bypasses the server, broadcasting GCM intents straight to the app and running the started
 * service by hand.
 */
package com.zalbetia.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.GCMIntentService;
import com.zalbetia.TestClient;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

/** System notifications for messages, pushes and friend requests, and the counters. */
public class SessionNotificationTest extends SessionTestBase {

	/**
	 * Used with count and Common.userId to wait until the server has the request this account sent
	 * to Cuong.
	 */
	private static final int MAKE_FRIEND = 61;

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void noCounts() {
		Common.numFriendRequest = 0;
		Common.numFriendSuggest = 0;
		Common.newFriend = 0;
		Common.isChatting = false;
	}

	/** A new message raises a notification titled with the sender; tapping it opens that chat. */
	@Test
	public void newMessageNotificationOpensThatChat() throws Exception {
		int me = server.addUser("84900000201", "secret", "An");
		final int binh = server.addUser("84900000202", "secret", "Binh");
		server.makeFriends(me, binh);
		login("84900000201", Utils.md5("secret"));
		// The notification for this message is looked up by Binh's user id, the sender.
		client("84900000202").send(SessionTest.message(7, me, "see you at noon"));

		Notification n = awaitNotification(binh);
		assertEquals("Binh", shadowOf(n).getContentTitle());
		assertEquals("see you at noon", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(binh, open.getIntExtra("userId", 0));

		// Opening ChatActivity from the saved intent, as a tap would, must show the message among
		// the list's items.
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				ListView list = (ListView) chat.findViewById(R.id.lv_message);
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					if ("see you at noon".equals(((IMMessage) list.getAdapter().getItem(i)).getText())) {
						return true;
					}
				}
				return false;
			}
		}));
	}

	/** A friend's new status message, noticed while in another chat, opens the friend's own chat. */
	@Test
	public void statusMessageNotificationOpensTheFriendsChat() throws Exception {
		int me = server.addUser("84900000203", "secret", "An");
		int binh = server.addUser("84900000204", "secret", "Binh");
		int cuong = server.addUser("84900000205", "secret", "Cuong");
		server.makeFriends(me, binh);
		server.makeFriends(me, cuong);
		login("84900000203", Utils.md5("secret"));
		Intent withCuong = Utils.getChatIntent(app, cuong).putExtra("fullname", "Cuong");
		// With a chat with Cuong open, the status notice comes while another chat is in front, yet
		// it must still lead to Binh's chat.
		Robolectric.buildActivity(ChatActivity.class, withCuong).setup();

		client("84900000204").send(ServiceType.UPDATE_USER_INFO, "statusMessage", "On holiday");
		Notification n = awaitNotification(binh);
		assertTrue(shadowOf(n).getContentText().toString().contains("On holiday"));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(binh, open.getIntExtra("userId", 0));
	}

	/** Pushes for the signed-in account, delivered while offline, show a notification for each sender that opens its chat. */
	@Test
	public void pushWhileOfflineNotifiesAndOpensTheChat() throws Exception {
		// The stored user id decides which pushes belong to this account: one addressed to 32
		// posts nothing, those addressed to 31 are shown.
		prefs().edit().putInt("com.evriza.userid", 31).commit();
		deliverPush("32", "9", "Hoa", "hello");
		// Push notifications are posted under the pushFromId sender id, 9 and 10 here.
		assertNull(shadowOf(nm).getNotification(9));

		deliverPush("31", "9", "Hoa", "hello");
		deliverPush("31", "10", "Lan", "hi");
		Notification n = shadowOf(nm).getNotification(9);
		assertEquals("Hoa", shadowOf(n).getContentTitle());
		assertEquals("hello", shadowOf(n).getContentText());
		// tapping each sender's notification opens that sender's chat
		for (int sender = 9; sender <= 10; sender++) {
			// send fires the PendingIntent, and the started activity is then taken from the
			// application's shadow.
			shadowOf(nm).getNotification(sender).contentIntent.send();
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(sender, open.getIntExtra("userId", 0));
		}
	}

	/** A friend request and an accepted request each raise an alert that opens the chat, and the badges count them. */
	@Test
	public void friendRequestAndAcceptedAlerts() throws Exception {
		int me = server.addUser("84900000206", "secret", "An");
		final int binh = server.addUser("84900000207", "secret", "Binh");
		final int cuong = server.addUser("84900000208", "secret", "Cuong");
		login("84900000206", Utils.md5("secret"));
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// Binh asks first and unprompted, so this arrives as a request; Cuong's packet below
		// follows my own request and so counts as an acceptance.
		client("84900000207").send(ServiceType.MAKE_FRIEND, "to", me, "toUsername", "", "content", "");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return opens(shadowOf(nm).getNotification(-1), binh);
			}
		}));
		assertEquals(app.getString(R.string.friend_request, "Binh"),
				shadowOf(shadowOf(nm).getNotification(-1)).getContentText());
		final TextView requests = (TextView) home.findViewById(R.id.tv_friend_request);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return "1".equals(requests.getText().toString());
			}
		}));

		// I ask Cuong, as a profile's add button does, and Cuong agrees
		Packet ask = new Packet(ServiceType.MAKE_FRIEND);
		ask.setField("to", cuong);
		ask.setField("toUsername", "");
		ask.setField("content", "");
		PacketSenderThread.getInstance().send(ask);
		TestClient c = client("84900000208");
		// Waiting until the server has my request makes Cuong's later MAKE_FRIEND an answer to it
		// rather than a new request.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return count(MAKE_FRIEND, Common.userId) == 1;
			}
		}));
		c.send(ServiceType.MAKE_FRIEND, "to", me, "toUsername", "", "content", "");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return opens(shadowOf(nm).getNotification(-1), cuong);
			}
		}));
		assertEquals(app.getString(R.string.friend_accepted, "Cuong"),
				shadowOf(shadowOf(nm).getNotification(-1)).getContentText());
		// The new-friends badge sits in the custom view of the action bar's second tab.
		final TextView newFriends = (TextView) home.getSupportActionBar().getTabAt(1)
				.getCustomView().findViewById(R.id.tv_badge);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return newFriends.getVisibility() == View.VISIBLE && "1".equals(newFriends.getText().toString());
			}
		}));
	}

	/**
	 * Polls until a notification with this id is posted and returns it; for chat notifications the
	 * id is the sender's user id.
	 */
	private Notification awaitNotification(final int id) {
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return shadowOf(nm).getNotification(id) != null;
			}
		}));
		return shadowOf(nm).getNotification(id);
	}

	/**
	 * Returns false on null so it can be polled before the alert exists; otherwise it checks the
	 * target class and the userId extra, read with 0 as its default.
	 */
	private static boolean opens(Notification n, int userId) {
		if (n == null) {
			return false;
		}
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		return ChatActivity.class.getName().equals(open.getComponent().getClassName())
				&& open.getIntExtra("userId", 0) == userId;
	}

	/** A GCM message as the push service hands it to the app's receiver, run through to the app's service. */
	private void deliverPush(String to, String from, String name, String text) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("pushToId", to);
		push.putExtra("pushFromId", from);
		push.putExtra("pushFrom", name);
		push.putExtra("pushMessage", text);
		push.putExtra("pushPacketType", String.valueOf(ServiceType.HAVE_MESSAGE.getValue()));
		app.sendBroadcast(push);
		// Idling the main looper runs the receiver, which starts the service; other services may
		// have started as well, so the queue is drained until GCMIntentService's intent comes up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		while (service != null && !GCMIntentService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(app).getNextStartedService();
		}
		// handleIntent runs the service's work at once, so its notification exists by the time
		// deliverPush returns.
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
	}
}
