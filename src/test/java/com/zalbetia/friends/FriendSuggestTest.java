/*
 * Checks the friend-suggestion screen against two accounts added before sign-in; they come back as
 * suggestions in the order they were added. Adding the first suggestion stores a contact with rel
 * 1 in the local message database. Confirming Delete all sends DELETE_FRIEND_SUGGESTION for the
 * other suggestion; the screen then toasts, opens the add-friend screen and finishes.
 */
package com.zalbetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.view.View;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.activity.AddFriendActivity;
import com.zalbetia.activity.FriendSuggestActivity;
import com.zalbetia.common.Common;
import com.zalbetia.network.packet.ServiceType;

/** Friend suggestions: view them, add one, dismiss the rest. */
public class FriendSuggestTest extends FriendsTestBase {

	@Test
	public void suggestionsCanBeAddedAndDismissed() throws Exception {
		final int lan = server.addUser("84900000201", "secret", "Lan Tran");
		int binh = server.addUser("84900000202", "secret", "Binh Le");
		signIn();
		FriendSuggestActivity screen = start(FriendSuggestActivity.class);
		final ListView list = (ListView) screen.findViewById(R.id.lv_friends);
		// The list fills asynchronously, so its rows are counted inside waitFor rather than read
		// straight after start.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return rows(list).size() == 2;
			}
		}));
		assertEquals("Lan Tran", text(rows(list).get(0), R.id.et_name));
		assertEquals("Binh Le", text(rows(list).get(1), R.id.et_name));

		rows(list).get(0).findViewById(R.id.btn_add).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.messageDb.getContactByUserId(lan) != null;
			}
		}));
		assertEquals(1, Common.messageDb.getContactByUserId(lan).getRel());
		// After the add request, the button stays visible on the row.
		assertEquals(View.VISIBLE, rows(list).get(0).findViewById(R.id.btn_add).getVisibility());

		screen.findViewById(R.id.btn_menu_right).performClick();
		tapPopupItem(screen, "Delete all");
		confirm();
		// The payload is expected to hold only binh's id, prefixed with s.
		assertTrue(serverGot(ServiceType.DELETE_FRIEND_SUGGESTION.getValue(), me, "[\"s" + binh + "\"]"));
		assertTrue(toastShown("No friend suggestions"));
		started(screen, AddFriendActivity.class);
		assertTrue(screen.isFinishing());
	}
}
