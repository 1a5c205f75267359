package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.network.worker.ProcessorBase;

public class ChatReceiveTest extends ChatTestBase {

	@Test
	public void textArrivesInTheOpenChatAndIsReported() throws Exception {
		signIn();
		final ChatActivity chat = openChat(binh, "Binh");
		// sendText packs message id 7 and the recipient in front of the UTF-8 text, so the report
		// checked below has to carry 7 back.
		sendText(b, 7, me, "are you there?");

		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return shown(chat).size() == 1;
			}
		}));
		assertEquals("are you there?", shown(chat).get(0).getText());
		// Because the chat is open, the app answers the text with a MESSAGE_REPORT to Binh, and
		// the report's data starts with the message id.
		Packet report = b.await(ServiceType.MESSAGE_REPORT);
		assertNotNull(report);
		assertEquals(7, ByteBuffer.wrap(report.getData()).getInt());
		// An isRead of 1 shows that the stored message was marked read because its chat was on
		// screen.
		assertEquals(1, Common.messageDb.getMessageByMsgId(7).getIsRead());
	}

	@Test
	public void textsSentWhileOfflineArriveAtSignInAsUnread() throws Exception {
		sendText(b, 1, me, "first");
		sendText(b, 2, me, "second");
		// the server's acks to Binh: both are kept for me
		b.await(ServiceType.MESSAGE);
		b.await(ServiceType.MESSAGE);
		signIn();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.messageDb.getConversationByUserId(binh) != null
						&& Common.messageDb.getConversationByUserId(binh).getTotalUnread() == 2;
			}
		}));

		HomeActivity home = start(HomeActivity.class, null);
		final ListView chats = (ListView) home.findViewById(R.id.lv_chat);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return chats.getAdapter() != null && chats.getAdapter().getCount() == 1;
			}
		}));
		// getView builds a fresh row for position 0, the only conversation, so its counter and
		// text can be read without the list being laid out.
		TextView unread = (TextView) chats.getAdapter().getView(0, null, chats).findViewById(R.id.tv_quantity);
		assertEquals("2", unread.getText().toString());
		// The row shows the later of the two texts.
		assertEquals("second", ((TextView) chats.getAdapter().getView(0, null, chats).findViewById(R.id.tv_message))
				.getText().toString());
	}

	@Test
	public void aMessageIdSeenTwiceIsStoredOnce() throws Exception {
		signIn();
		sendText(b, 9, me, "once");
		assertEquals(9, ByteBuffer.wrap(b.await(ServiceType.MESSAGE_REPORT).getData()).getInt());
		assertEquals(1, Common.messageDb.getMessagesByUserId(binh).size());
		// the server hands the same message on again, as after a lost report
		Packet again = new Packet(ServiceType.HAVE_MESSAGE);
		// The 12 bytes are 4 for id 9, 4 for the sender binh and 4 for the UTF-8 bytes of "once",
		// the same layout as an incoming HAVE_MESSAGE.
		again.setData(ByteBuffer.allocate(12).putInt(9).putInt(binh).put("once".getBytes("UTF-8")).array());
		// Calling the processor registered for HAVE_MESSAGE directly handles the duplicate at
		// once, before the asserts run.
		ProcessorBase.mapProcessors.get(again.getService()).process(again);

		assertEquals(1, Common.messageDb.getMessagesByUserId(binh).size());
		// The unread count staying at 1 shows that the duplicate neither added a row nor raised
		// the count.
		assertEquals(1, Common.messageDb.getConversationByUserId(binh).getTotalUnread());
	}
}
