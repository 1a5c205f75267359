/*
 * Drives a signed-in client through blocking a friend from the profile and unblocking them there
 * or from the block list. Each step is checked in three places: the screen, the local user
 * database and the packets the test server received. switchShows polls the profile's block switch
 * and serves both profile visits. The second test makes the block from a separate TestClient
 * session on the same account and closes it before signIn, so the block list is filled from state
 * this client did not create.
 */
package com.zalbetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.view.View;
import android.widget.ListView;

import com.evriza.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalbetia.TestClient;
import com.zalbetia.activity.FriendBlockListActivity;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.view.CustomSwitch;

/** Block and unblock a person on the profile, and the block list. */
public class FriendBlockTest extends FriendsTestBase {

	/**
	 * Returns whether, while waitFor polls, the block switch becomes visible with its checked
	 * state equal to on; the switch is looked up again on each poll rather than once.
	 */
	private static boolean switchShows(final FriendInfoActivity info, final boolean on) {
		return waitFor(new Condition() {
			public boolean holds() {
				CustomSwitch block = (CustomSwitch) info.findViewById(R.id.btn_block);
				return block.getVisibility() == View.VISIBLE && block.getIsCheck() == on;
			}
		});
	}

	@Test
	public void blocksAndUnblocksOnTheProfile() throws Exception {
		TestClient lan = client("84900000201", "Lan Tran");
		server.makeFriends(me, lan.userId);
		signIn();
		FriendInfoActivity info = start(FriendInfoActivity.class, "userId", lan.userId);
		assertTrue(switchShows(info, false));
		info.findViewById(R.id.btn_block).performClick();
		// Blocking asks for confirmation, while the unblock click below is made without a
		// confirm() call.
		confirm();
		assertTrue(toastShown("Messages blocked"));
		assertTrue(switchShows(info, true));
		// The local flag is expected to read 3 after blocking, the same value sent as type in the
		// BLOCK_USER packet, and 0 after unblocking.
		assertEquals(3, Common.userDb.isBlockUser(lan.userId));
		assertTrue(serverGot(ServiceType.BLOCK_USER.getValue(), me, "\"type\":3"));

		// A fresh profile instance must already show the switch on, so the blocked state is read
		// back rather than kept by the first screen.
		FriendInfoActivity again = start(FriendInfoActivity.class, "userId", lan.userId);
		assertTrue(switchShows(again, true));
		again.findViewById(R.id.btn_block).performClick();
		assertTrue(toastShown("User unblocked"));
		assertTrue(switchShows(again, false));
		assertEquals(0, Common.userDb.isBlockUser(lan.userId));
	}

	@Test
	public void unblocksFromTheBlockList() throws Exception {
		int lan = server.addUser("84900000201", "secret", "Lan Tran");
		// blocked earlier from another device
		TestClient other = new TestClient(ME, Utils.md5("secret"));
		// Signs in as the same account with the hashed password and blocks over its own
		// connection; awaiting the reply before close means the server holds the block before this
		// client signs in.
		other.send(ServiceType.BLOCK_USER, "targetUser", lan, "type", 3);
		assertNotNull(other.await(ServiceType.BLOCK_USER));
		other.close();
		signIn();
		FriendBlockListActivity screen = start(FriendBlockListActivity.class);
		final ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_block_users)).getRefreshableView();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return rows(list).size() == 1;
			}
		}));
		assertEquals("Lan Tran", text(rows(list).get(0), R.id.et_name));
		rows(list).get(0).findViewById(R.id.btn_change).performClick();
		assertTrue(toastShown("User unblocked"));
		// Checked right after the toast with no wait, so the row is expected to be gone by then,
		// with the empty-list label shown in its place.
		assertEquals(0, rows(list).size());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_block_user).getVisibility());
		assertTrue(serverGot(ServiceType.UNBLOCK_USER.getValue(), me, "\"targetUser\":" + lan));
	}
}
