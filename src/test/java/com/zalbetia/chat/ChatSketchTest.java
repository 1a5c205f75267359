/*
 * Draws a stroke in GunDrawActivity after it is launched from the chat's draw button, hands its
 * result back to the chat by hand, and checks that the drawing reaches Binh as a photo file
 * message. shadowOf gives access to the intent that was started, the result that was set, and
 * receiveResult.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evriza.R;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.gun.draw.GunDrawActivity;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class ChatSketchTest extends ChatTestBase {

	@Test
	public void sketchIsUploadedAndSentAsAPhoto() throws Exception {
		signIn();
		ChatActivity chat = openChat(binh, "Binh");
		chat.findViewById(R.id.btn_attach_draw).performClick();
		// The intent the chat started for a result is used both to start the sketch screen and to
		// route its result back.
		Intent draw = shadowOf(chat).getNextStartedActivityForResult().intent;
		GunDrawActivity sketch = start(GunDrawActivity.class, draw);
		View canvas = sketch.findViewById(R.id.drawing);
		long t = SystemClock.uptimeMillis();
		// Down, move and up events with the same down time t make a single stroke, so the canvas
		// is not blank when it is sent.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 80, 0));
		sketch.findViewById(R.id.btn_send).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(sketch).getResultCode());
		// The result is passed back by hand, so the chat handles it as if the sketch screen had
		// finished.
		shadowOf(chat).receiveResult(draw, Activity.RESULT_OK, shadowOf(sketch).getResultIntent());

		// Type 3 is the bubble type the chat gives the sketch.
		assertEquals(3, shown(chat).get(0).getType());
		Packet file = receive(b, ServiceType.MESSAGE_FILE_URL);
		assertNotNull(file);
		// Type 1 in MESSAGE_FILE_URL marks a photo; the voice tests expect 2.
		assertEquals(1, file.getFieldInt("type"));
		byte[] jpeg = download(file.getFieldString("url"));
		// 0xFF is the first byte of a JPEG, so the uploaded file is JPEG data.
		assertEquals((byte) 0xFF, jpeg[0]);
	}
}
