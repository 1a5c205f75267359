/*
 * Returns a picked contact to the caller as "userId" plus the Contact object on the launching
 * intent with RESULT_OK, then finishes. Picking one's own account shows a toast and leaves the
 * picker open.
 */
package com.zalbetia.activity.more;

import android.content.Intent;
import android.widget.Toast;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Contact;

public class ChooseOneContactActivity extends BaseChooseContactActivity {

	@Override
	public void selectOneContact(Contact contact) {
		if (contact.getUserId() == Common.userId) {
			Toast makeText = Toast.makeText(getBaseContext(), getResources()
				.getString(R.string.cannot_chat_yourself), Toast.LENGTH_LONG);
			makeText.show();
		}
		else {
			Intent intent = getIntent();
			intent.putExtra("userId", contact.getUserId());
			intent.putExtra("contact", contact);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
