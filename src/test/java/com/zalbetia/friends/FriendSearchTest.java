/*
 * Drives the add-friend-by-phone screen end to end, signed in as the account me. screenWithCountry
 * opens the screen and chooses a country through the country picker, and search types a number and
 * taps add. Each test then checks what followed: the started profile screen, the USER_INFO packet
 * the server got, or the toast shown. The expected usernames show the typed number joined with the
 * chosen country's code; for example, 0912 345 678 under Vietnam(+84) becomes 84912345678.
 */
package com.zalbetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.activity.AddFriendByPhoneActivity;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.more.ChooseCountryCodeActivity;
import com.zalbetia.network.packet.ServiceType;

/** Find a user by phone number, with the country picker; unknown and invalid numbers. */
public class FriendSearchTest extends FriendsTestBase {

	/**
	 * Filters the picker by country name and clicks position 0, so the name must put that country
	 * in the first row. The picker must then be finishing. Its result intent is handed back to the
	 * screen by hand, because the two activities are started separately and nothing delivers it
	 * otherwise.
	 */
	private AddFriendByPhoneActivity screenWithCountry(String country) {
		AddFriendByPhoneActivity screen = start(AddFriendByPhoneActivity.class);
		screen.findViewById(R.id.v_country_code).performClick();
		Intent pick = started(screen, ChooseCountryCodeActivity.class);
		ChooseCountryCodeActivity picker = start(ChooseCountryCodeActivity.class, pick);
		((EditText) picker.findViewById(R.id.et_search)).setText(country);
		ListView list = (ListView) picker.findViewById(R.id.lv_country);
		shadowOf(list).performItemClick(0);
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		return screen;
	}

	private void search(AddFriendByPhoneActivity screen, String number) {
		((EditText) screen.findViewById(R.id.txt_username)).setText(number);
		screen.findViewById(R.id.btn_add_friend).performClick();
	}

	@Test
	public void findsAUserByPhoneNumber() {
		signIn();
		// The account is stored under the full international form, and the profile that opens must
		// carry the id addUser returned.
		int lan = server.addUser("84912345678", "x", "Lan");
		AddFriendByPhoneActivity screen = screenWithCountry("Vietnam");
		assertEquals("Vietnam(+84)", ((TextView) screen.findViewById(R.id.tv_country_code)).getText().toString());
		search(screen, "0912 345 678");
		Intent info = started(screen, FriendInfoActivity.class);
		assertEquals(lan, info.getIntExtra("userId", 0));
		assertTrue(serverGot(ServiceType.USER_INFO.getValue(), me, "\"username\":\"84912345678\""));
	}

	@Test
	public void localNumberStartingWith84KeepsItOutsideVietnam() {
		signIn();
		// Under Thailand, a typed number that itself begins with 84 still gets 66 in front, giving
		// 66841234567; it is not read as already carrying Vietnam's code.
		int somchai = server.addUser("66841234567", "x", "Somchai");
		AddFriendByPhoneActivity screen = screenWithCountry("Thailand");
		search(screen, "84 123 4567");
		Intent info = started(screen, FriendInfoActivity.class);
		assertEquals(somchai, info.getIntExtra("userId", 0));
		assertTrue(serverGot(ServiceType.USER_INFO.getValue(), me, "\"username\":\"66841234567\""));
	}

	@Test
	public void unknownNumberIsNotFound() {
		signIn();
		AddFriendByPhoneActivity screen = screenWithCountry("Vietnam");
		// The toast quotes the number in the form it was searched, 84912345679, which no account
		// has.
		search(screen, "0912345679");
		assertTrue(toastShown("84912345679 was not found"));
	}

	@Test
	public void numberTooLongWithItsCountryCodeIsAnInvalidSearch() {
		signIn();
		AddFriendByPhoneActivity screen = screenWithCountry("Vietnam");
		// Fifteen digits with no leading 0, joined with 84, are answered with the invalid-search
		// toast rather than a not-found one.
		search(screen, "123456789012345");
		assertTrue(toastShown("Invalid search"));
	}

	@Test
	public void invalidNumberIsRefused() {
		signIn();
		AddFriendByPhoneActivity screen = screenWithCountry("Vietnam");
		// A leading 0 followed by fifteen digits is refused with its own toast, different from the
		// over-long case above.
		search(screen, "0123456789012345");
		assertTrue(toastShown("Invalid phone number"));
	}
}
