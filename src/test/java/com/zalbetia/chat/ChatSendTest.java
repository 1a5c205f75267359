package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.TimerTask;

import org.junit.Test;

import android.widget.EditText;

import com.evriza.R;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class ChatSendTest extends ChatTestBase {

	@Test
	public void textIsShownThenSentThenDelivered() throws Exception {
		signIn();
		final ChatActivity chat = openChat(binh, "Binh");
		send(chat, "hello Binh");
		assertEquals("hello Binh", shown(chat).get(0).getText());
		// State 1 right after the click shows that the bubble appears before any network round
		// trip.
		assertEquals(1, shown(chat).get(0).getState());

		assertTrue(waitForState(chat, 2));
		Packet in = b.await(ServiceType.HAVE_MESSAGE);
		assertNotNull(in);
		ByteBuffer got = ByteBuffer.wrap(in.getData());
		Packet report = new Packet(ServiceType.MESSAGE_REPORT);
		// The report echoes the first two ints of what Binh received, the message id and the
		// sender (me), which is how the app finds the message to mark delivered.
		report.setData(ByteBuffer.allocate(8).putInt(got.getInt()).putInt(got.getInt()).array());
		b.send(report);
		assertTrue(waitForState(chat, 3));
		assertEquals(3, Common.messageDb.getConversationByUserId(binh).getState());
	}

	@Test
	public void withoutAReportTheTextIsResentThenMarkedFailed() throws Exception {
		signIn();
		final ChatActivity chat = openChat(binh, "Binh");
		// while the server is held, nothing it is sent gets an answer
		synchronized (server) {
			send(chat, "anyone?");
			final int msgId = shown(chat).get(0).getMsgId();
			// Passing null accepts any timer, which here is the one set for the first send.
			TimerTask first = resendTimer(msgId, null);
			// the resend timer fires (15 s each in the app)
			first.cancel();
			first.run();
			// Passing the first timer skips it, so this waits for the new timer the sender set
			// after writing the resend.
			TimerTask second = resendTimer(msgId, first);
			second.cancel();
			second.run();
			// The second timer's run is expected to give up on the text, which leaves the bubble
			// in state -3.
			assertTrue(waitForState(chat, -3));
		}
		assertEquals(-3, Common.messageDb.getMessageByMsgId(shown(chat).get(0).getMsgId(), binh).getState());
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				int sent = 0;
				for (String line : server.received()) {
					// Only MESSAGE lines that carry this text are counted; 2 means the original
					// send plus exactly one resend.
					sent += line.startsWith(ServiceType.MESSAGE.getValue() + " ") && line.contains("anyone?") ? 1 : 0;
				}
				return sent == 2;
			}
		}));
	}

	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_chat)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
	}

	/** The resend timer the sender thread set for this message once it went out, other than the given one. */
	private static TimerTask resendTimer(final int msgId, final TimerTask old) {
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// timerTasks is keyed on the message id, the same id the chat shows for the
				// bubble.
				TimerTask t = PacketSenderThread.timerTasks.get(msgId);
				// the sender thread waits for its next packet once this one is written
				return t != null && t != old && PacketSenderThread.getInstance().getState() == Thread.State.WAITING;
			}
		}));
		return PacketSenderThread.timerTasks.get(msgId);
	}

	private static boolean waitForState(final ChatActivity chat, final int state) {
		return waitFor(new Condition() {
			public boolean holds() {
				// Index 0 is used because each test in this class sends only one message.
				return shown(chat).get(0).getState() == state;
			}
		});
	}
}
