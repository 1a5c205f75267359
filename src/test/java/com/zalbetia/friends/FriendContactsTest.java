/*
 * Checks the home screen's contacts list, a contact's profile, unfriending by long press and the
 * new-friend badge, using users seeded on the test server. Users made with client() have a live
 * TestClient connection and are expected to show online, while those made only with server.addUser
 * show offline. The helpers contacts, position and shows read the list through rows() and pick out
 * contact rows by v_contact_row visibility and contactName text. shows polls through waitFor, so
 * assertions run only after the list has loaded. FriendRequestsTest's list and listed helpers are
 * reused for the badge test.
 */
package com.zalbetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.evriza.R;
import com.zalbetia.TestClient;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.FriendRequestReceivedActivity;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.common.Common;
import com.zalbetia.network.packet.ServiceType;

/**
 * My contacts on the home screen, with who is online, and the search over them; a contact's
 * profile; removing a friend; the new-friend badge on the contacts tab.
 */
public class FriendContactsTest extends FriendsTestBase {

	/** The contact rows the list shows: name, then online or offline. */
	static List<String> contacts(ListView list) {
		// Rows whose v_contact_row is hidden are skipped. Each kept row becomes a string like
		// "Name online", so the result's toString compares directly with an expected string.
		List<String> rows = new ArrayList<String>();
		for (View row : rows(list)) {
			if (row.findViewById(R.id.v_contact_row).getVisibility() == View.VISIBLE) {
				String name = text(row, R.id.contactName);
				boolean online = row.findViewById(R.id.im_status).getVisibility() == View.VISIBLE;
				rows.add(name + (online ? " online" : " offline"));
			}
		}
		return rows;
	}

	@Test
	public void myContactsShowWhoIsOnlineAndCanBeSearched() throws Exception {
		TestClient lan = client("84900000201", "Lan Tran");
		int binh = server.addUser("84900000202", "secret", "Binh Le");
		server.makeFriends(me, lan.userId);
		server.makeFriends(me, binh);
		signIn();
		HomeActivity home = start(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.contacts);
		assertTrue(shows(list, 2));
		// The expected string fixes both the order of rows and each one's status: the user with a
		// connected client online, the one only added to the server offline.
		assertEquals("[Binh Le offline, Lan Tran online]", contacts(list).toString());

		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		// the window holds the search view in a collapsible wrapper
		ViewGroup wrapper = (ViewGroup) optionsMenu(home).findItem(R.id.menu_search).getActionView();
		// The SearchView is the wrapper's first child.
		SearchView search = (SearchView) wrapper.getChildAt(0);
		// With submit false, setQuery only changes the text; the lowercase query is expected to
		// filter the same contacts list down to one row.
		search.setQuery("lan", false);
		assertEquals("[Lan Tran online]", contacts(list).toString());
	}

	@Test
	public void tappingAContactShowsTheProfile() throws Exception {
		TestClient lan = client("84900000201", "Lan Tran");
		// Sets a status message on the other account before sign-in, so the profile has one to
		// show.
		lan.send(ServiceType.UPDATE_USER_INFO, "statusMessage", "At the beach");
		server.makeFriends(me, lan.userId);
		signIn();
		HomeActivity home = start(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.contacts);
		assertTrue(shows(list, 1));
		// performItemClick takes a list position, so position adds the header count to the row
		// index; for example, one header and the contact at row 0 gives position 1.
		shadowOf(list).performItemClick(position(list, "Lan Tran"));
		// The click is expected to start the profile with the contact's id as the userId extra,
		// and the test then starts that same intent.
		Intent intent = started(home, FriendInfoActivity.class);
		assertEquals(lan.userId, intent.getIntExtra("userId", 0));
		FriendInfoActivity info = start(FriendInfoActivity.class, intent);
		assertEquals("Lan Tran", text(info, R.id.et_name));
		assertEquals("At the beach", text(info, R.id.tv_mind));
		assertEquals("+84900000201", text(info, R.id.tv_phonenumber));
		assertEquals("Online", text(info, R.id.tv_status));
		assertEquals("Unfriend", text(info, R.id.btn_add_friend));
	}

	@Test
	public void removesAFriendFromTheContacts() throws Exception {
		int lan = server.addUser("84900000201", "secret", "Lan Tran");
		server.makeFriends(me, lan);
		signIn();
		HomeActivity home = start(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.contacts);
		assertTrue(shows(list, 1));
		int position = position(list, "Lan Tran");
		// Calls the long-click listener directly, passing a null view and the position as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		ShadowDialog.getLatestDialog().findViewById(R.id.v_delete).performClick();
		confirm();
		assertTrue(shows(list, 0));
		// Removal is checked in the local message database as well as on screen and in the
		// UNFRIEND packet, which is expected to carry type 2.
		assertNull(Common.messageDb.getContactByUserId(lan));
		assertTrue(serverGot(ServiceType.UNFRIEND.getValue(), me, "\"type\":2"));
	}

	@Test
	public void aNewFriendShowsOnTheContactsTabUntilSeen() throws Exception {
		TestClient lan = client("84900000201", "Lan Tran");
		lan.send(ServiceType.MAKE_FRIEND, "to", me, "toUsername", "", "content", "");
		signIn();
		HomeActivity home = start(HomeActivity.class);
		final TextView badge = (TextView) home.getSupportActionBar().getTabAt(1).getCustomView().findViewById(R.id.tv_badge);
		// The badge starts hidden: a pending request alone does not mark a new friend.
		assertEquals(View.GONE, badge.getVisibility());

		FriendRequestReceivedActivity requests = start(FriendRequestReceivedActivity.class);
		ListView list = FriendRequestsTest.list(requests);
		assertTrue(FriendRequestsTest.listed(list, 1));
		// Accepting on the requests screen must update the badge on the home screen started
		// earlier, hence the poll that follows.
		rows(list).get(0).findViewById(R.id.btn_accept).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return badge.getVisibility() == View.VISIBLE;
			}
		}));
		assertEquals("1", badge.getText().toString());

		// Opening the new friend's profile is expected to hide the badge again and reset the
		// contact's new-friend flag to 0.
		start(FriendInfoActivity.class, "userId", lan.userId);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return badge.getVisibility() == View.GONE;
			}
		}));
		assertEquals(0, Common.messageDb.getContactByUserId(lan.userId).getIsNewFriend());
	}

	/** The list position of a contact's row (section rows and the list header counted). */
	private static int position(ListView list, String name) {
		List<View> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			// Matches rows on contactName text. If there is no match, it fails with an
			// AssertionError instead of returning an index that would click the wrong row.
			if (text(rows.get(i), R.id.contactName).equals(name)) {
				return list.getHeaderViewsCount() + i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Polls until the number of contact rows equals count; rows without a visible v_contact_row
	 * are not counted.
	 */
	private static boolean shows(final ListView list, final int count) {
		return waitFor(new Condition() {
			public boolean holds() {
				return contacts(list).size() == count;
			}
		});
	}
}
