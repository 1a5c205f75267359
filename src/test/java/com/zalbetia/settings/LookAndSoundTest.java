/*
 * Checks the personal look and sound screens: the message preview and sound switches, the ringtone
 * dialog for message and notification sounds, the background theme, the sent bubble and the
 * own-avatar switch. Before each test the user signs in and a Personal row is stored, which the
 * screens read and write through Common.userDb and the shared Common.mPersonal. Screens opened
 * from ThemeActivity are built from the intent it started, through next.
 */
package com.zalbetia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.activity.personal.BackGroundActivity;
import com.zalbetia.activity.personal.BubbleChatActivity;
import com.zalbetia.activity.personal.MessageCallSettingActivity;
import com.zalbetia.activity.personal.SoundSettingActivity;
import com.zalbetia.activity.personal.ThemeActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Constant;
import com.zalbetia.common.ThemeCommon;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Personal;
import com.zalbetia.view.CustomSwitch;

/** Message sound and preview switches, the notification and message sounds, themes. */
public class LookAndSoundTest extends AppTestBase {

	/**
	 * The signed-in user's id, set before each test and passed to the sound screen as its "userId"
	 * extra.
	 */
	private int me;

	@Before
	public void signIn() throws Exception {
		// the phone plays every sound the app asks for
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public MediaInfo get(DataSource source) {
				return new MediaInfo(500, 0);
			}
		});
		me = server.addUser("84900000051", "secret", "An");
		login("84900000051", Utils.md5("secret"));
		// as the sign-in screen does: the user's own look and sound settings
		Common.mPersonal = new Personal();
		Common.mPersonal.setTheme("assets://theme_fullscreens/bg_00.jpg");
		Common.mPersonal.setUserId(me);
		Common.userDb.insertPersonal(Common.mPersonal);
	}

	/**
	 * Takes the activity the previous screen just started, checks its class, and builds it from
	 * that same intent so its extras arrive.
	 */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void messagePreviewAndSentSoundOff() {
		MessageCallSettingActivity screen = Robolectric.buildActivity(MessageCallSettingActivity.class).setup().get();
		((CustomSwitch) screen.findViewById(R.id.sw_new_msg_preview)).performClick();
		((CustomSwitch) screen.findViewById(R.id.sw_sent_msg_sound)).performClick();
		// The defaults of true mean a missing key would fail these checks; only a stored false
		// passes.
		assertFalse(prefs().getBoolean("com.evriza.new_msg_preview", true));
		assertFalse(prefs().getBoolean("com.evriza.sent_msg_sound", true));

		// A new instance must read the stored values: the preview switch stays off, while the
		// new-message sound switch, never touched, stays on.
		MessageCallSettingActivity again = Robolectric.buildActivity(MessageCallSettingActivity.class).setup().get();
		assertFalse(((CustomSwitch) again.findViewById(R.id.sw_new_msg_preview)).getIsCheck());
		assertTrue(((CustomSwitch) again.findViewById(R.id.sw_new_msg_sound)).getIsCheck());
	}

	@Test
	public void chooseMessageAndNotificationSounds() {
		Intent intent = new Intent().putExtra("userId", me);
		SoundSettingActivity screen = Robolectric.buildActivity(SoundSettingActivity.class, intent).setup().get();

		screen.findViewById(R.id.btn_message_sound).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_ringtone);
		// Position 0 is the first ringtone; confirming with btn_ok stores its resource path, which
		// ends in /raw/msg_received.
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		String sound = Common.userDb.getPersonalByUserId(me).getMessageSound();
		assertTrue(sound, sound.endsWith("/raw/msg_received"));

		screen.findViewById(R.id.btn_notify_sound).performClick();
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_ringtone);
		list.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// Choosing the same first item for notifications must store the same value and show
		// "BChat" as its label.
		assertEquals(sound, Common.userDb.getPersonalByUserId(me).getNotifySound());
		assertEquals("BChat", ((TextView) screen.findViewById(R.id.tv_notify_sound)).getText().toString());
	}

	/** Rule: with no settings stored yet, as after signing up, the first sound chosen is stored as mine. */
	@Test
	public void firstSoundIsStoredAsMine() {
		// Clearing the database and the shared Personal leaves no settings at all; the choice must
		// still create a stored row for this user.
		Common.userDb.clearData();
		Common.mPersonal = null;
		Intent intent = new Intent().putExtra("userId", me);
		SoundSettingActivity screen = Robolectric.buildActivity(SoundSettingActivity.class, intent).setup().get();
		screen.findViewById(R.id.btn_message_sound).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_ringtone)).performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(Common.userDb.getPersonalByUserId(me).getMessageSound().endsWith("/raw/msg_received"));
	}

	@Test
	public void backgroundBubbleAndAvatarDisplay() {
		ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class).setup().get();

		theme.findViewById(R.id.v_background_setting).performClick();
		BackGroundActivity background = next(theme, BackGroundActivity.class);
		final ListView themes = (ListView) background.findViewById(R.id.list_theme);
		// The theme list's adapter is set after the screen starts, so the test waits before
		// touching its rows.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return themes.getAdapter() != null;
			}
		}));
		// Clicking the row at position 3 and then setting it stores bg_03 both in the database and
		// in the shared Personal.
		themes.getAdapter().getView(3, null, themes).performClick();
		background.findViewById(R.id.btn_set_theme).performClick();
		assertEquals("assets://theme_fullscreens/bg_03.jpg", Common.userDb.getPersonalByUserId(me).getTheme());
		assertEquals("assets://theme_fullscreens/bg_03.jpg", Common.mPersonal.getTheme());

		theme.findViewById(R.id.v_bubble_chat_send_setting).performClick();
		BubbleChatActivity bubbles = next(theme, BubbleChatActivity.class);
		// One btn_next and then btn_select picks index 1 of send1.
		bubbles.findViewById(R.id.btn_next).performClick();
		bubbles.findViewById(R.id.btn_select).performClick();
		assertEquals(Constant.BubbleId.send1[1], ThemeCommon.bubbleSendId);

		// Compared with the value before the click, so the check holds whichever way the avatar
		// setting started.
		boolean shown = ThemeCommon.isDisplayMyAvatarOnChat;
		theme.findViewById(R.id.sw_display_my_avatar).performClick();
		assertEquals(!shown, ThemeCommon.isDisplayMyAvatarOnChat);
	}
}
