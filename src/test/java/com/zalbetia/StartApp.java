/*
 * Runs the real launch path with native graphics: the splash screen is set up, each screen it
 * starts is built from its intent in turn, and the last one's window is drawn into a PNG. main
 * runs this one test through JUnit, so the test result becomes the process exit code.
 */
package com.zalbetia;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalbetia.activity.StartSplashActivity;

/**
 * The start command's host part (see README): runs the app from CusApplication and StartSplashActivity on
 * Robolectric, follows the screens it starts, and writes the screen it reaches to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		// Exit status is 0 only if the test passed, so a calling script can tell success from
		// failure.
		System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.setupActivity(StartSplashActivity.class);
		// Two seconds of main-looper time let posted and delayed work run, so a screen started
		// after a delay is seen.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next;
		// The loop ends at the first screen that starts no other; getNextStartedActivity also
		// takes the intent off the list, so each is followed once.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		}
		View screen = activity.getWindow().getDecorView();
		// setup has laid out the decor view, so its size gives the bitmap size; a zero width or
		// height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File out = new File("target/screen.png");
		FileOutputStream stream = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println(activity.getClass().getSimpleName() + " -> " + out.getAbsolutePath());
	}
}
