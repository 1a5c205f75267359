/*
 * Checks privacy and push-notification settings against the stub server. Tests change a setting on
 * a screen and wait for the matching static in Common; where a second account is involved it
 * connects through TestClient, so the server's answer to it shows the setting took effect.
 */
package com.zalbetia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.personal.NotifySettingActivity;
import com.zalbetia.activity.personal.PrivateSettingActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.view.CustomSwitch;

/** Who may message me, being found on the same Wi-Fi, push-notification preferences. */
public class PrivacyTest extends AppTestBase {

	private int me;

	/**
	 * Adds the app's user and a second user, signs the app in as the first and connects the second
	 * directly; the caller closes that connection.
	 */
	private TestClient signInWithAStranger() throws Exception {
		me = server.addUser("84900000041", "secret", "An");
		server.addUser("84900000042", "secret", "Binh");
		login("84900000041", Utils.md5("secret"));
		return new TestClient("84900000042", Utils.md5("secret"));
	}

	@Test
	public void onlyFriendsMayReachMe() throws Exception {
		TestClient stranger = signInWithAStranger();
		PrivateSettingActivity settings = Robolectric.buildActivity(PrivateSettingActivity.class).setup().get();
		settings.findViewById(R.id.v_allow_message).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.v_friends_only).performClick();
		// The friends-only choice must set Common.privacyReceiveMessage to 2 and show the
		// only_friend text as the summary.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.privacyReceiveMessage == 2;
			}
		}));
		assertEquals(settings.getString(R.string.only_friend),
				((TextView) settings.findViewById(R.id.tv_msg_privacy_sum)).getText().toString());

		// A call invite from a non-friend is answered with a CALL_STATUS_CHANGE whose status is
		// -2.
		stranger.send(ServiceType.CALL_INVITE, "to", me, "callId", 5, "codec", "");
		assertEquals(-2, stranger.await(ServiceType.CALL_STATUS_CHANGE).getFieldInt("status"));
		stranger.close();
	}

	@Test
	public void hiddenFromTheSameWifi() throws Exception {
		TestClient neighbour = signInWithAStranger();
		neighbour.send(ServiceType.LIST_FRIEND_SAME_WIFI);
		// Before the switch the neighbour's same-Wi-Fi list names the app's user; after it the
		// reply is exactly an empty friends array.
		assertTrue(new String(neighbour.await(ServiceType.LIST_FRIEND_SAME_WIFI).getData(), "UTF-8").contains("\"userId\":" + me));

		PrivateSettingActivity settings = Robolectric.buildActivity(PrivateSettingActivity.class).setup().get();
		CustomSwitch wifi = (CustomSwitch) settings.findViewById(R.id.sw_public_wifi);
		assertTrue(wifi.getIsCheck());
		wifi.performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return !Common.privacyAllowFindWifi;
			}
		}));
		neighbour.send(ServiceType.LIST_FRIEND_SAME_WIFI);
		assertEquals("{\"friends\":[]}", new String(neighbour.await(ServiceType.LIST_FRIEND_SAME_WIFI).getData(), "UTF-8"));
		neighbour.close();
	}

	@Test
	public void friendRequestPushesOff() {
		server.addUser("84900000043", "secret", "Chi");
		login("84900000043", Utils.md5("secret"));
		final NotifySettingActivity screen = Robolectric.buildActivity(NotifySettingActivity.class).setup().get();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// Zero is View.VISIBLE; the push switches are read only once that section is
				// shown.
				return screen.findViewById(R.id.v_push).getVisibility() == 0;
			}
		}));
		CustomSwitch request = (CustomSwitch) screen.findViewById(R.id.sw_add_friend);
		assertTrue(request.getIsCheck());
		request.performClick();
		// The default of true makes only a stored false pass; a new screen must then show the
		// friend-request switch off and leave the accept switch on.
		assertFalse(prefs().getBoolean("pushNotiFriendRequest", true));

		final NotifySettingActivity again = Robolectric.buildActivity(NotifySettingActivity.class).setup().get();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return again.findViewById(R.id.v_push).getVisibility() == 0;
			}
		}));
		assertFalse(((CustomSwitch) again.findViewById(R.id.sw_add_friend)).getIsCheck());
		assertTrue(((CustomSwitch) again.findViewById(R.id.sw_accept_friend)).getIsCheck());
	}
}
