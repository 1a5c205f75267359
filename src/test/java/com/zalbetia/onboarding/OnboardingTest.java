package com.zalbetia.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.activity.StartEnterPhoneNumberActivity;
import com.zalbetia.activity.StartUpdateNameActivity;
import com.zalbetia.activity.StartVerifyCodeActivity;
import com.zalbetia.common.Common;

import stubserver.StubServer;

/** Registration with a phone number and the checks on the number (jobs A4). */
public class OnboardingTest extends AppTestBase {

	/** Waits until the activity starts another one and returns its intent. */
	static Intent next(final Activity activity) {
		assertTrue("no screen started", waitFor(new Condition() {
			public boolean holds() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		}));
		return shadowOf(activity).getNextStartedActivity();
	}

	StartEnterPhoneNumberActivity enterPhone(String tel) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso("vn");
		final StartEnterPhoneNumberActivity screen = Robolectric.buildActivity(StartEnterPhoneNumberActivity.class)
				.setup().get();
		waitFor(new Condition() {
			public boolean holds() {
				return ((TextView) screen.findViewById(R.id.tv_country_code)).getText().toString().contains("84");
			}
		});
		((CheckBox) screen.findViewById(R.id.chk_agree)).setChecked(true);
		((TextView) screen.findViewById(R.id.txt_tel)).setText(tel);
		screen.findViewById(R.id.btn_next).performClick();
		return screen;
	}

	@Test
	public void registersWithThePhoneNumberAndTheSmsCode() throws Exception {
		StartEnterPhoneNumberActivity screen = enterPhone("0912345678");
		Phone.tapDialog(R.id.btn_positive);
		Intent verify = next(screen);
		assertEquals(StartVerifyCodeActivity.class.getName(), verify.getComponent().getClassName());

		StartVerifyCodeActivity verifyScreen = Robolectric.buildActivity(StartVerifyCodeActivity.class, verify)
				.setup().get();
		String[] sms = StubServer.lastSms();
		assertEquals("84912345678", sms[0]);
		Phone.receiveSms(StubServer.SMS_SENDER, sms[1]);
		Intent name = next(verifyScreen);
		assertEquals(StartUpdateNameActivity.class.getName(), name.getComponent().getClassName());
		int id = server.userId("84912345678");
		assertEquals(id, Common.userId);
		assertTrue(server.isOnline(id));
		assertTrue(verifyScreen.getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE)
				.getString("com.evriza.phone_token", "").length() > 0);
	}
}
