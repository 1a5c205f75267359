/*
 * Opens a one-to-one chat with the picked contact instead of returning a result. It does not
 * finish, so the picker stays on the back stack. Picking one's own account shows a toast and opens
 * nothing.
 */
package com.zalbetia.activity.more;

import android.content.Intent;
import android.widget.Toast;

import com.evriza.R;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Contact;

public class ChooseOneContactChatActivity extends BaseChooseContactActivity {

	@Override
	public void selectOneContact(Contact contact) {
		if (contact.getUserId() == Common.userId) {
			Toast makeText = Toast.makeText(getBaseContext(), getResources()
				.getString(R.string.cannot_chat_yourself), Toast.LENGTH_LONG);
			makeText.show();
		}
		else {
			Intent intent = new Intent(getBaseContext(), ChatActivity.class);
			intent.putExtra("userId", contact.getUserId());
			startActivity(intent);
		}
	}
}
