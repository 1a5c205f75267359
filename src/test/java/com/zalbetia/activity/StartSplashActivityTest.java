package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class StartSplashActivityTest {

	@Test
	public void firstStartShowsTheIntroduction() {
		StartSplashActivity splash = Robolectric.setupActivity(StartSplashActivity.class);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartIntroduceActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(StartIntroduceActivity.class, next).setup();
	}

	@Test
	public void signedInUserGoesHome() {
		StartSplashActivity splash = Robolectric.buildActivity(StartSplashActivity.class).get();
		splash.getApplicationContext().getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE).edit()
				.putBoolean("com.evriza.login", true).commit();
		Robolectric.buildActivity(StartSplashActivity.class).setup();
	}
}
