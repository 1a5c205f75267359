/*
 * Tests the signed-in account screens: logging out, creating a first password for an account made
 * by SMS only, changing the password, and the checks that refuse a change. Helpers sign a user in
 * and write the preferences the app reads for a saved login. Others scan the lines the test server
 * logged for a given service and user, or open the password screen through the profile screen. A
 * password change counts as working only when a fresh TestClient logs in with the new hash and
 * gets the same user id.
 */
package com.zalbetia.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;

import com.evriza.R;
import com.zalbetia.TestClient;
import com.zalbetia.activity.ChangePassWordActivity;
import com.zalbetia.activity.CreatePasswordActivity;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.InfoActivity;
import com.zalbetia.activity.StartEnterPhoneNumberActivity;
import com.zalbetia.activity.StartIntroduceActivity;
import com.zalbetia.activity.StartSplashActivity;
import com.zalbetia.common.Constant;
import com.zalbetia.common.NetworkCommon;
import com.zalbetia.common.Utils;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.util.HttpUtil;

/** The signed-in account: log out, create a password, change it. */
public class AccountTest extends OnboardingBase {

	/**
	 * Creates the account on the server and logs in with the MD5 of the password. It then stores
	 * the login flag, the user id and the password hash in the preferences, as a saved login holds
	 * them, and returns the new user id.
	 */
	int signedIn(String phone, String password) {
		int id = server.addUser(phone, password, "Hoa");
		login(phone, Utils.md5(password));
		prefs().edit().putBoolean("com.evriza.login", true).putInt("com.evriza.userid", id)
				.putString("com.evriza.password", Utils.md5(password)).commit();
		return id;
	}

	/** An account made by SMS only, signed in with its phone token as after registering. */
	int signedInWithTokenOnly(String countryCode, String tel) throws Exception {
		// Registers the number and reads back the SMS code the server issued for the country code
		// plus number. Posting that code activates the phone, and the returned phoneToken is put
		// in NetworkCommon before logging in with an empty password.
		Utils.doRegister(countryCode, tel, 0, "en");
		Map<String, String> form = new HashMap<String, String>();
		form.put("countryCode", countryCode);
		form.put("phoneNumber", tel);
		form.put("code", server.smsCode(countryCode + tel));
		NetworkCommon.phoneToken = new JSONObject(HttpUtil.httpPost(Constant.URL_ACTIVE_VIA_PHONE, form))
				.getString("phoneToken");
		return login(countryCode + tel, "");
	}

	boolean serverGot(int service, int userId) {
		for (String line : server.received()) {
			// The space after the user id keeps ids apart: for service 40 and user 12 the prefix
			// is "40 12 ", which does not match a line starting "40 123 ".
			if (line.startsWith(service + " " + userId + " ")) {
				return true;
			}
		}
		return false;
	}

	void waitForDialog(final int id, final String text) {
		assertTrue(text + " not shown", waitFor(new Condition() {
			public boolean holds() {
				// Polled until the dialog's text view shows exactly this text.
				return text.equals(Phone.dialogText(id));
			}
		}));
	}

	/** Home › My info › change password: the server decides which password screen opens. */
	<T extends Activity> T passwordScreen(Class<T> screen) {
		InfoActivity info = open(InfoActivity.class);
		info.findViewById(R.id.btn_change_pass).performClick();
		// next(info) is the intent the profile screen started; the caller names the screen class
		// it expects the server's answer to have opened.
		return open(screen, next(info));
	}

