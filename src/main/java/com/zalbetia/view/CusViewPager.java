/*
 * Gates both touch paths of the pager on one flag set through setPagingEnabled. While the flag is
 * false the pager neither takes the touch stream from its children nor handles one itself.
 */
package com.zalbetia.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; setCurrentItem still changes pages.
 */
public class CusViewPager extends ViewPager {
	/**
	 * Starts true, so the pager swipes like a plain ViewPager until something disables it.
	 */
	private boolean isPagingEnabled = true;

	public CusViewPager(Context context) {
		super(context);
	}

	public CusViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean isEnable) {
		this.isPagingEnabled = isEnable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isPagingEnabled) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here leaves the touch stream with the child views, so touches inside a
		// page still reach them while paging is off.
		if (!isPagingEnabled) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}
}
