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

import android.content.Intent;

import com.evriza.R;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.StartEnterPhoneNumberActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.network.connect.CheckTimeOutThread;
import com.zalbetia.network.connect.ConnectionManager;

/** Jobs B1-B8: the session the app keeps with the chat server, and what runs in the background. */
public class SessionTest extends SessionTestBase {

	private static final int PING = 1, LOGIN = 2;

	@BeforeClass
	public static void pingOften() {
		System.setProperty("stubserver.pingSeconds", "2");
	}

	@AfterClass
	public static void pingAsUsual() {
		System.clearProperty("stubserver.pingSeconds");
	}

	private final Condition loggedIn = new Condition() {
		public boolean holds() {
			return ConnectionManager.loggedInSlaveServer;
		}
	};

	/** B1: the process starts with a saved login, signs in by itself, and signs in again when the link drops. */
	@Test
	public void autoLoginAtStartAndAfterTheLinkDrops() {
		final int me = server.addUser("84900000101", "secret", "An");
		prefs().edit().putInt("com.evriza.userid", me).putString("com.evriza.phone_number_extra", "84900000101")
				.putString("com.evriza.password", Utils.md5("secret")).commit();
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(waitFor(loggedIn));
		assertEquals(me, Common.userId);
		assertTrue(server.isOnline(me));

		server.dropConnections();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return count(LOGIN, me) == 2 && ConnectionManager.loggedInSlaveServer;
			}
		}));
		assertTrue(server.isOnline(me));
	}

	/** B2: the server's PING is answered; a link silent for longer than the timeout is dropped and made again. */
	@Test
	public void pingAnsweredAndSilentLinkRemade() {
		final int me = server.addUser("84900000102", "secret", "An");
		login("84900000102", Utils.md5("secret"));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return count(PING, me) > 0;
			}
		}));
		assertTrue(CheckTimeOutThread.checkNetwork());

		ConnectionManager.slaveClient.setLastPacketReceivedTime(System.currentTimeMillis() - 306 * 1000);
		assertFalse(CheckTimeOutThread.checkNetwork());
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return count(LOGIN, me) == 2 && ConnectionManager.loggedInSlaveServer;
			}
		}));
	}

	/** B3: CHANGE_SERVER_TO moves the session to the address the server names. */
	@Test
	public void followsChangeServerTo() throws Exception {
		int me = server.addUser("84900000103", "secret", "An");
		login("84900000103", Utils.md5("secret"));
		final int port = server.moveClients(1);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return ConnectionManager.loggedInSlaveServer
						&& ConnectionManager.slaveClient.getSocket().getPort() == port;
			}
		}));
		assertTrue(server.isOnline(me));
	}

	/** B4: the same account signs in elsewhere; home says so and goes back to the start screens, signed out. */
	@Test
	public void signedOutWhenLoggedInElsewhere() throws Exception {
		final int me = server.addUser("84900000104", "secret", "An");
		prefs().edit().putInt("com.evriza.userid", me).putString("com.evriza.phone_number_extra", "84900000104")
				.putString("com.evriza.password", Utils.md5("secret")).putBoolean("com.evriza.login", true).commit();
		login("84900000104", Utils.md5("secret"));
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		client("84900000104");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return home.isFinishing();
			}
		}));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_other_device),
				ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(StartEnterPhoneNumberActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(prefs().contains("com.evriza.userid"));
		assertFalse(prefs().contains("com.evriza.password"));
		Thread.sleep(1500);
		assertEquals(1, count(LOGIN, me));
		assertTrue(server.isOnline(me));
	}
}
