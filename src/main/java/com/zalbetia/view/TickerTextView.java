package com.zalbetia.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line text that scrolls sideways (marquee) when it is longer than the view.
 */
public class TickerTextView extends TextView {

	public TickerTextView(Context context) {
		super(context);
	}

	public TickerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startScroll() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
		setHorizontallyScrolling(true);
		// A marquee runs only while the view is selected (or focused).
		setSelected(true);
	}
}
