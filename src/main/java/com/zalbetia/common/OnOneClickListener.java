/*
 * Click listener that forwards a click to onOneClick only when no click was accepted in the
 * preceding 500 ms, which swallows double taps.
 */
package com.zalbetia.common;

import android.os.Handler;
import android.view.View;

public abstract class OnOneClickListener implements View.OnClickListener {
	boolean clickable = true;
	private final int CLICK_DELAY_TIME = 500;
	private Handler handler = new Handler();

	@Override
	public void onClick(View v) {
		if (clickable) {
			clickable = false;
			// The Handler created with the listener re-enables clicks after the delay.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					clickable = true;
				}
			}, CLICK_DELAY_TIME);
			onOneClick(v);
		}
	}

	public abstract void onOneClick(View v);
}
