/*
 * Checks that the chat's message list makes the right row holder for each message type and reuses
 * a row passed back to it. It logs in, stores one message for each type from 1 to 17 in the local
 * database, and opens the chat with the other user. It then checks the resend button of failed
 * sent messages and the sent icon of location, audio and file rows as their state changes on a
 * reused row. The checks take the list row at index i to hold the message of type i, with row 0 of
 * type 0.
 */
package com.zalbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Constant;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.view.holder.*;

/** The chat shows every kind of message in its own row, and a sent one that failed with its resend button. */
public class MessageAdapterTest extends AppTestBase {

	/** The row holder of each message type, by type. */
	private static final Class<?>[] HOLDERS = { TimeHeaderHolder.class, MessageSendHolder.class,
			MessageToHolder.class, PhotoSendHolder.class, MessageSendHolder.class, LocationSendHolder.class,
			LocationToHolder.class, AudioSendHolder.class, AudioToHolder.class, StickerSendHolder.class,
			StickerToHolder.class, PhotoToHolder.class, AudioToHolder.class, MessageNotify.class,
			FileSendHolder.class, FileToHolder.class, CallToHolder.class, CallSendHolder.class };
	/** Sent types whose row offers a resend. */
	private static final int[] RESENDABLE = { 1, 3, 5, 7, 9, 14 };

	@Test
	public void eachTypeHasItsRowAndFailedOnesOfferResend() {
		int me = server.addUser("84900000071", "secret", "An");
		int binh = server.addUser("84900000072", "secret", "Binh");
		server.makeFriends(me, binh);
		login("84900000071", Utils.md5("secret"));
		// The message time uses the app's own date format, so the chat can parse it.
		String now = new SimpleDateFormat(Constant.DATETIME_FORMAT).format(new Date());
		// Starts at 1: type 0, the time header, is not stored, yet a type 0 row is expected at
		// index 0, which makes HOLDERS.length rows in all.
		for (int type = 1; type < HOLDERS.length; type++) {
			// Sent messages are the types whose holder name contains "Send", plus 13
			// (MessageNotify). For example, type 4 maps to MessageSendHolder and goes from me to
			// Binh, while type 2 maps to MessageToHolder and goes from Binh to me.
			boolean mine = HOLDERS[type].getSimpleName().contains("Send") || type == 13;
			IMMessage m = new IMMessage(mine ? me : binh, mine ? binh : me, "message " + type, now, type, 1);
			m.setMsgId(type);
			// Sent messages start at state -3, which shows the resend button on RESENDABLE rows;
			// received ones start at 2.
			m.setState(mine ? -3 : 2);
			m.setShortDate("10:00");
			// Sticker types 9 and 10 get an asset path; all other types get a file path.
			m.setPath(type == 9 || type == 10 ? "assets://01/01.png" : "/sdcard/none/" + type);
			m.setFileUrl("/sdcard/none/" + type);
			m.setLatitude("21.0");
			m.setLongitude("105.8");
			m.setAddress("Hoan Kiem");
			m.setDuration(2);
			Common.messageDb.insertMessage(m);
		}

		ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", binh).putExtra("fullname", "Binh")).setup();
		ChatActivity chat = screen.get();
		final ListView list = (ListView) chat.findViewById(R.id.lv_message);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// The adapter is set up later than the screen, so this waits until it holds all
				// HOLDERS.length rows.
				return list.getAdapter() != null && list.getAdapter().getCount() == HOLDERS.length;
			}
		}));
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			int type = ((IMMessage) adapter.getItem(i)).getType();
			View row = adapter.getView(i, null, list);
			// The holder that getView stores as the row's tag identifies which row layout was
			// made.
			assertEquals("type " + type, HOLDERS[type], row.getTag().getClass());
			// a row scrolled off comes back for the next message of its type
			assertSame(row, adapter.getView(i, row, list));
		}
		// Rows 1 and 2 are the first sent and the first received text messages, and both show
		// their body.
		assertEquals("message 1", text(adapter.getView(1, null, list), R.id.tv_message));
		assertEquals("message 2", text(adapter.getView(2, null, list), R.id.tv_message));

		for (int type : RESENDABLE) {
			// At state -3 the resend button shows. Once the state is set to 2 and the same row
			// view is bound again, the button must be hidden.
			View row = adapter.getView(type, null, list);
			assertEquals("type " + type, View.VISIBLE, row.findViewById(R.id.btn_resend).getVisibility());
			((IMMessage) adapter.getItem(type)).setState(2);
			adapter.getView(type, row, list);
			assertEquals("type " + type, View.GONE, row.findViewById(R.id.btn_resend).getVisibility());
		}
		// a location, audio or file row that showed a deleted message shows the next one's status again
		for (int type : new int[] { 5, 7, 14 }) {
			IMMessage m = (IMMessage) adapter.getItem(type);
			// A deleted message hides the sent icon. Binding the same row again with
			// MESSAGE_DELIVERED must show it again.
			m.setState(Constant.MESSAGE_DELETED);
			View row = adapter.getView(type, null, list);
			assertEquals("type " + type, View.GONE, row.findViewById(R.id.im_status_sent).getVisibility());
			m.setState(Constant.MESSAGE_DELIVERED);
			adapter.getView(type, row, list);
			assertEquals("type " + type, View.VISIBLE, row.findViewById(R.id.im_status_sent).getVisibility());
		}
		// the chat stops listening for broadcasts, which outlive the test
		screen.pause().stop().destroy();
	}

	/**
	 * Reads the text of the view with this id inside a row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
