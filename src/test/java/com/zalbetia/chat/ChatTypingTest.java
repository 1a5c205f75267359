/*
 * Checks the typing notice in both directions: typing into et_chat makes the app send TYPING from
 * me to Binh, and a TYPING packet from Binh makes v_typing visible in the chat.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.view.View;
import android.widget.EditText;

import com.evriza.R;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class ChatTypingTest extends ChatTestBase {

	@Test
	public void typingIsShownBothWays() throws Exception {
		signIn();
		final ChatActivity chat = openChat(binh, "Binh");
		((EditText) chat.findViewById(R.id.et_chat)).setText("h");
		// A single character is enough for the app to send the notice.
		Packet typing = b.await(ServiceType.TYPING);
		assertNotNull(typing);
		assertEquals(me, typing.getFieldInt("from"));

		b.send(ServiceType.TYPING, "to", me);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return chat.findViewById(R.id.v_typing).getVisibility() == View.VISIBLE;
			}
		}));
	}
}
