/*
 * Drives a forward of a received file through the real chat screens against the test server, with
 * Binh and Chi as raw clients. An opens the chat with Binh and Binh's file message arrives. The
 * message's long-press menu starts ForwardActivity, where picking Chi and confirming must send Chi
 * a file packet with the same URL and type, store a row for Chi, and open Chi's chat. The position
 * helper finds Chi's entry in the contact list, which fills only after the screen is built, so the
 * first lookup sits inside waitFor.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.ForwardActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.adapter.ContactAdapter;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class ChatForwardTest extends AppTestBase {

	/** A received file is forwarded to another friend by its stored URL, and that chat opens. */
	@Test
	public void forwardsAFile() throws Exception {
		final int a = server.addUser("84900000081", "secret", "An");
		final int b = server.addUser("84900000082", "secret", "Binh");
		final int c = server.addUser("84900000083", "secret", "Chi");
		server.makeFriends(a, b);
		server.makeFriends(a, c);
		TestClient binh = new TestClient("84900000082", Utils.md5("secret"));
		TestClient chi = new TestClient("84900000083", Utils.md5("secret"));
		login("84900000081", Utils.md5("secret"));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", b).putExtra("fullname", "Binh")).setup().get();
		final ListView list = (ListView) chat.findViewById(R.id.lv_message);

		// The file is uploaded under Binh's id and message id 1001 first, so the URL Binh sends
		// points at stored bytes.
		String url = ChatUpload.upload(b, 1001, "plan.txt", "plan".getBytes("UTF-8"));
		binh.send(ServiceType.MESSAGE_FILE_URL, "to", a, "id", 1001, "type", 8, "url", url, "fileLength", 4, "fileName", "plan.txt");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() > 0
						&& ((IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getType() == 15;
			}
		}));
		// getView with a null convert view builds a fresh row for the last item, and the
		// long-press goes to that row's content view.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.v_content).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.v_forward).performClick();
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(ForwardActivity.class.getName(), next.getComponent().getClassName());

		ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, next).setup().get();
		final ListView contacts = (ListView) forward.findViewById(R.id.lv_contact);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// The adapter can still be null right after setup, so it is checked before
				// position casts and reads it.
				return contacts.getAdapter() != null && position(contacts, c) >= 0;
			}
		}));
		int pos = position(contacts, c);
		// The position is passed both as the row's position and as its id.
		contacts.performItemClick(contacts.getAdapter().getView(pos, null, contacts), pos, pos);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();

		Packet got = chi.await(ServiceType.MESSAGE_FILE_URL);
		assertNotNull(got);
		assertEquals(a, got.getFieldInt("from"));
		// Chi gets the very URL Binh sent, and the type stays 8 as in Binh's packet.
		assertEquals(url, got.getFieldString("url"));
		assertEquals(8, got.getFieldInt("type"));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return !Common.messageDb.getMessagesByUserId(c).isEmpty();
			}
		}));
		Intent opened = shadowOf(forward).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(c, opened.getIntExtra("userId", 0));
		binh.close();
		chi.close();
	}

	/**
	 * Returns the first index whose user id matches and whose type is not 1, or -1 when no entry
	 * matches. An entry with the same id but type 1 is passed over.
	 */
	private static int position(ListView list, int userId) {
		ContactAdapter adapter = (ContactAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.get(i).getUserId() == userId && adapter.get(i).getType() != 1) {
				return i;
			}
		}
		return -1;
	}
}
