/*
 * Drives the real app against a stub chat server and checks the session's background work:
 * automatic sign-in from saved preferences, reconnecting after a dropped or silent link, following
 * a server move, being signed out by a second login, push registration, fetching unknown user and
 * group info, presence updates and the address-book observer. Tests add users to the server, get
 * the app signed in, trigger an event, then use waitFor with an anonymous Condition that reads
 * shared static state in ConnectionManager and Common, or the server's log of received packets.
 * Packets are counted through count, logins and received, which match the leading service and user
 * id fields of each logged line.
 */
package com.zalbetia.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.GCMIntentService;
import com.zalbetia.TestClient;
import com.zalbetia.activity.StartEnterPhoneNumberActivity;
import com.zalbetia.activity.more.ChooseMultiContactDeviceActivity;
import com.zalbetia.adapter.ContactAdapter;
import com.zalbetia.adapter.ContactDeviceAdapter;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.Group;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.receiver.MyContentObserver;
import com.google.android.gcm.GCMRegistrar;
import com.zalbetia.network.connect.CheckTimeOutThread;
import com.zalbetia.network.connect.ConnectionManager;

/** The session the app keeps with the chat server, and what runs in the background. */
public class SessionTest extends SessionTestBase {

	/**
	 * Service numbers as they appear in the first field of each line the server logs; count and
	 * received match them together with the sender's user id.
	 */
	private static final int PING = 1, USER_INFO = 24, REGISTER_PUSH = 38, CHAT_GROUP_INFO = 148;

	/**
	 * Runs once before any test here, and clearProperty runs once after all of them, so the
	 * two-second value under this ping key holds for every test in this class and for no other
	 * class.
	 */
	@BeforeClass
	public static void pingOften() {
		System.setProperty("stubserver.pingSeconds", "2");
	}

	@AfterClass
	public static void pingAsUsual() {
		System.clearProperty("stubserver.pingSeconds");
	}

	/**
	 * Shared condition for tests that only need a signed-in session; it reads the static flag each
	 * time it is checked, so one instance serves every test.
	 */
	private final Condition loggedIn = new Condition() {
		public boolean holds() {
			return ConnectionManager.loggedInSlaveServer;
		}
	};

