package com.zalbetia.view.circleprogress;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The progress ring of incoming bubbles (downloads), drawn dark on the light bubble.
 */
public class DonutProgressTo extends DonutProgress {

	public DonutProgressTo(Context context) {
		super(context);
		setColors();
	}

	public DonutProgressTo(Context context, AttributeSet attrs) {
		super(context, attrs);
		setColors();
	}

	private void setColors() {
		finishedColor = Color.rgb(0x20, 0x93, 0xCD);
		unfinishedColor = Color.rgb(0xDD, 0xDD, 0xDD);
		textColor = Color.DKGRAY;
	}
}
