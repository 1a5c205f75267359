package com.zalbetia.chat;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import android.media.MediaRecorder;

/** The phone's recorder: a stopped take leaves its sound in the output file, as the device does. */
@Implements(MediaRecorder.class)
public class ChatMicrophone extends ShadowMediaRecorder {

	static final byte[] SOUND = "take of two seconds".getBytes();

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		try {
			FileOutputStream out = new FileOutputStream(getOutputPath());
			out.write(SOUND);
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
