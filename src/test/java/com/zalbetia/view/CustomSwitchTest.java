package com.zalbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evriza.R;
import com.zalbetia.activity.personal.PrivateSettingActivity;
import com.zalbetia.common.Common;

/** The privacy switch reads its new state in its listener and puts the old one back when it can't be sent. */
@RunWith(RobolectricTestRunner.class)
public class CustomSwitchTest {

	@Test
	public void wifiSwitchStaysOnWithoutAConnection() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ActivityController<PrivateSettingActivity> screen = Robolectric.buildActivity(PrivateSettingActivity.class).setup();
		PrivateSettingActivity settings = screen.get();
		CustomSwitch wifi = (CustomSwitch) settings.findViewById(R.id.sw_public_wifi);
		// the screen sets the stored state with setCheck, which tells no listener
		assertTrue(wifi.getIsCheck());
		assertEquals(0, ShadowToast.shownToastCount());

		wifi.performClick();
		assertTrue(wifi.getIsCheck());
		assertTrue(Common.privacyAllowFindWifi);
		assertEquals(settings.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		// the screen stops listening for broadcasts, which outlive the test
		screen.pause().stop().destroy();
	}
}
