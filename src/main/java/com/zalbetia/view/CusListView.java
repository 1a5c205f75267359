package com.zalbetia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Message list of the chat screens. When the list gets shorter (keyboard or panel opening) it keeps
 * the last row in view, so the newest messages stay visible.
 */
public class CusListView extends ListView {

	public CusListView(Context context) {
		super(context);
	}

	public CusListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CusListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a shrinking list that was showing its last row is kept at the bottom.
		if (h < oldh && getCount() > 0 && getLastVisiblePosition() >= getCount() - 1) {
			post(new Runnable() {
				@Override
				public void run() {
					setSelection(getCount() - 1);
				}
			});
		}
	}
}
