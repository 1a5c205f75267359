package com.zalbetia.call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;

import com.zalbetia.activity.solo.CallToActivity;

@RunWith(RobolectricTestRunner.class)
public class TmpDebugTest {
	@Test
	public void t() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public MediaInfo get(DataSource source) {
				return new MediaInfo(600000, 0);
			}
		});
		System.out.println("BUILD");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CallToActivity.class).putExtra("userId", 5).putExtra("call_id", 3);
		Robolectric.buildActivity(CallToActivity.class, i).setup();
		System.out.println("DONE");
	}
}
