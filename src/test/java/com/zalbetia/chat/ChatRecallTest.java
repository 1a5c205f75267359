/*
 * Covers message recall in both directions, and recalls that arrive before their messages. In the
 * first test, An sends a message, takes its id from Binh's notification packet, and recalls it
 * through the long-press menu and a confirm dialog. The test then expects a DELETE_MESSAGE for
 * that id and An's stored copy marked state -2 with the deleted text. Binh then recalls one of his
 * own messages, and An's list and store must both show the deleted text. In the second test, the
 * recalls are sent before their messages, while An is not logged in.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class ChatRecallTest extends AppTestBase {

	/** My recalled message is withdrawn on the peer's side; the peer's recalled message turns into a deleted note here. */
	@Test
	public void recallsBothWays() throws Exception {
		final int a = server.addUser("84900000061", "secret", "An");
		final int b = server.addUser("84900000062", "secret", "Binh");
		server.makeFriends(a, b);
		TestClient binh = new TestClient("84900000062", Utils.md5("secret"));
		login("84900000061", Utils.md5("secret"));
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", b).putExtra("fullname", "Binh")).setup().get();
		final ListView list = (ListView) chat.findViewById(R.id.lv_message);

		((EditText) chat.findViewById(R.id.et_chat)).setText("oops");
		chat.findViewById(R.id.btn_send).performClick();
		Packet got = binh.await(ServiceType.HAVE_MESSAGE);
		assertNotNull(got);
		// ByteBuffer reads the first four bytes of the packet data as a big-endian int, which the
		// test uses as the message id.
		final int msgId = ByteBuffer.wrap(got.getData()).getInt();
		// The recall is tried only once the sent message's state reaches 2.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return last(list).getState() == 2;
			}
		}));
		int pos = list.getAdapter().getCount() - 1;
		list.getAdapter().getView(pos, null, list).findViewById(R.id.v_content).performLongClick();
		// v_cancel in the message menu opens a second dialog, whose positive button confirms the
		// recall.
		ShadowDialog.getLatestDialog().findViewById(R.id.v_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		Packet recall = binh.await(ServiceType.DELETE_MESSAGE);
		assertNotNull(recall);
		assertEquals(msgId, recall.getFieldInt("id"));
		assertEquals(a, recall.getFieldInt("from"));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				IMMessage stored = Common.messageDb.getMessageByMsgId(msgId, b);
				// The stored copy is kept rather than removed: its state becomes -2 and its text
				// becomes the deleted note.
				return stored.getState() == -2 && stored.getText().equals(chat.getString(R.string.msg_deleted_text));
			}
		}));

		binh.send(Utils.createMsgPacket(801, a, "wrong chat"));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return "wrong chat".equals(last(list).getText());
			}
		}));
		// Binh names the message only by its id, 801.
		binh.send(ServiceType.DELETE_MESSAGE, "to", a, "id", 801);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return last(list).getText().equals(chat.getString(R.string.msg_deleted_text))
						&& Common.messageDb.getMessagesByUserId(b).get(0).getText().equals(chat.getString(R.string.msg_deleted_text));
			}
		}));
		binh.close();
	}

	/** Two recalls that reach me, offline, before their messages turn each of those into the deleted note. */
	@Test
	public void recallsQueuedBeforeTheirOfflineMessages() throws Exception {
		int a = server.addUser("84900000063", "secret", "An");
		final int b = server.addUser("84900000064", "secret", "Binh");
		server.makeFriends(a, b);
		TestClient binh = new TestClient("84900000064", Utils.md5("secret"));
		// Both recalls are sent before the messages they name, and An logs in only after all four
		// sends, so each recall reaches the app ahead of its message.
		binh.send(ServiceType.DELETE_MESSAGE, "to", a, "id", 811);
		binh.send(ServiceType.DELETE_MESSAGE, "to", a, "id", 812);
		binh.send(Utils.createMsgPacket(811, a, "one"));
		binh.send(Utils.createMsgPacket(812, a, "two"));
		binh.await(ServiceType.MESSAGE);
		binh.await(ServiceType.MESSAGE);
		login("84900000063", Utils.md5("secret"));
		final String deleted = RuntimeEnvironment.getApplication().getString(R.string.msg_deleted_text);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				List<IMMessage> got = Common.messageDb.getMessagesByUserId(b);
				// Both rows must read the deleted note; a recall that failed to apply would leave
				// "one" or "two".
				return got.size() == 2 && deleted.equals(got.get(0).getText()) && deleted.equals(got.get(1).getText());
			}
		}));
		binh.close();
	}

	/**
	 * Assumes the list is not empty, since it reads the item at count - 1.
	 */
	private static IMMessage last(ListView list) {
		return (IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
	}
}