	/** The process starts with a saved login, signs in by itself, and signs in again when the link drops. */
	@Test
	public void autoLoginAtStartAndAfterTheLinkDrops() {
		// The saved login is committed first and only then is the application's onCreate run
		// again, so startup finds a user id, phone and MD5 password in preferences and signs in
		// with no screen involved.
		final String phone = "84900000101";
		final int me = server.addUser(phone, "secret", "An");
		prefs().edit().putInt("com.evriza.userid", me).putString("com.evriza.phone_number_extra", phone)
				.putString("com.evriza.password", Utils.md5("secret")).commit();
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(waitFor(loggedIn));
		assertEquals(me, Common.userId);
		assertTrue(server.isOnline(me));

		// logins counts every LOGIN line naming this phone, including the one at startup, so a
		// count of 2 means exactly one sign-in after the drop.
		server.dropConnections();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return logins(phone) == 2 && ConnectionManager.loggedInSlaveServer;
			}
		}));
		assertTrue(server.isOnline(me));
	}

	/** The server's PING is answered; a link silent for longer than the timeout is dropped and made again. */
	@Test
	public void pingAnsweredAndSilentLinkRemade() {
		final String phone = "84900000102";
		final int me = server.addUser(phone, "secret", "An");
		login(phone, Utils.md5("secret"));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return count(PING, me) > 0;
			}
		}));
		// A PING has just come through, so the last-received time is recent and checkNetwork
		// reports the link as alive.
		assertTrue(CheckTimeOutThread.checkNetwork());

		// Backdates the last packet by 306 seconds; checkNetwork must then report false, and a
		// second LOGIN line shows the session was made again.
		ConnectionManager.slaveClient.setLastPacketReceivedTime(System.currentTimeMillis() - 306 * 1000);
		assertFalse(CheckTimeOutThread.checkNetwork());
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return logins(phone) == 2 && ConnectionManager.loggedInSlaveServer;
			}
		}));
	}

	/** CHANGE_SERVER_TO moves the session to the address the server names. */
	@Test
	public void followsChangeServerTo() throws Exception {
		int me = server.addUser("84900000103", "secret", "An");
		login("84900000103", Utils.md5("secret"));
		// moveClients returns the port of the new address; the wait ends only once the socket's
		// remote port equals it and the session is signed in again.
		final int port = server.moveClients(1);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return ConnectionManager.loggedInSlaveServer
						&& ConnectionManager.slaveClient.getSocket().getPort() == port;
			}
		}));
		assertTrue(server.isOnline(me));
	}

	/** The same account signs in elsewhere; home says so and goes back to the start screens, signed out. */
	@Test
	public void signedOutWhenLoggedInElsewhere() throws Exception {
		final int me = server.addUser("84900000104", "secret", "An");
		// The login flag and saved credentials make HomeActivity treat the user as signed in, so
		// the sign-out has preferences to remove.
		prefs().edit().putInt("com.evriza.userid", me).putString("com.evriza.phone_number_extra", "84900000104")
				.putString("com.evriza.password", Utils.md5("secret")).putBoolean("com.evriza.login", true).commit();
		login("84900000104", Utils.md5("secret"));
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		// A second connection signing in the same account is what makes the server tell the app it
		// was logged in elsewhere.
		client("84900000104");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return home.isFinishing();
			}
		}));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_other_device),
				ShadowToast.getTextOfLatestToast());
		// Home must both finish and start StartEnterPhoneNumberActivity, and the saved user id and
		// password must be gone.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(StartEnterPhoneNumberActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(prefs().contains("com.evriza.userid"));
		assertFalse(prefs().contains("com.evriza.password"));
		Thread.sleep(1000); // twice the first reconnect delay
		assertEquals(2, logins("84900000104")); // the app once, the other device once
		assertTrue(server.isOnline(me));
	}

	/** The home screen registers the device for push, and the registration id reaches the server. */
	@Test
	public void homeRegistersForPush() {
		final int me = server.addUser("84900000105", "secret", "An");
		login("84900000105", Utils.md5("secret"));
		Robolectric.buildActivity(HomeActivity.class).setup();

		// startedService finds the GCMIntentService intent that HomeActivity started; handleIntent
		// then runs it on this thread, after which GCMRegistrar must hold a non-empty registration
		// id.
		Intent registration = startedService(GCMIntentService.class);
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		final String id = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
		assertTrue(id.length() > 0);
		// Exactly one REGISTER_PUSH must arrive, carrying the id as a quoted JSON string, and the
		// "onServer" flag in the GCM preferences must be set.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return count(REGISTER_PUSH, me) == 1 && received(REGISTER_PUSH, me).contains("\"" + id + "\"")
						&& gcmPrefs().getBoolean("onServer", false);
			}
		}));
	}

	/** A message from an unknown user and a group the app doesn't know wait for their info, then land. */
	@Test
	public void unknownUserAndGroupFetchedThenHandled() throws Exception {
		final int me = server.addUser("84900000106", "secret", "An");
		final int binh = server.addUser("84900000107", "secret", "Binh");
		login("84900000106", Utils.md5("secret"));
		TestClient b = client("84900000107");

		// The app does not know the sender yet; the conversation text must land, and exactly one
		// USER_INFO request naming the sender's id must have been sent.
		b.send(message(1, me, "hello"));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				Conversation c = Common.messageDb.getConversationByUserId(binh);
				return c != null && "hello".equals(c.getText());
			}
		}));
		assertEquals(1, count(USER_INFO, me));
		assertTrue(received(USER_INFO, me).contains("\"userId\":" + binh));

		// The reply's "group" field is the new group id; the group must end up stored under that
		// id with its name, and the app must have sent CHAT_GROUP_INFO naming it.
		b.send(ServiceType.MAKE_CHAT_GROUP, "name", "Trip", "members", new JSONArray().put(me));
		final int group = b.await(ServiceType.MAKE_CHAT_GROUP).getFieldInt("group");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				Group g = Common.userDb.getGroupByGroupId(group);
				return g != null && "Trip".equals(g.getGroupName());
			}
		}));
		assertTrue(received(CHAT_GROUP_INFO, me).contains("\"group\":" + group));
	}

	/** Friends come with the login, and their presence follows them online and off. */
	@Test
	public void friendListAndPresenceKeptCurrent() throws Exception {
		int me = server.addUser("84900000108", "secret", "An");
		final int binh = server.addUser("84900000109", "secret", "Binh");
		// Making the two users friends before signing in puts the friend in the list the login
		// brings back.
		server.makeFriends(me, binh);
		login("84900000108", Utils.md5("secret"));
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// A visible tv_status is the row's state while the friend is not signed in; once the
		// friend connects, im_status shows and tv_status is gone, and closing that connection
		// brings tv_status back.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				View row = contactRow(home, binh);
				return row != null && row.findViewById(R.id.tv_status).getVisibility() == View.VISIBLE;
			}
		}));

		TestClient b = client("84900000109");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				View row = contactRow(home, binh);
				return row.findViewById(R.id.im_status).getVisibility() == View.VISIBLE
						&& row.findViewById(R.id.tv_status).getVisibility() == View.GONE;
			}
		}));
		b.close();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return contactRow(home, binh).findViewById(R.id.tv_status).getVisibility() == View.VISIBLE;
			}
		}));
	}

	/** The address-book watcher sends nothing; the picker reads the phone's contacts fresh each time. */
	@Test
	public void addressBookChangeSeenFreshByThePicker() throws Exception {
		server.addUser("84900000110", "secret", "An");
		login("84900000110", Utils.md5("secret"));
		// Registers an in-memory contacts provider under the Contacts authority, so the app's
		// observer and the picker both work on this book.
		DeviceContacts book = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		book.add("Lan", "0912345678");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		boolean watched = false;
		// Passes only if some observer registered on the Contacts URI is a MyContentObserver,
		// showing the watcher is installed before the change.
		for (ContentObserver o : shadowOf(resolver).getContentObservers(ContactsContract.Contacts.CONTENT_URI)) {
			watched |= o instanceof MyContentObserver;
		}
		assertTrue(watched);
		// PINGs are left out because they keep arriving during the wait; any other packet sent
		// after the change would break the equality below.
		int before = server.received().size() - count(PING, Common.userId);

		book.add("Minh", "0987654321");
		// Notifying the URI and idling the main looper delivers onChange; the sleep gives any
		// background sending time to reach the server log.
		resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertEquals(before, server.received().size() - count(PING, Common.userId));

		ChooseMultiContactDeviceActivity picker = Robolectric.buildActivity(ChooseMultiContactDeviceActivity.class)
				.setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.contacts);
		// Minh was added with nothing uploaded, so finding both names shows the picker queries the
		// provider when it opens.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return names(list).contains("Lan") && names(list).contains("Minh");
			}
		}));
	}

	/**
	 * Each getNextStartedService call removes an intent from the queue, so intents ahead of the
	 * match are consumed; if the queue runs out first, the test fails with an AssertionError
	 * naming the service.
	 */
	private static Intent startedService(Class<?> c) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && c.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError(c.getSimpleName() + " not started");
	}

	private static SharedPreferences gcmPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	/** The packets of this service the server received from this user, one line each. */
	private String received(int service, int userId) {
		// The trailing space keeps user ids apart: for service 38 and user 5 the prefix "38 5 "
		// does not match a line beginning "38 51 ".
		StringBuilder sb = new StringBuilder();
		for (String line : server.received()) {
			if (line.startsWith(service + " " + userId + " ")) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}

	/** A one-to-one text message as the app frames it: message id, recipient, UTF-8 text. */
	static Packet message(int msgId, int to, String text) {
		// ByteBuffer writes big-endian by default, so the payload is two 4-byte ints and then the
		// text; "hello" gives 8 + 5 = 13 bytes.
		byte[] t = text.getBytes(Charset.forName("UTF-8"));
		Packet p = new Packet(ServiceType.MESSAGE);
		p.setData(ByteBuffer.allocate(8 + t.length).putInt(msgId).putInt(to).put(t).array());
		return p;
	}

	/** The contacts tab's row for a friend, or null while the friend isn't listed. */
	private static View contactRow(HomeActivity home, int userId) {
		// Returns null while the list or its adapter is not set yet, so waitFor keeps polling
		// instead of failing on a null.
		ListView list = (ListView) home.findViewById(R.id.contacts);
		HeaderViewListAdapter adapter = list == null ? null : (HeaderViewListAdapter) list.getAdapter();
		if (adapter == null) {
			return null;
		}
		List<Contact> contacts = ((ContactAdapter) adapter.getWrappedAdapter()).getContacts();
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).getUserId() == userId) {
				// Header rows take the first positions, so with one header the contact at index 0
				// sits at position 1; passing no view to reuse makes getView build a fresh row.
				return adapter.getView(adapter.getHeadersCount() + i, null, list);
			}
		}
		return null;
	}

	/**
	 * An unset adapter gives an empty list rather than an exception, so the polling condition
	 * simply stays false.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		if (list.getAdapter() != null) {
			for (Contact c : ((ContactDeviceAdapter) list.getAdapter()).getContacts()) {
				names.add(c.getFullName());
			}
		}
		return names;
	}
}
