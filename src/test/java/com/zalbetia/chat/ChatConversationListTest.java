/*
 * Two friends each send the signed-in app one message, a second apart, and the chats tab of
 * HomeActivity is checked: the newer conversation is listed first, a query matching one message's
 * text leaves only that conversation, and a long press leads through a delete dialog that removes
 * the conversation and its messages from the database.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Conversation;

public class ChatConversationListTest extends AppTestBase {

	/** The chats list puts the newest conversation first, finds one by name, and deletes one with its messages. */
	@Test
	public void ordersSearchesAndDeletes() throws Exception {
		int a = server.addUser("84900000111", "secret", "An");
		final int b = server.addUser("84900000112", "secret", "Binh");
		final int c = server.addUser("84900000113", "secret", "Chi");
		server.makeFriends(a, b);
		server.makeFriends(a, c);
		TestClient binh = new TestClient("84900000112", Utils.md5("secret"));
		TestClient chi = new TestClient("84900000113", Utils.md5("secret"));
		login("84900000111", Utils.md5("secret"));
		binh.send(Utils.createMsgPacket(1101, a, "lunch today?"));
		// Waiting for the conversation row shows the first message is stored before the second is
		// sent.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.messageDb.getConversationByUserId(b) != null;
			}
		}));
		Thread.sleep(1000); // message times count whole seconds
		chi.send(Utils.createMsgPacket(1102, a, "see you"));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.messageDb.getConversationByUserId(c) != null;
			}
		}));

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ListView chats = (ListView) home.findViewById(R.id.lv_chat);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return chats.getAdapter() != null && chats.getAdapter().getCount() == 2;
			}
		}));
		// The newer conversation, Chi's, comes first, then Binh's.
		assertEquals(c, ((Conversation) chats.getAdapter().getItem(0)).getUserId());
		assertEquals(b, ((Conversation) chats.getAdapter().getItem(1)).getUserId());

		// The search field is the first child of the search item's action view, reached through
		// the options menu the window built.
		SearchView search = (SearchView) ((ViewGroup) optionsMenu(home).findItem(R.id.menu_search).getActionView()).getChildAt(0);
		// false filters as typed, without submitting the query.
		search.setQuery("lunch", false);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return chats.getAdapter().getCount() == 1 && ((Conversation) chats.getAdapter().getItem(0)).getUserId() == b;
			}
		}));
		search.setQuery("", false);
		// Clearing the query shows both rows again at once, with no wait.
		assertEquals(2, chats.getAdapter().getCount());

		// Row 0 is Chi's conversation, so the long press targets c.
		chats.getOnItemLongClickListener().onItemLongClick(chats, chats.getAdapter().getView(0, null, chats), 0, 0);
		// The first dialog offers delete and the second confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.v_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return chats.getAdapter().getCount() == 1;
			}
		}));
		// Both the conversation row and c's messages are gone, not only the list entry.
		assertNull(Common.messageDb.getConversationByUserId(c));
		assertTrue(Common.messageDb.getMessagesByUserId(c).isEmpty());
		binh.close();
		chi.close();
	}
}
