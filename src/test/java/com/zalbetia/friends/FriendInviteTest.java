package com.zalbetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.activity.AddFriendActivity;
import com.zalbetia.activity.more.ChooseMultiContactDeviceActivity;

/** E13: invite people from the phone's contacts by SMS, or anyone by e-mail. */
public class FriendInviteTest extends FriendsTestBase {

	/** The phone's contacts provider, holding a few people's numbers. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor phones = new MatrixCursor(new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER });
			phones.addRow(new Object[] { 11, "An Nguyen", "0912 000 001" });
			phones.addRow(new Object[] { 12, "Lan Tran", "+84 900 000 201" });
			phones.addRow(new Object[] { 13, "Minh Pham", "0913 000 003" });
			return phones;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void invitesPhoneContactsWhoAreNotFriendsBySms() throws Exception {
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		int lan = server.addUser("84900000201", "secret", "Lan Tran");
		server.makeFriends(me, lan);
		signIn();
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
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).findViewById(R.id.v_contact_row).getVisibility() == View.VISIBLE) {
				names.add(text(rows.get(i), R.id.contactName));
				an = names.size() == 1 ? i : an;
			}
		}
		assertEquals("[An Nguyen, Minh Pham]", names.toString());

		list.performItemClick(null, an, an);
		assertEquals("1/20", text(screen, R.id.tv_num_selected));
		screen.findViewById(R.id.btn_menu_right).performClick();
		confirm();
		Intent sms = started(screen, Intent.ACTION_VIEW);
		assertEquals("sms:0912000001;", sms.getDataString());
		assertEquals("Add me (" + ME + ") and chat for free: https://play.google.com/store/apps/details?id=com.evriza",
				sms.getStringExtra("sms_body"));
	}

	@Test
	public void invitesByEmail() {
		AddFriendActivity add = start(AddFriendActivity.class);
		add.findViewById(R.id.v_invite_email).performClick();
		Intent chooser = started(add, Intent.ACTION_CHOOSER);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Chat with me", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Chat with me for free: https://play.google.com/store/apps/details?id=com.evriza",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
