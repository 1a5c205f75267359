/*
 * Checks group chat between me on ChatGroupActivity and the members' protocol clients b and c:
 * delivery reports shown in a message's detail dialog, typing notices both ways, and recalling
 * messages. send types into the chat bar and returns the message id once both clients got it.
 * details reads the detail dialog through the message's long-press menu. openChat, row and
 * longPress come from the base class.
 */
package com.zalbetia.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.TestClient;
import com.zalbetia.activity.group.ChatGroupActivity;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class GroupMessageTest extends GroupTestBase {

	/** The message menu's detail lists the members whose phones reported the message. */
	@Test
	public void showsWhichMembersReceivedAMessage() throws Exception {
		final int groupId = makeGroup(null, "Trip");
		ChatGroupActivity chat = openChat(groupId, "Trip");
		final int msgId = send(chat, "lunch?");
		// Before any member reports, the detail reads "delivery by" followed by 0.
		assertEquals(chat.getString(R.string.delivery_by) + " 0.", details(chat));
		for (TestClient member : new TestClient[] { b, c }) {
			// Each member reports my message in turn.
			member.send(ServiceType.MESSAGE_CHAT_GROUP_REPORT, "group", groupId, "msgId", msgId, "msgSender", me);
			// The stored delivery count should reach 1 after b and 2 after c.
			final int reports = member == b ? 1 : 2;
			assertTrue(waitFor(new Condition() {
				public boolean holds() {
					IMMessage m = Common.messageDb.getMessageByMsgId(msgId, groupId);
					return m != null && m.getGroupNumDilivery() == reports;
				}
			}));
			// Names are listed in report order: "Binh." after the first report, then "Binh, Chi."
			assertEquals(chat.getString(R.string.delivery_by) + (member == b ? ": Binh." : ": Binh, Chi."), details(chat));
		}
	}

	/** The detail dialog of my message "lunch?", through its menu. */
	private String details(ChatGroupActivity chat) {
		longPress(chat, row(chat, "lunch?"));
		// The long-press menu is the latest dialog; its detail item opens another dialog, which is
		// read and then dismissed before returning.
		ShadowDialog.getLatestDialog().findViewById(R.id.v_detail).performClick();
		Dialog detail = ShadowDialog.getLatestDialog();
		String text = ((TextView) detail.findViewById(R.id.tv_content)).getText().toString();
		detail.dismiss();
		return text;
	}

	/** A member typing shows under the chat; my typing reaches the members. */
	@Test
	public void showsAndSendsTyping() throws Exception {
		int groupId = makeGroup(null, "Trip");
		ChatGroupActivity chat = openChat(groupId, "Trip");
		final TextView typing = (TextView) chat.findViewById(R.id.v_typing);
		// b's typing notice must make the typing label visible, naming Binh.
		b.send(ServiceType.CHAT_GROUP_TYPING, "group", groupId);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return typing.getVisibility() == View.VISIBLE && typing.getText().toString().startsWith("Binh");
			}
		}));

		((EditText) chat.findViewById(R.id.et_chat)).setText("w");
		// Typing one character, without sending, must produce my own typing notice for the
		// members.
		Packet p = await(c, ServiceType.CHAT_GROUP_TYPING);
		// c may first receive b's typing notice from above; that one is skipped and the next one
		// awaited.
		if (p != null && p.getFieldInt("from") == binh) {
			p = await(c, ServiceType.CHAT_GROUP_TYPING);
		}
		assertNotNull(p);
		assertEquals(me, p.getFieldInt("from"));
		assertEquals(groupId, p.getFieldInt("group"));
	}

	/** I recall my message from the members; a member's recall blanks theirs on my screen. */
	@Test
	public void recallsMessages() throws Exception {
		final int groupId = makeGroup(null, "Trip");
		ChatGroupActivity chat = openChat(groupId, "Trip");
		int msgId = send(chat, "wrong chat");
		longPress(chat, row(chat, "wrong chat"));
		// The menu's cancel item asks for confirmation before the recall goes out.
		ShadowDialog.getLatestDialog().findViewById(R.id.v_cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		Packet recall = await(b, ServiceType.CHAT_GROUP_CANCEL_MESSAGE);
		assertNotNull(recall);
		assertEquals(msgId, recall.getFieldInt("msgId"));
		assertEquals(groupId, recall.getFieldInt("group"));
		final String deleted = chat.getString(R.string.msg_deleted_text);
		// Locally the message text is replaced by the deleted-message string.
		assertEquals(deleted, Common.messageDb.getMessageByMsgId(msgId, groupId).getText());

		// b sends message id 9. row waits for it and gives its position, which is reused below to
		// read the adapter item after b's recall.
		b.send(ServiceType.MESSAGE_CHAT_GROUP, "group", groupId, "msgId", 9, "msg", "oops");
		final int at = row(chat, "oops");
		b.send(ServiceType.CHAT_GROUP_CANCEL_MESSAGE, "group", groupId, "msgId", 9);
		final ListView list = (ListView) chat.findViewById(R.id.lv_message);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return deleted.equals(((IMMessage) list.getAdapter().getItem(at)).getText());
			}
		}));
	}

	/** Sends a text from the chat bar; returns its message id once both members got it. */
	private int send(ChatGroupActivity chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.et_chat)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
		// Only b's packet is read for the text and id; c's is awaited so that both deliveries are
		// done before returning.
		Packet got = await(b, ServiceType.HAVE_MESSAGE_CHAT_GROUP);
		assertNotNull(await(c, ServiceType.HAVE_MESSAGE_CHAT_GROUP));
		assertEquals(text, got.getFieldString("msg"));
		return got.getFieldInt("msgId");
	}
}
