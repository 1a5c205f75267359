/*
 * Logs in a user the test server knows, opens the info screen, changes name, status, gender and
 * birthday, and saves with the right menu button. It then checks the stored contact and the last
 * UPDATE_USER_INFO packet the server received.
 */
package com.zalbetia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.activity.InfoActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.ServiceType;

public class ProfileTest extends AppTestBase {

	@Test
	public void editsNameStatusGenderAndBirthday() {
		server.addUser("84900000021", "secret", "An");
		// The user id that login returns is the key the contact lookups below use.
		final int me = login("84900000021", Utils.md5("secret"));
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();

		((EditText) info.findViewById(R.id.et_name)).setText("An Nguyen");
		((EditText) info.findViewById(R.id.et_status)).setText("busy");
		info.findViewById(R.id.rdb_female).performClick();
		info.findViewById(R.id.tv_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 here is May: 15 May 1990.
		picker.updateDate(1990, 4, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		info.findViewById(R.id.btn_menu_right).performClick();

		// Saving does not finish within the click, so this polls until the local contact carries
		// the new name; the other fields are read only after that.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				Contact c = Common.messageDb.getContactByUserId(me);
				return c != null && "An Nguyen".equals(c.getFullName());
			}
		}));
		Contact c = Common.messageDb.getContactByUserId(me);
		assertEquals("busy", c.getStatusMessage());
		// 1 follows from the click on the female radio button above.
		assertEquals(1, c.getSex());
		// Received.last gives the text after the first two space-separated fields of the last
		// UPDATE_USER_INFO line, or null; the assertion shows that text when it fails.
		String sent = Received.last(server, ServiceType.UPDATE_USER_INFO);
		assertTrue(sent, sent.contains("\"fullname\":\"An Nguyen\"") && sent.contains("\"sex\":1"));
	}
}
