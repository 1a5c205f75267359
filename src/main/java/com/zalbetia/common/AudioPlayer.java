/*
 * Keeps at most one sound playing across all instances through one static MediaPlayer: start()
 * stops and releases the previous player first, and each player releases itself when it finishes.
 */
package com.zalbetia.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays a sound once. Starting a sound stops the one still playing, from any instance.
 */
public class AudioPlayer {

	private static MediaPlayer mPlayer;

	public void start(Context context, Uri uri) {
		stop();
		MediaPlayer player = MediaPlayer.create(context, uri);
		if (player == null)
			return;
		mPlayer = player;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				// A later start() may already hold the field, so only this player's own reference
				// is cleared.
				if (mPlayer == mp)
					mPlayer = null;
			}
		});
		player.start();
	}

	private static void stop() {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
			}
			mPlayer.release();
			mPlayer = null;
		}
	}
}
