/*
 * Checks that a message which failed while the connection was down can be sent again from its
 * bubble's resend button after a new login, both for a text and for a two-second voice clip. Each
 * test creates its own users An and Binh on the test server, keeps Binh as a TestClient to see
 * what arrives, and opens ChatActivity through Robolectric with the userId and fullname extras.
 * The voice test uses the ChatMicrophone shadow and recordVoice to produce its clip. State -3
 * marks a failed message and 2 a message the server accepted, which is what the waits poll for.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.view.View;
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

public class ChatResendTest extends AppTestBase {

	/** A text that failed while the connection was down is resent from its bubble once signed in again. */
	@Test
	public void resendsAFailedText() throws Exception {
		final int a = server.addUser("84900000091", "secret", "An");
		final int b = server.addUser("84900000092", "secret", "Binh");
		server.makeFriends(a, b);
		// Binh connects as a separate client before An logs in, so he is already there to receive
		// what An's app sends.
		TestClient binh = new TestClient("84900000092", Utils.md5("secret"));
		login("84900000091", Utils.md5("secret"));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", b).putExtra("fullname", "Binh")).setup().get();
		final ListView list = (ListView) chat.findViewById(R.id.lv_message);

		// With the connection gone, the send below cannot go out, and the bubble is expected to
		// end in state -3.
		dropConnection();
		((EditText) chat.findViewById(R.id.et_chat)).setText("are you there");
		chat.findViewById(R.id.btn_send).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return last(list).getState() == -3;
			}
		}));
		// The row is built once here and its button is clicked after the new login, so the resend
		// starts from the bubble the user saw fail.
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_resend).getVisibility());

		// The login has to come first; a resend before it would fail again.
		login("84900000091", Utils.md5("secret"));
		row.findViewById(R.id.btn_resend).performClick();
		Packet got = binh.await(ServiceType.HAVE_MESSAGE);
		assertNotNull(got);
		byte[] data = got.getData();
		// HAVE_MESSAGE data is a 4-byte message id, then a 4-byte sender id, then the UTF-8 text
		// from offset 8, which is why the text is read from 8 and the sender from 4.
		assertEquals("are you there", new String(data, 8, data.length - 8, "UTF-8"));
		assertEquals(a, ByteBuffer.wrap(data).getInt(4));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				List<IMMessage> stored = Common.messageDb.getMessagesByUserId(b);
				// Exactly one stored message shows that the resend reused the failed record
				// instead of adding a copy, and state 2 has to appear both in the store and in the
				// bubble.
				return stored.size() == 1 && stored.get(0).getState() == 2 && last(list).getState() == 2;
			}
		}));
		binh.close();
	}

	/** A two-second voice message that failed while the connection was down goes out again as two seconds. */
	@Test
	@Config(shadows = ChatMicrophone.class)
	public void resendsAFailedVoiceWithItsDuration() throws Exception {
		final int a = server.addUser("84900000091", "secret", "An");
		final int b = server.addUser("84900000092", "secret", "Binh");
		server.makeFriends(a, b);
		TestClient binh = new TestClient("84900000092", Utils.md5("secret"));
		login("84900000091", Utils.md5("secret"));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", b).putExtra("fullname", "Binh")).setup().get();
		final ListView list = (ListView) chat.findViewById(R.id.lv_message);
		dropConnection();
		recordVoice(chat);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// Checking the count first keeps last from reading index -1 on an empty list; type
				// 7 is the voice bubble.
				return list.getAdapter().getCount() > 0 && last(list).getType() == 7 && last(list).getState() == -3;
			}
		}));
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);

		login("84900000091", Utils.md5("secret"));
		row.findViewById(R.id.btn_resend).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				List<IMMessage> stored = Common.messageDb.getMessagesByUserId(b);
				return stored.size() == 1 && stored.get(0).getState() == 2;
			}
		}));
		// The two seconds have to survive the resend in the stored message and in the
		// MESSAGE_FILE_URL packet Binh gets, each within 0.01.
		assertEquals(2.0, Common.messageDb.getMessagesByUserId(b).get(0).getDuration(), 0.01);
		assertEquals(2.0, binh.await(ServiceType.MESSAGE_FILE_URL).optFieldDouble("duration", 0), 0.01);
		binh.close();
	}

	/**
	 * Returns the adapter's final item, which is the newest bubble; on an empty adapter the index
	 * would be -1, so callers check the count first.
	 */
	private static IMMessage last(ListView list) {
		return (IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
	}
}
