/*
 * Checks the sketch screen end to end. It picks a colour from the colour grid, draws one
 * horizontal stroke on the drawing view and presses send. It then decodes the JPEG named by the
 * "image" result extra and compares pixels on and off the stroke with the chosen colour and white,
 * allowing for JPEG loss.
 */
package com.zalbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.evriza.R;
import com.zalbetia.gun.draw.GunDrawActivity;
import com.zalbetia.gun.draw.GunDrawColorConstant;
import com.zalbetia.gun.draw.GunDrawImage;

/** The sketch screen gives back, as the picture it saves, what the finger drew in the chosen colour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingViewTest {

	@Test
	public void givesBackWhatWasDrawn() throws Exception {
		GunDrawActivity sketch = Robolectric.buildActivity(GunDrawActivity.class).setup().get();
		sketch.findViewById(R.id.v_color).performClick();
		GridView colours = (GridView) sketch.findViewById(R.id.gv_color);
		// Clicks the grid cell at index 7; the expected colour is read from
		// GunDrawColorConstant.listColor at the same index.
		colours.getAdapter().getView(7, null, colours).performClick();
		int red = GunDrawColorConstant.listColor.get(7);

		View canvas = sketch.findViewById(R.id.drawing);
		long t = SystemClock.uptimeMillis();
		// One stroke along y = 100 from x = 20 to x = 200: the down, move and up events are 50 ms
		// apart and share the down time t.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 100, 0));
		// Send finishes the screen with RESULT_OK and puts the saved picture in the "image" extra.
		sketch.findViewById(R.id.btn_send).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(sketch).getResultCode());
		GunDrawImage image = (GunDrawImage) shadowOf(sketch).getResultIntent().getSerializableExtra("image");
		byte[] jpeg = Files.readAllBytes(new File(image.getPath()).toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// Equal widths let canvas coordinates be used on the saved bitmap: (150, 100) lies on the
		// stroke, and (150, 160) lies 60 px below it on the background.
		assertEquals(canvas.getWidth(), saved.getWidth());
		assertNear(red, saved.getPixel(150, 100));
		assertNear(Color.WHITE, saved.getPixel(150, 160));
	}

	/** The picture is a JPEG, so colours come back a little off. */
	private static void assertNear(int expected, int actual) {
		// Both colours in hex make the failure message, for example "ffff0000 ~ fff20a05".
		String both = Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual);
		// Each channel may differ by at most 23: an expected red of 255 and a read-back of 240
		// differ by 15 and pass.
		assertTrue(both, Math.abs(Color.red(expected) - Color.red(actual)) < 24);
		assertTrue(both, Math.abs(Color.green(expected) - Color.green(actual)) < 24);
		assertTrue(both, Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
	}
}
