package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.widget.EditText;

import com.evriza.R;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class Chat1SendTest extends Chat1TestBase {

	@Test
	public void textIsShownThenSentThenDelivered() throws Exception {
		long t = System.currentTimeMillis();
		final ChatActivity chat = openChat(binh, "Binh");
		System.out.println("open took " + (System.currentTimeMillis() - t));
		((EditText) chat.findViewById(R.id.et_chat)).setText("hello Binh");
		chat.findViewById(R.id.btn_send).performClick();

		assertEquals("hello Binh", shown(chat).get(0).getText());
		long t0 = System.currentTimeMillis();
		Packet in = b.await(ServiceType.HAVE_MESSAGE);
		System.out.println("B got " + in + " after " + (System.currentTimeMillis() - t0));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return shown(chat).get(0).getState() == 2;
			}
		}));
		System.out.println("sent after " + (System.currentTimeMillis() - t0));
		java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(in.getData());
		Packet report = new Packet(ServiceType.MESSAGE_REPORT);
		report.setData(java.nio.ByteBuffer.allocate(8).putInt(buf.getInt()).putInt(buf.getInt()).array());
		b.send(report);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return shown(chat).get(0).getState() == 3;
			}
		}));
	}
}
