/*
 * Exercises the chat's message menu, with An signed in and Binh's chat opened fresh before each
 * test. One test copies a message, deletes one, deletes two in edit mode and then clears the
 * conversation, checking the clipboard, the message database and the list after each step. The
 * other test sends a message of An's, has Binh send one with the same message id, and checks that
 * deleting the ticked one removes Binh's and keeps An's. The longPress helper builds a row view,
 * long-presses its content and clicks an action in the dialog that appears.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;

public class ChatManageMessagesTest extends AppTestBase {

	/**
	 * Set by openChatWithBinh before each test and read by both tests and their conditions.
	 */
	private int a, b;
	private TestClient binh;
	private ChatActivity chat;
	private ListView list;

	/** I (An) am signed in, with my chat with my friend Binh open. */
	@Before
	public void openChatWithBinh() throws Exception {
		a = server.addUser("84900000071", "secret", "An");
		b = server.addUser("84900000072", "secret", "Binh");
		server.makeFriends(a, b);
		binh = client("84900000072");
		login("84900000071", Utils.md5("secret"));
		chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", b).putExtra("fullname", "Binh")).setup().get();
		list = (ListView) chat.findViewById(R.id.lv_message);
	}

	/** Copy a message, delete one, delete several in edit mode, then clear the whole chat from the side menu. */
	@Test
	public void copiesDeletesAndClears() throws Exception {
		String[] texts = { "one", "two", "three", "four" };
		for (int i = 0; i < texts.length; i++) {
			binh.send(Utils.createMsgPacket(901 + i, a, texts[i]));
		}
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// Waits for "four", the last text sent, to be the last row.
				return list.getAdapter().getCount() > 0 && "four".equals(((IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getText());
			}
		}));

		// copy "four"
		longPress(list, list.getAdapter().getCount() - 1, R.id.v_copy);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("four", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// delete "one"
		longPress(list, list.getAdapter().getCount() - 4, R.id.v_delete);
		assertEquals(3, Common.messageDb.getMessagesByUserId(b).size());

		// edit mode: tick "two" and "three", delete them
		longPress(list, list.getAdapter().getCount() - 1, R.id.v_edit);
		// Runs the main looper's queued tasks, so whatever the edit action posted has run before
		// rows are built for ticking.
		shadowOf(Looper.getMainLooper()).idle();
		int count = list.getAdapter().getCount();
		// With "one" gone, the last three rows are "two", "three" and "four", so count - 3 and
		// count - 2 tick the first two.
		list.getAdapter().getView(count - 3, null, list).findViewById(R.id.v_content).performClick();
		list.getAdapter().getView(count - 2, null, list).findViewById(R.id.v_content).performClick();
		chat.findViewById(R.id.btn_delete).performClick();
		List<IMMessage> left = Common.messageDb.getMessagesByUserId(b);
		assertEquals(1, left.size());
		assertEquals("four", left.get(0).getText());

		// side menu: delete all messages
		chat.findViewById(R.id.btn_delete_all_msg).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.messageDb.getMessagesByUserId(b).isEmpty();
			}
		}));
		// Clearing removes the conversation record as well as its messages.
		assertNull(Common.messageDb.getConversationByUserId(b));
		assertEquals(0, list.getAdapter().getCount());
	}

	/** Rule: a ticked message is deleted, not my own message that shares its id from the friend's phone. */
	@Test
	public void deletesTheTickedMessageWhenIdsCoincide() throws Exception {
		((EditText) chat.findViewById(R.id.et_chat)).setText("mine");
		chat.findViewById(R.id.btn_send).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.messageDb.getMessagesByUserId(b).size() == 1;
			}
		}));
		// The id An's sent message got; Binh reuses it below, so two stored messages share one id.
		int msgId = Common.messageDb.getMessagesByUserId(b).get(0).getMsgId();
		binh.send(Utils.createMsgPacket(msgId, a, "his"));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return "his".equals(((IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getText());
			}
		}));

		longPress(list, list.getAdapter().getCount() - 1, R.id.v_edit);
		shadowOf(Looper.getMainLooper()).idle();
		// The last row is Binh's "his", so only that message is ticked.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.v_content).performClick();
		chat.findViewById(R.id.btn_delete).performClick();
		List<IMMessage> left = Common.messageDb.getMessagesByUserId(b);
		assertEquals(1, left.size());
		assertEquals("mine", left.get(0).getText());
	}

	/**
	 * A fresh row view is built with a null convert view each time, so position must index the
	 * adapter's current contents.
	 */
	private static void longPress(ListView list, int position, int action) {
		list.getAdapter().getView(position, null, list).findViewById(R.id.v_content).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(action).performClick();
	}
}
