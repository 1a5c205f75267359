/*
 * Drives the call screens against the stub server's call signalling, with the app signed in as one
 * account and a TestClient as its friend. The client sends CALL_INVITE and CALL_STATUS_CHANGE
 * packets and reads the statuses that reach it; incoming-call tests begin with ring, which checks
 * those statuses and builds the ringing screen from the intent the app started. After each test
 * the call flags in CallUtils and Common are cleared.
 */
package com.zalbetia.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import android.content.Intent;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.solo.CallFromActivity;
import com.zalbetia.activity.solo.CallToActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import vn.obberex.voip.CallUtils;

/** Another account calls me through the server's call signalling; I call a friend. */
public class CallTest extends AppTestBase {

	/**
	 * The friend's account, signed in over the protocol after the app; closed in hangUp.
	 */
	private TestClient caller;
	/**
	 * The app's own user id from the stub server, used as the invite target and as the expected
	 * sender.
	 */
	private int me;

	@Before
	public void signIn() throws Exception {
		// the ringing circles animate without end: frames come only as the test lets time pass
		ShadowChoreographer.setPaused(true);
		// the phone plays the app's tones (long ones: a looping tone must not end within a test)
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public MediaInfo get(DataSource source) {
				// Every data source reports ten minutes (600000 ms) and no preparation delay, so
				// no tone ends during a test.
				return new MediaInfo(600000, 0);
			}
		});
		me = server.addUser("84900000031", "secret", "An");
		server.makeFriends(me, server.addUser("84900000032", "secret", "Binh"));
		login("84900000031", Utils.md5("secret"));
		caller = new TestClient("84900000032", Utils.md5("secret"));
	}

	@After
	public void hangUp() {
		caller.close();
		// These statics outlive the test, so they are put back to no call before the next one.
		CallUtils.isInCall = false;
		CallUtils.callInfo = null;
		Common.isCalling = false;
	}

	/** The caller invites me (the server answers it 100); the app answers 180 and the ringing screen starts. */
	private CallToActivity ring(int callId) throws Exception {
		caller.send(ServiceType.CALL_INVITE, "to", me, "callId", callId, "codec", "");
		// await takes the first unread packet of the service, so the two reads see the server's
		// status and then the app's, in order.
		assertEquals(100, statusTo(caller).getFieldInt("status"));
		assertEquals(180, statusTo(caller).getFieldInt("status"));
		final Intent[] started = new Intent[1];
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// The intent is recorded on the application's shadow, not on a screen's, so that
				// is where it is read.
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		}));
		assertEquals(CallToActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals(callId, started[0].getIntExtra("call_id", 0));
		return Robolectric.buildActivity(CallToActivity.class, started[0]).setup().get();
	}

	private Packet statusTo(TestClient client) throws Exception {
		Packet p = client.await(ServiceType.CALL_STATUS_CHANGE);
		assertNotNull(p);
		return p;
	}

	@Test
	public void answerThenEnd() throws Exception {
		CallToActivity screen = ring(71);
		screen.findViewById(R.id.btn_answer).performClick();
		assertEquals(200, statusTo(caller).getFieldInt("status"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		screen.findViewById(R.id.btn_end).performClick();
		Packet end = statusTo(caller);
		assertEquals(700, end.getFieldInt("status"));
		// answered is 1 because the call was taken; the missed-call test sends 0.
		assertEquals(1, end.getFieldInt("answered"));
		// Finishing can follow the end packet later, so the looper runs before isFinishing is
		// checked.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void reject() throws Exception {
		CallToActivity screen = ring(72);
		screen.findViewById(R.id.btn_reject).performClick();
		assertEquals(603, statusTo(caller).getFieldInt("status"));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void callerHangsUpFirstLeavesAMissedCall() throws Exception {
		final CallToActivity screen = ring(73);
		// The caller ends before anyone answers (answered 0), and the app records this as a missed
		// call on the caller's conversation.
		caller.send(ServiceType.CALL_STATUS_CHANGE, "to", me, "callId", 73, "status", 700, "answered", 0);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return screen.isFinishing();
			}
		}));
		Conversation c = Common.messageDb.getConversationByUserId(caller.userId);
		assertEquals(6, c.getState());
		assertEquals(screen.getString(R.string.miss_call), c.getText());
	}

	/** Both call buttons are hidden, so the call screen is started with the extra its callers pass. */
	@Test
	public void callAFriend() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallFromActivity.class).putExtra("userId", caller.userId);
		final CallFromActivity screen = Robolectric.buildActivity(CallFromActivity.class, intent).setup().get();
		// The invite carries the app's id as from and a callId the app chose, which each later
		// status must repeat.
		Packet invite = caller.await(ServiceType.CALL_INVITE);
		assertEquals(me, invite.getFieldInt("from"));
		int callId = invite.getFieldInt("callId");

		caller.send(ServiceType.CALL_STATUS_CHANGE, "to", me, "callId", callId, "status", 180);
		final TextView status = (TextView) screen.findViewById(R.id.tv_status);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return screen.getString(R.string.ringing).equals(status.getText().toString());
			}
		}));
		// 200 with a codec is followed at once by 700, so only the screen finishing and the
		// conversation's state are checked.
		caller.send(ServiceType.CALL_STATUS_CHANGE, "to", me, "callId", callId, "status", 200, "codec", "pcmu");
		caller.send(ServiceType.CALL_STATUS_CHANGE, "to", me, "callId", callId, "status", 700, "answered", 1);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return screen.isFinishing();
			}
		}));
		assertEquals(7, Common.messageDb.getConversationByUserId(caller.userId).getState());
	}
}
