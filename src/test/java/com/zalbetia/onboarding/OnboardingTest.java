/*
 * Walks a new user's first screens through OnboardingBase: each test opens a screen, acts on it,
 * then passes the intent from next to open, so every hop is checked by the started class's name.
 * Registration also plays the phone's part through Phone, then checks the new account on the stub
 * server and in the preferences.
 */
package com.zalbetia.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.evriza.R;
import com.zalbetia.activity.StartEnterPhoneNumberActivity;
import com.zalbetia.activity.StartIntroduceActivity;
import com.zalbetia.activity.StartUpdateNameActivity;
import com.zalbetia.activity.StartVerifyCodeActivity;
import com.zalbetia.activity.TermsAndConditionsActivity;
import com.zalbetia.common.Common;
import com.zalbetia.util.HttpUtil;

import stubserver.StubServer;

/** Before an account: the introduction, the terms and registering a phone number. */
public class OnboardingTest extends OnboardingBase {

	@Test
	public void introductionPagesLeadToPhoneEntry() {
		StartIntroduceActivity intro = open(StartIntroduceActivity.class);
		assertEquals(intro.getString(R.string.skip), text(intro, R.id.btn_next));
		((ViewPager) intro.findViewById(R.id.pager)).setCurrentItem(5);
		// The button label turns from skip to continue only after the pager moves to page index 5,
		// so it is polled rather than read at once.
		waitForText(intro, R.id.btn_next, R.string.continue_txt);
		intro.findViewById(R.id.btn_next).performClick();
		open(StartEnterPhoneNumberActivity.class, next(intro));
	}

	@Test
	public void termsLinkShowsTheServedTerms() {
		StartEnterPhoneNumberActivity screen = open(StartEnterPhoneNumberActivity.class);
		screen.findViewById(R.id.tv_agree).performClick();
		TermsAndConditionsActivity terms = open(TermsAndConditionsActivity.class, next(screen));
		String url = shadowOf((WebView) terms.findViewById(R.id.wv_usage)).getLastLoadedUrl();
		assertTrue(HttpUtil.httpGet(url).contains("Terms and conditions"));
	}

	@Test
	public void registersWithThePhoneNumberAndTheSmsCode() throws Exception {
		// Typed as 0912345678, the number must reach the server as 84912345678, with the 84 code
		// replacing the leading 0.
		StartEnterPhoneNumberActivity screen = enterPhone("0912345678");
		Phone.tapDialog(R.id.btn_positive);
		StartVerifyCodeActivity verify = open(StartVerifyCodeActivity.class, next(screen));
		String[] sms = StubServer.lastSms();
		assertEquals("84912345678", sms[0]);

		// Feeding back the code from the last SMS the stub sent lets the verify screen pick it up
		// as it would on a device.
		Phone.receiveSms(StubServer.SMS_SENDER, sms[1]);
		open(StartUpdateNameActivity.class, next(verify));
		int id = server.userId("84912345678");
		assertEquals(id, Common.userId);
		assertTrue(server.isOnline(id));
		assertTrue(prefs().getString("com.evriza.phone_token", "").length() > 0);
	}

	@Test
	public void invalidPhoneNumberIsRefused() {
		StartEnterPhoneNumberActivity screen = enterPhone("09123");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_error).getVisibility());
		assertEquals(screen.getString(R.string.phone_invalid), text(screen, R.id.tv_error));
		// No code may exist for 849123, the 84 form of 09123, which shows the refused number never
		// got as far as asking for an SMS.
		assertNull(server.smsCode("849123"));
	}
}
