/*
 * Tests the two invite paths from the add-friend screen. The SMS test seeds a contacts provider
 * and makes one entry an existing friend on the server. It waits until that friend is stored
 * locally, so the picker can leave them out, then selects one contact and checks the SMS intent
 * the picker starts. The e-mail test only inspects the chooser intent the button starts.
 */
package com.zalbetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.activity.AddFriendActivity;
import com.zalbetia.activity.more.ChooseMultiContactDeviceActivity;
import com.zalbetia.common.Common;
import com.zalbetia.session.DeviceContacts;

/** Invite people from the phone's contacts by SMS, or anyone by e-mail. */
public class FriendInviteTest extends FriendsTestBase {

	@Test
	public void invitesPhoneContactsWhoAreNotFriendsBySms() throws Exception {
		// Registers DeviceContacts under the contacts authority, so the picker reads these three
		// entries.
		DeviceContacts book = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		book.add("An Nguyen", "0912 000 001");
		// Same number as the server user below, written with a plus and spaces; it must still be
		// recognised as the friend and hidden.
		book.add("Lan Tran", "+84 900 000 201");
		book.add("Minh Pham", "0913 000 003");
		final int lan = server.addUser("84900000201", "secret", "Lan Tran");
		server.makeFriends(me, lan);
		signIn();
		// the friend list comes after the login
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.messageDb.getContactByUserId(lan) != null;
			}
		}));
		AddFriendActivity add = start(AddFriendActivity.class);
		add.findViewById(R.id.v_invite_sms).performClick();
		final ChooseMultiContactDeviceActivity screen = start(ChooseMultiContactDeviceActivity.class,
				started(add, ChooseMultiContactDeviceActivity.class));
		final ListView list = (ListView) screen.findViewById(R.id.contacts);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return list.getAdapter() != null;
			}
		}));
		List<String> names = new ArrayList<String>();
		List<View> rows = rows(list);
		int an = -1;
		// Collects visible contact names and keeps in an the index of the first one, because
		// non-contact rows can sit among the entries and shift indexes.
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).findViewById(R.id.v_contact_row).getVisibility() == View.VISIBLE) {
				names.add(text(rows.get(i), R.id.contactName));
				an = names.size() == 1 ? i : an;
			}
		}
		assertEquals("[An Nguyen, Minh Pham]", names.toString());

		// Clicking by the index found above selects the first listed contact.
		list.performItemClick(null, an, an);
		assertEquals("1/20", text(screen, R.id.tv_num_selected));
		screen.findViewById(R.id.btn_menu_right).performClick();
		confirm();
		Intent sms = started(screen, Intent.ACTION_VIEW);
		// The number is sent with its spaces removed, so 0912 000 001 becomes 0912000001, followed
		// by a semicolon.
		assertEquals("sms:0912000001;", sms.getDataString());
		// The body is expected to contain my own number, ME.
		assertEquals("Add me (" + ME + ") and chat for free: https://play.google.com/store/apps/details?id=com.evriza",
				sms.getStringExtra("sms_body"));
	}

	@Test
	public void invitesByEmail() {
		AddFriendActivity add = start(AddFriendActivity.class);
		add.findViewById(R.id.v_invite_email).performClick();
		// The e-mail intent arrives wrapped in a chooser and is taken out of EXTRA_INTENT before
		// checking.
		Intent chooser = started(add, Intent.ACTION_CHOOSER);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Chat with me", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Chat with me for free: https://play.google.com/store/apps/details?id=com.evriza",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
