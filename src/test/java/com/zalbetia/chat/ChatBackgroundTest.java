/*
 * Follows the per-conversation background: the chat opens the theme picker for a result, a theme
 * is picked and set, the choice is saved on the friend's user row only, and the chat shows an
 * image once the picker's result is handed back.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.activity.personal.BackGroundActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Utils;
import com.zalbetia.database.handler.UserHandler;

public class ChatBackgroundTest extends AppTestBase {

	/** The side menu's theme picker sets a background for this conversation only, and the chat shows it. */
	@Test
	public void setsTheChatBackground() throws Exception {
		int a = server.addUser("84900000101", "secret", "An");
		final int b = server.addUser("84900000102", "secret", "Binh");
		server.makeFriends(a, b);
		login("84900000101", Utils.md5("secret"));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", b).putExtra("fullname", "Binh")).setup().get();

		chat.findViewById(R.id.btn_change_theme).performClick();
		// This record keeps the request intent that receiveResult later has to match.
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(BackGroundActivity.class.getName(), pick.intent.getComponent().getClassName());
		BackGroundActivity themes = Robolectric.buildActivity(BackGroundActivity.class, pick.intent).setup().get();
		final ListView list = (ListView) themes.findViewById(R.id.list_theme);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// The list fills after setup, so the test waits until all 19 entries are there.
				return list.getAdapter() != null && list.getAdapter().getCount() == 19;
			}
		}));
		// Clicking the row view at index 3 picks the theme the assertion below expects as
		// bg_03.jpg.
		list.getAdapter().getView(3, null, list).performClick();
		final ImageView preview = (ImageView) themes.findViewById(R.id.imv_background);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return preview.getDrawable() != null;
			}
		}));
		themes.findViewById(R.id.btn_set_theme).performClick();
		assertTrue(themes.isFinishing());
		// The theme is stored on b's personal row; a has no row at all, so the setting stayed with
		// the one conversation.
		assertEquals("assets://theme_fullscreens/bg_03.jpg", UserHandler.getInstance(chat).getPersonalByUserId(b).getTheme());
		assertEquals(null, UserHandler.getInstance(chat).getPersonalByUserId(a));

		// Robolectric does not pass results between screens itself, so the picker's result intent
		// is delivered to the chat here.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(themes).getResultIntent());
		final ImageView background = (ImageView) chat.findViewById(R.id.im_background);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return background.getDrawable() != null;
			}
		}));
	}
}
