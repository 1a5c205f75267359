package com.zalbetia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.StartEnterPhoneNumberActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.chat.ChatTestBase;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.network.worker.message.HaveMessage;

/**
 * The helpers' rules as their callers use them: the packet a typed text becomes, the contacts list's
 * sections, the phone-entry screen's country and number checks, the chats list's dates.
 * Me (An) and my friend Binh as a second client come from ChatTestBase.
 */
public class UtilsRulesTest extends ChatTestBase {

	/** A Vietnamese text with an emoji reaches the friend byte for byte, under the id the chat shows. */
	@Test
	public void typedTextBecomesTheMessagePacket() throws Exception {
		signIn();
		final ChatActivity chat = openChat(binh, "Binh");
		String text = "Ch\u00e0o B\u00ecnh, \u0111i \u0103n ph\u1edf kh\u00f4ng? \uD83C\uDF5C";
		((EditText) chat.findViewById(R.id.et_chat)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();

		Packet got = receive(b, ServiceType.HAVE_MESSAGE);
		final int msgId = shown(chat).get(0).getMsgId();
		ByteBuffer data = ByteBuffer.wrap(got.getData());
		assertEquals(msgId, data.getInt());
		assertEquals(me, data.getInt());
		assertEquals(text, new String(got.getData(), 8, got.getLength() - 8, "UTF-8"));
		// the server's "sent" answer finds the message and its resend timer (keyed on the packet's id)
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return shown(chat).get(0).getState() == 2;
			}
		}));
		assertTrue(PacketSenderThread.timerTasks.toString(), PacketSenderThread.timerTasks.isEmpty());
	}

	/** The contacts list (ContactFragment): sorted by name, a letter section before each run, "#" for the rest; a search gets its own. */
	@Test
	public void contactSectionsFollowTheSortedNames() {
		contact(11, "Lan Tr\u1ea7n", "Lan Tran", null);
		contact(12, "\u00c1nh Nguy\u1ec5n", "Anh Nguyen", null);
		contact(13, "\u0110\u1ee9c", "Duc", null);
		contact(14, "anna", "anna", null);
		contact(15, "007 Bond", "007 Bond", null);
		contact(16, "B\u00ecnh", "Binh", "Zed");
		contact(me, "An", "An", null);
		List<Contact> contacts = Common.messageDb.getAllFriends(me);
		Utils.addContactStatus(contacts);
		Utils.addContactHeader(contacts);
		assertEquals("[#, 007 Bond, A, \u00c1nh Nguy\u1ec5n, anna, D, \u0110\u1ee9c, L, Lan Tr\u1ea7n, Z, Zed]", rows(contacts));

		List<Contact> found = Utils.findContactByName(contacts, "an");
		Utils.addContactHeader(found);
		assertEquals("[A, \u00c1nh Nguy\u1ec5n, anna, L, Lan Tr\u1ea7n]", rows(found));
	}

	/** The saved dial code +1 is Canada's and the United States': the phone's locale picks one. The number must be digits. */
	@Test
	public void phoneEntryFindsTheCountryByDialCodeAndChecksTheNumber() {
		prefs().edit().putString("countryCode", "+1").commit();
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		StartEnterPhoneNumberActivity screen;
		try {
			screen = start(StartEnterPhoneNumberActivity.class, null);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("United States(+1)", text(screen, R.id.tv_country_code));

		((CheckBox) screen.findViewById(R.id.chk_agree)).setChecked(true);
		((EditText) screen.findViewById(R.id.txt_tel)).setText("416-555-0199");
		screen.findViewById(R.id.btn_next).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_error).getVisibility());
		assertEquals(screen.getString(R.string.phone_invalid), text(screen, R.id.tv_error));

		((EditText) screen.findViewById(R.id.txt_tel)).setText("4165550199");
		screen.findViewById(R.id.btn_next).performClick();
		String confirm = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString();
		assertTrue(confirm, confirm.contains("+1 4165550199"));
		ShadowDialog.getLatestDialog().dismiss();
	}

	/** The chats list dates a conversation by its last message: the time today, the day this year, the full date before. */
	@Test
	public void chatListDatesTodayThisYearAndBefore() throws Exception {
		int chi = server.addUser("84900000503", "secret", "Chi");
		int dung = server.addUser("84900000504", "secret", "Dung");
		server.makeFriends(me, chi);
		server.makeFriends(me, dung);
		signIn();
		Date now = new Date();
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_YEAR, day.get(Calendar.DAY_OF_YEAR) == 1 ? 2 : 1);
		// as the offline queue hands them on, each with its own time
		HaveMessage.haveMsg("now", 1, binh, now, 2);
		HaveMessage.haveMsg("this year", 1, chi, day.getTime(), 2);
		HaveMessage.haveMsg("long ago", 1, dung, new SimpleDateFormat("yyyyMMddHHmm").parse("201305170830"), 2);

		HomeActivity home = start(HomeActivity.class, null);
		final ListView chats = (ListView) home.findViewById(R.id.lv_chat);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return chats.getAdapter() != null && chats.getAdapter().getCount() == 3;
			}
		}));
		assertEquals(new SimpleDateFormat("HH:mm").format(now), time(chats, binh));
		assertEquals(new SimpleDateFormat("dd/MM").format(day.getTime()), time(chats, chi));
		assertEquals("17/05/2013", time(chats, dung));
	}

	/** A friend as the friend list stores one. */
	private static void contact(int userId, String fullname, String ascii, String alias) {
		Contact c = new Contact();
		c.setUserId(userId);
		c.setFullName(fullname);
		c.setFullnameAscii(ascii);
		c.setAliasName(alias);
		c.setRel(1);
		Common.messageDb.saveContact(c);
	}

	/** The rows as ContactAdapter shows them: a header's label, else the alias or the name. */
	private static String rows(List<Contact> contacts) {
		List<String> rows = new ArrayList<String>();
		for (Contact c : contacts) {
			String name = c.getAliasName();
			rows.add(name == null || name.length() == 0 ? c.getFullName() : name);
		}
		return rows.toString();
	}

	private static String time(ListView chats, int userId) {
		for (int i = 0; i < chats.getAdapter().getCount(); i++) {
			if (((Conversation) chats.getAdapter().getItem(i)).getUserId() == userId) {
				return ((TextView) chats.getAdapter().getView(i, null, chats).findViewById(R.id.tv_time)).getText().toString();
			}
		}
		return null;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
