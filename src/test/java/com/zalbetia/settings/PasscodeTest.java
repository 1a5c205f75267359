/*
 * Drives the passcode screens opened from PrivateSettingActivity by pressing their on-screen digit
 * keys. Tests seed or read the "com.evriza.passcode" preference and follow the screen that
 * settings starts; removal also feeds the entry screen's result back to settings, and auto-lock
 * runs the settings screen through its lifecycle, which is what makes the app ask for the passcode
 * or clear it.
 */
package com.zalbetia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.activity.personal.ChangePasscode;
import com.zalbetia.activity.personal.EnterPasscode;
import com.zalbetia.activity.personal.PrivateSettingActivity;
import com.zalbetia.activity.personal.SetPasscodeActivity;
import com.zalbetia.common.Common;
import com.zalbetia.util.UIUtils;

/** Set, change and remove the passcode; the auto-lock delay and the passcode asked for after it. */
public class PasscodeTest extends AppTestBase {

	/**
	 * Indexed by digit, so KEYS[7] is the key for 7; the order must stay 0 to 9.
	 */
	private static final int[] KEYS = { R.id.btn_number_0, R.id.btn_number_1, R.id.btn_number_2, R.id.btn_number_3,
			R.id.btn_number_4, R.id.btn_number_5, R.id.btn_number_6, R.id.btn_number_7, R.id.btn_number_8,
			R.id.btn_number_9 };

	@Before
	public void comeFromHome() throws Exception {
		// the settings are opened from the home screen, which the app has just left
		UIUtils.nameOfLastStoppedActivity = "HomeActivity";
		Common.timePasscode = System.currentTimeMillis();
	}

	/**
	 * Each character maps to its key by c - '0'; a non-digit character would index outside KEYS.
	 */
	private static void type(Activity screen, String digits) {
		for (char c : digits.toCharArray()) {
			screen.findViewById(KEYS[c - '0']).performClick();
		}
	}

	private static String prompt(Activity screen) {
		return ((TextView) screen.findViewById(R.id.tv_pin)).getText().toString();
	}

	/**
	 * An empty string means no passcode is stored.
	 */
	private static String passcode() {
		return prefs().getString("com.evriza.passcode", "");
	}

	private ActivityController<PrivateSettingActivity> openSettings() {
		return Robolectric.buildActivity(PrivateSettingActivity.class).setup();
	}

	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void setPasscodeAfterAMismatchedReentry() {
		PrivateSettingActivity settings = openSettings().get();
		settings.findViewById(R.id.v_lock).performClick();
		SetPasscodeActivity set = next(settings, SetPasscodeActivity.class);
		type(set, "1234");
		// After four digits the screen asks for re-entry; a mismatch shows the incorrect prompt
		// and stores nothing, and typing 1234 again then matches the first entry, saves it and
		// finishes.
		assertEquals(set.getString(R.string.reenter_your_pin), prompt(set));
		type(set, "1243");
		assertEquals(set.getString(R.string.reenter_incorrect), prompt(set));
		assertEquals("", passcode());
		type(set, "1234");
		assertEquals("1234", passcode());
		assertTrue(set.isFinishing());
	}

	@Test
	public void keyboardStillTypesAfterTheScreenIsRecreated() {
		PrivateSettingActivity settings = openSettings().get();
		settings.findViewById(R.id.v_lock).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		ActivityController<SetPasscodeActivity> c = Robolectric.buildActivity(SetPasscodeActivity.class, intent)
				.setup();
		// turning the phone recreates the screen, and the system restores the keyboard fragment
		c.recreate();
		// The keys must still reach the recreated screen, so four digits move it to the re-entry
		// prompt.
		type(c.get(), "1234");
		assertEquals(c.get().getString(R.string.reenter_your_pin), prompt(c.get()));
	}

	@Test
	public void changePasscodeAfterAWrongOldOne() {
		prefs().edit().putString("com.evriza.passcode", "1234").commit();
		PrivateSettingActivity settings = openSettings().get();
		settings.findViewById(R.id.v_lock).performClick();
		ChangePasscode change = next(settings, ChangePasscode.class);
		// A wrong old passcode shows the incorrect prompt; then the right old one, the new one and
		// its repeat store 5678.
		type(change, "9999");
		assertEquals(change.getString(R.string.incorrect_pin), prompt(change));
		type(change, "1234");
		type(change, "5678");
		type(change, "5678");
		assertEquals("5678", passcode());
	}

	@Test
	public void removePasscode() {
		prefs().edit().putString("com.evriza.passcode", "1234").commit();
		PrivateSettingActivity settings = openSettings().get();
		settings.findViewById(R.id.v_remove_passcode).performClick();
		Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
		// Removal first asks for the current passcode through EnterPasscode, started for a result
		// and marked with request_enter_pin 999.
		assertEquals(999, ask.getIntExtra("request_enter_pin", 0));
		EnterPasscode enter = Robolectric.buildActivity(EnterPasscode.class, ask).setup().get();
		type(enter, "4321");
		assertEquals(enter.getString(R.string.incorrect_pin), prompt(enter));
		type(enter, "1234");
		assertTrue(enter.isFinishing());
		// Settings clears the passcode only once the result of EnterPasscode is passed back to it.
		shadowOf(settings).receiveResult(ask, shadowOf(enter).getResultCode(), shadowOf(enter).getResultIntent());
		assertEquals("", passcode());
	}

	@Test
	public void autoLockNowAsksForThePasscodeWhenTheAppComesBack() {
		prefs().edit().putString("com.evriza.passcode", "1234").commit();
		ActivityController<PrivateSettingActivity> c = openSettings();
		c.get().findViewById(R.id.v_auto_lock).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_now).performClick();
		assertEquals(c.get().getString(R.string.auto_lock_sum_now),
				((TextView) c.get().findViewById(R.id.tv_auto_lock_sum)).getText().toString());

		// With "now" chosen, leaving and coming back through the lifecycle must start
		// EnterPasscode at once.
		c.pause().stop().restart().start().resume();
		EnterPasscode enter = next(c.get(), EnterPasscode.class);
		// Reset first, so the assertion below shows that this entry set the flag.
		Common.confirmPinSuccessfully = false;
		type(enter, "1234");
		assertTrue(enter.isFinishing());
		assertTrue(Common.confirmPinSuccessfully);
	}

	@Test
	public void comingBackBeforeTheDelayAsksNothing() {
		prefs().edit().putString("com.evriza.passcode", "1234").commit();
		ActivityController<PrivateSettingActivity> c = openSettings();
		c.get().findViewById(R.id.v_auto_lock).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_30_second).performClick();
		// The 30-second choice is stored in milliseconds; coming back straight away is within that
		// delay, so no screen is started.
		assertEquals(30000L, prefs().getLong("com.evriza.passcode_time", 0));

		c.pause().stop().restart().start().resume();
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}
}
