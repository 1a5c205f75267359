/*
 * Covers a number that already has an account: signInScreen goes through enterPhone and the
 * confirm dialog, and open then asserts that the app moved to sign-in rather than code
 * verification. Each test first adds its own user with a distinct number on the stub server, then
 * checks where the flow lands, Common.userId, and the stored login flag and password hash.
 */
package com.zalbetia.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.evriza.R;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.StartEnterPhoneNumberActivity;
import com.zalbetia.activity.StartResetPasswordActivity;
import com.zalbetia.activity.StartSigninActivity;
import com.zalbetia.activity.StartVerifyCodeActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;

import stubserver.StubServer;

/** An existing account: signing in and recovering a forgotten password. */
public class SignInTest extends OnboardingBase {

	/** The number is taken, so the phone-number screen hands over to sign-in. */
	StartSigninActivity signInScreen(String tel) {
		StartEnterPhoneNumberActivity screen = enterPhone(tel);
		Phone.tapDialog(R.id.btn_positive);
		return open(StartSigninActivity.class, next(screen));
	}

	@Test
	public void registeredNumberSignsInWithItsPassword() {
		// The server holds the number in its 84 form, while the screen is given the local
		// 0912000001; both must name the same user.
		int id = server.addUser("84912000001", "secret1", "An");
		StartSigninActivity signIn = signInScreen("0912000001");
		type(signIn, R.id.txt_password, "secret1");
		signIn.findViewById(R.id.btn_login).performClick();
		open(HomeActivity.class, next(signIn));
		assertEquals(id, Common.userId);
		assertTrue(server.isOnline(id));
		assertTrue(prefs().getBoolean("com.evriza.login", false));
		// The preferences are expected to hold Utils.md5 of the password rather than its text.
		assertEquals(Utils.md5("secret1"), prefs().getString("com.evriza.password", ""));
	}

	@Test
	public void wrongPasswordShowsTheLoginError() {
		server.addUser("84912000002", "secret1", "Binh");
		StartSigninActivity signIn = signInScreen("0912000002");
		type(signIn, R.id.txt_password, "secret2");
		signIn.findViewById(R.id.btn_login).performClick();
		waitForText(signIn, R.id.tv_error, R.string.login_fail_error_1);
		// A failed login must leave the login flag unset; false is also what getBoolean returns
		// when the key is absent.
		assertFalse(prefs().getBoolean("com.evriza.login", false));
	}

	@Test
	public void forgottenPasswordIsResetBySms() throws Exception {
		int id = server.addUser("84912000003", "secret1", "Cuong");
		StartSigninActivity signIn = signInScreen("0912000003");
		signIn.findViewById(R.id.tv_forgot_pass).performClick();
		Phone.tapDialog(R.id.btn_positive);
		StartVerifyCodeActivity verify = open(StartVerifyCodeActivity.class, next(signIn));
		assertEquals("84912000003", StubServer.lastSms()[0]);
		// Element 1 of lastSms is the message text; element 0, checked just above, is the
		// recipient.
		Phone.receiveSms(StubServer.SMS_SENDER, StubServer.lastSms()[1]);

		StartResetPasswordActivity reset = open(StartResetPasswordActivity.class, next(verify));
		type(reset, R.id.et_new_pass, "newpass");
		type(reset, R.id.et_renew_pass, "newpass");
		reset.findViewById(R.id.btn_update).performClick();
		open(HomeActivity.class, next(reset));
		assertEquals(id, Common.userId);
		assertEquals(Utils.md5("newpass"), prefs().getString("com.evriza.password", ""));
	}
}
