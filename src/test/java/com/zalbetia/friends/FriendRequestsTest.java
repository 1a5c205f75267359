/*
 * Tests friend requests from both sides. Each other user is created with client() or
 * server.addUser, and packets go through a TestClient. This client acts on the profile, the
 * received-requests screen and the sent-requests screen. Checks look at button labels, row counts,
 * the local message database and the packets the server received. list and listed are
 * package-level so FriendContactsTest can reuse them.
 */
package com.zalbetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.evriza.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalbetia.TestClient;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.FriendRequestReceivedActivity;
import com.zalbetia.activity.FriendRequestSentActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.network.packet.ServiceType;

/** Send and cancel a request, answer the ones I got, review and cancel the ones I sent. */
public class FriendRequestsTest extends FriendsTestBase {

	static ListView list(Activity screen) {
		// Both request screens wrap their list in a PullToRefreshListView with the same id, so one
		// helper serves both.
		return ((PullToRefreshListView) screen.findViewById(R.id.lv_requests)).getRefreshableView();
	}

	/**
	 * Polls until exactly count rows are listed, including 0 after the last row is removed.
	 */
	static boolean listed(final ListView list, final int count) {
		return waitFor(new Condition() {
			public boolean holds() {
				return rows(list).size() == count;
			}
		});
	}

	@Test
	public void sendsAndCancelsARequestFromAProfile() throws Exception {
		TestClient lan = client("84900000201", "Lan Tran");
		signIn();
		final FriendInfoActivity info = start(FriendInfoActivity.class, "userId", lan.userId);
		// The profile name is awaited before the button label is read.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return text(info, R.id.et_name).equals("Lan Tran");
			}
		}));
		assertEquals("Add friend", text(info, R.id.btn_add_friend));
		info.findViewById(R.id.btn_add_friend).performClick();
		// Sending is expected to turn the same button into a cancel action without confirmation;
		// cancelling it below does ask for one.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return text(info, R.id.btn_add_friend).equals("Cancel request");
			}
		}));
		lan.await(ServiceType.NUMBER_NOTIFICATION); // the counts at Lan's login
		// The second notification the other user receives names me as the requester.
		assertEquals(me, lan.await(ServiceType.NUMBER_NOTIFICATION).getFieldInt("requestFriendFromUserId"));

		info.findViewById(R.id.btn_add_friend).performClick();
		confirm();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return text(info, R.id.btn_add_friend).equals("Add friend");
			}
		}));
		// Cancelling is expected to send UNFRIEND with type 1, the same packet and type the other
		// user sends to withdraw a request in a later test.
		assertTrue(serverGot(ServiceType.UNFRIEND.getValue(), me, "\"type\":1"));
	}

	@Test
	public void answersReceivedRequests() throws Exception {
		TestClient lan = client("84900000201", "Lan Tran");
		TestClient binh = client("84900000202", "Binh Le");
		lan.send(ServiceType.MAKE_FRIEND, "to", me, "toUsername", "", "content", "");
		binh.send(ServiceType.MAKE_FRIEND, "to", me, "toUsername", "", "content", "");
		// Only the second request's reply is awaited before sign-in.
		assertNotNull(binh.await(ServiceType.MAKE_FRIEND));
		signIn();
		FriendRequestReceivedActivity screen = start(FriendRequestReceivedActivity.class);
		ListView list = list(screen);
		assertTrue(listed(list, 2));
		// The first row is expected to be the request sent first.
		assertEquals("Lan Tran", text(rows(list).get(0), R.id.et_name));
		rows(list).get(0).findViewById(R.id.btn_accept).performClick();
		assertTrue(listed(list, 1));
		rows(list).get(0).findViewById(R.id.btn_refuse).performClick();
		assertTrue(listed(list, 0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_reuqest).getVisibility());

		// Acceptance notifies the other user with NEW_FRIEND and stores them locally with rel 2,
		// while the refused user gets no local contact.
		assertNotNull(lan.await(ServiceType.NEW_FRIEND));
		assertEquals(2, Common.messageDb.getContactByUserId(lan.userId).getRel());
		assertNull(Common.messageDb.getContactByUserId(binh.userId));
	}

	@Test
	public void acceptingAWithdrawnRequestFails() throws Exception {
		TestClient lan = client("84900000201", "Lan Tran");
		lan.send(ServiceType.MAKE_FRIEND, "to", me, "toUsername", "", "content", "");
		assertNotNull(lan.await(ServiceType.MAKE_FRIEND));
		signIn();
		FriendRequestReceivedActivity screen = start(FriendRequestReceivedActivity.class);
		ListView list = list(screen);
		assertTrue(listed(list, 1));
		// The request is withdrawn after the list has loaded, so the row is still shown and
		// accepting it must fail with a toast.
		lan.send(ServiceType.UNFRIEND, "targetUserId", me, "type", 1);
		assertNotNull(lan.await(ServiceType.UNFRIEND));
		rows(list).get(0).findViewById(R.id.btn_accept).performClick();
		assertTrue(toastShown("Could not accept the request"));
	}

	@Test
	public void reviewsAndCancelsSentRequests() throws Exception {
		int lan = server.addUser("84900000201", "secret", "Lan Tran");
		// a request sent earlier from another device
		TestClient other = new TestClient(ME, Utils.md5("secret"));
		other.send(ServiceType.MAKE_FRIEND, "to", lan, "toUsername", "", "content", "");
		// Awaiting a reply whose r is 1 confirms the request was stored before the session closes
		// and this client signs in.
		assertEquals(1, other.await(ServiceType.MAKE_FRIEND).getFieldInt("r"));
		other.close();
		signIn();
		FriendRequestSentActivity screen = start(FriendRequestSentActivity.class);
		ListView list = list(screen);
		assertTrue(listed(list, 1));
		assertEquals("Lan Tran", text(rows(list).get(0), R.id.et_name));
		rows(list).get(0).findViewById(R.id.btn_cancel).performClick();
		confirm();
		assertTrue(listed(list, 0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_reuqest).getVisibility());
		// The cancel is expected to be sent as UNFRIEND naming the other user by targetUserId.
		assertTrue(serverGot(ServiceType.UNFRIEND.getValue(), me, "\"targetUserId\":" + lan));
	}
}
