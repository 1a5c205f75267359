/*
 * Records voice clips through the ChatMicrophone shadow, which applies to the whole class. A
 * normal take is uploaded and sent to Binh as a file message of type 2 lasting two seconds, whose
 * bytes are ChatMicrophone.SOUND. A take that is stopped at once is refused with a toast and adds
 * no bubble.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.evriza.R;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

@Config(shadows = ChatMicrophone.class)
public class ChatVoiceTest extends ChatTestBase {

	@Test
	public void voiceIsRecordedUploadedAndSent() throws Exception {
		signIn();
		final ChatActivity chat = openChat(binh, "Binh");
		// a second and a third take in the same chat record and go out too
		for (int take = 1; take <= 3; take++) {
			recordVoice(chat);
			// Each take adds exactly one bubble, and its type is the voice type 7.
			assertEquals(take, shown(chat).size());
			assertEquals(7, shown(chat).get(take - 1).getType());
			Packet voice = receive(b, ServiceType.MESSAGE_FILE_URL);
			assertNotNull(voice);
			// Type 2 in MESSAGE_FILE_URL marks voice; the sketch test expects 1 for a photo.
			assertEquals(2, voice.getFieldInt("type"));
			assertEquals(2.0, voice.optFieldDouble("duration", 0), 0.01);
			// What the upload URL serves has to match the shadow's recorded bytes exactly.
			assertArrayEquals(ChatMicrophone.SOUND, download(voice.getFieldString("url")));
		}
	}

	@Test
	public void aTooShortVoiceIsRefused() throws Exception {
		signIn();
		final ChatActivity chat = openChat(binh, "Binh");
		chat.findViewById(R.id.btn_attach_voice).performClick();
		waitFor(new Condition() {
			public boolean holds() {
				return chat.findViewById(R.id.im_control) != null;
			}
		});
		// Two clicks in a row start recording and stop it at once, so the take is shorter than the
		// app accepts.
		chat.findViewById(R.id.im_control).performClick();
		chat.findViewById(R.id.im_control).performClick();
		chat.findViewById(R.id.btn_done).performClick();

		assertEquals(chat.getString(R.string.audio_too_short), ShadowToast.getTextOfLatestToast());
		// Nothing is shown, so the refused take never reaches the chat.
		assertEquals(0, shown(chat).size());
	}
}
