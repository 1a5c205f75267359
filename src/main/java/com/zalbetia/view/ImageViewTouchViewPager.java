/*
 * Forwards the pager's page-selected callback to an optional one-method listener. For
 * ImageViewTouch children, it lets the image's own pan limits decide whether a horizontal drag
 * moves the photo or turns the page.
 */
package com.zalbetia.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Pager of zoomable photos. A horizontal drag pans a zoomed photo first and turns the page only
 * once the photo cannot scroll further that way.
 */
public class ImageViewTouchViewPager extends ViewPager {

	public interface OnPageSelectedListener {
		void onPageSelected(int position);
	}

	/**
	 * May be null; page selections are then dropped by the forwarding listener.
	 */
	private OnPageSelectedListener onPageSelectedListener;

	public ImageViewTouchViewPager(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Registered once from each constructor; another setOnPageChangeListener call on this pager
	 * would replace this forwarding.
	 */
	private void init() {
		setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (onPageSelectedListener != null) {
					onPageSelectedListener.onPageSelected(position);
				}
			}
		});
	}

	public void setOnPageSelectedListener(OnPageSelectedListener listener) {
		this.onPageSelectedListener = listener;
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// ViewPager passes the drag delta dx here; for a photo, the answer comes from the image's
		// own scroll check, and any other view falls back to ViewPager's default descendant check.
		if (v instanceof ImageViewTouch) {
			return ((ImageViewTouch) v).canScroll(dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