	@Test
	public void logOutClearsTheSavedLogin() {
		final int id = signedIn("84912000021", "secret1");
		// Adds saved flags and a current password, so logout is checked against a fuller saved
		// state than signedIn writes.
		prefs().edit().putBoolean("com.evriza.is_update_name", true).putBoolean("com.evriza.is_reset_password", true)
				.putString("com.evriza.current_password", Utils.md5("secret1")).commit();
		HomeActivity home = open(HomeActivity.class);
		home.findViewById(R.id.v_logout).performClick();
		Phone.tapDialog(R.id.btn_positive);
		open(StartEnterPhoneNumberActivity.class, next(home));
		// Both service 138 and service 40 must have reached the server from this user.
		assertTrue(serverGot(138, id));
		assertTrue(serverGot(40, id));
		// With a default of true, the flag must actually be stored as false; a missing key would
		// also fail.
		assertFalse(prefs().getBoolean("com.evriza.login", true));
		assertFalse(prefs().contains("com.evriza.password"));
		// The server is polled until it no longer counts the user as online.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return !server.isOnline(id);
			}
		}));
		// Starting again from the splash screen must lead through the intro to phone entry, as it
		// does for a user with no saved login.
		StartSplashActivity splash = open(StartSplashActivity.class);
		StartIntroduceActivity intro = open(StartIntroduceActivity.class, next(splash));
		intro.findViewById(R.id.btn_next).performClick();
		open(StartEnterPhoneNumberActivity.class, next(intro));
	}

	@Test
	public void tokenOnlyAccountCreatesAPassword() throws Exception {
		int id = signedInWithTokenOnly("84", "912000022");
		CreatePasswordActivity create = passwordScreen(CreatePasswordActivity.class);
		type(create, R.id.et_new_pass, "created1");
		type(create, R.id.et_renew_pass, "created1");
		create.findViewById(R.id.btn_save).performClick();
		// Creation counts as done once the success dialog shows; the login below then proves the
		// server took the new password.
		waitForDialog(R.id.tv_content, create.getString(R.string.change_pass_success));
		TestClient other = new TestClient("84912000022", Utils.md5("created1"));
		assertEquals(id, other.userId);
		other.close();
	}

	@Test
	public void passwordIsChanged() throws Exception {
		final int id = signedIn("84912000023", "secret1");
		ChangePassWordActivity change = passwordScreen(ChangePassWordActivity.class);
		type(change, R.id.et_current_pass, "secret1");
		type(change, R.id.et_new_pass, "secret2");
		type(change, R.id.et_renew_pass, "secret2");
		change.findViewById(R.id.btn_save).performClick();
		waitForDialog(R.id.tv_content, change.getString(R.string.change_pass_success));
		assertEquals(Utils.md5("secret2"), prefs().getString("com.evriza.password", ""));
		// Dropping every connection makes the app reconnect, and the wait below requires it to log
		// in again with the new hash.
		server.dropConnections();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return server.received().toString().contains("\"password\":\"" + Utils.md5("secret2"))
						&& ConnectionManager.loggedInSlaveServer && server.isOnline(id);
			}
		}));
		TestClient other = new TestClient("84912000023", Utils.md5("secret2"));
		assertEquals(id, other.userId);
		other.close();
	}

	@Test
	public void changePasswordOpensOnEveryTapAndTheProfileStillSaves() {
		signedIn("84912000026", "secret1");
		final InfoActivity info = open(InfoActivity.class);
		// Two rounds, so the password screen must open on a second tap as well as the first.
		for (int i = 0; i < 2; i++) {
			info.findViewById(R.id.btn_change_pass).performClick();
			open(ChangePassWordActivity.class, next(info)).onBackPressed();
		}
		type(info, R.id.et_name, "Hoa Tran");
		// The profile must still save after the password screens were opened and closed.
		info.findViewById(R.id.btn_menu_right).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return info.getString(R.string.update_userinfo_success).equals(ShadowToast.getTextOfLatestToast());
			}
		}));
	}

	@Test
	public void wrongCurrentPasswordIsRefused() {
		signedIn("84912000024", "secret1");
		// Opened directly, without the profile screen, since only the current-password check is
		// under test.
		ChangePassWordActivity change = open(ChangePassWordActivity.class);
		type(change, R.id.et_current_pass, "secret9");
		type(change, R.id.et_new_pass, "secret2");
		type(change, R.id.et_renew_pass, "secret2");
		change.findViewById(R.id.btn_save).performClick();
		waitForDialog(R.id.tv_content, change.getString(R.string.current_pass_incorrect));
		// The saved hash is still the old one after the refusal.
		assertEquals(Utils.md5("secret1"), prefs().getString("com.evriza.password", ""));
	}

	@Test
	public void differingNewPasswordsAreNotSent() {
		int id = signedIn("84912000025", "secret1");
		ChangePassWordActivity change = open(ChangePassWordActivity.class);
		type(change, R.id.et_current_pass, "secret1");
		type(change, R.id.et_new_pass, "secret2");
		type(change, R.id.et_renew_pass, "secret3");
		change.findViewById(R.id.btn_save).performClick();
		// Checked right after the tap with no wait: the mismatch is expected to be caught on the
		// phone.
		assertEquals(change.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
		// Service 98 must never have reached the server from this user.
		assertFalse(serverGot(98, id));
	}
}
