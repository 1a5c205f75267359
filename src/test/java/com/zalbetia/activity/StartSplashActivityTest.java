/*
 * Checks that StartSplashActivity picks the first screen from boolean flags in the app's
 * preference file: with no flag it starts the introduction, and each named flag leads to its own
 * screen, which two tests then build to see it opens.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.content.Intent;

/** Launch routing: the saved preferences decide the first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartSplashActivityTest {

	/** Launches with the given preference flag set (null: none) and returns the screen started. */
	private static Intent launch(String flag) {
		// Robolectric gives each test a fresh application and preferences, so a flag set here does
		// not carry into the next test.
		if (flag != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE)
					.edit().putBoolean(flag, true).commit();
		}
		StartSplashActivity splash = Robolectric.setupActivity(StartSplashActivity.class);
		// The splash may start its next screen after a delay; two seconds of looper time let that
		// happen before the started intent is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstStartShowsTheIntroduction() {
		Intent next = launch(null);
		assertEquals(StartIntroduceActivity.class.getName(), next.getComponent().getClassName());
		// Building the introduction from the same intent checks it can be created with what the
		// splash passed.
		Robolectric.buildActivity(StartIntroduceActivity.class, next).setup();
	}

	@Test
	public void signedInUserGoesHome() {
		Intent next = launch("com.evriza.login");
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		// Tabs and pager pages are counted separately, and both are expected to be four.
		assertEquals(4, home.getSupportActionBar().getTabCount());
		assertEquals(4, ((android.support.v4.view.ViewPager) home.findViewById(com.evriza.R.id.pager)).getAdapter()
				.getCount());
	}

	@Test
	public void interruptedNameStepResumes() {
		assertEquals(StartUpdateNameActivity.class.getName(),
				launch("com.evriza.is_update_name").getComponent().getClassName());
	}

	@Test
	public void interruptedPasswordResetResumes() {
		assertEquals(StartResetPasswordActivity.class.getName(),
				launch("com.evriza.is_reset_password").getComponent().getClassName());
	}
}
