// Stand-in for jfeinstein's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu): a menu
// view lies behind the activity's content, and the content slides aside to show it, on a call or
// on a horizontal swipe. The listeners fire when the menu opens or closes.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	public static final int TOUCHMODE_FULLSCREEN = 1;

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mFadePaint = new Paint();
	private final int mTouchSlop;

	private int mMode = LEFT;
	private int mTouchModeAbove;
	private int mBehindOffset;
	private float mFadeDegree;
	private boolean mSlidingEnabled = true;
	private boolean mMenuShowing;
	private OnOpenListener mSecondaryOpenListener;
	private OnCloseListener mCloseListener;

	// How far the content has moved aside, from 0 (closed) to the behind width (open).
	private float mScroll;
	private ValueAnimator mAnimator;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind);
		addView(mAbove);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Moves the activity's content into this view and puts this view in its place.
	 */
	public void attachToActivity(Activity activity) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			mAbove.addView(child);
		}
		TypedArray a = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();
		if (background != 0) {
			mAbove.setBackgroundResource(background);
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBehindOffsetRes(int resID) {
		mBehindOffset = getContext().getResources().getDimensionPixelSize(resID);
		requestLayout();
	}

	public void setFadeDegree(float f) {
		mFadeDegree = f;
		invalidate();
	}

	public void setTouchModeAbove(int i) {
		mTouchModeAbove = i;
	}

	public void setMode(int mode) {
		mMode = mode;
		requestLayout();
	}

	public void setSlidingEnabled(boolean b) {
		mSlidingEnabled = b;
	}

	public void setSecondaryOnOpenListner(OnOpenListener listener) {
		mSecondaryOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		setMenuShowing(true);
	}

	public void showContent() {
		setMenuShowing(false);
	}

	private void setMenuShowing(boolean showing) {
		boolean changed = mMenuShowing != showing;
		mMenuShowing = showing;
		if (changed) {
			// In RIGHT mode the menu is the secondary one, so its open listener is the secondary
			// one.
			if (showing && mMode == RIGHT && mSecondaryOpenListener != null) {
				mSecondaryOpenListener.onOpen();
			} else if (!showing && mCloseListener != null) {
				mCloseListener.onClose();
			}
		}
		scrollTo(showing ? getBehindWidth() : 0);
	}

	private int getBehindWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void scrollTo(float target) {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		if (getWidth() == 0 || target == mScroll) {
			setScroll(target);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mScroll, target);
		// The slide always takes 250 ms here, while the library's slide takes a time that depends
		// on the distance and the swipe's speed.
		mAnimator.setDuration(250);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setScroll((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private void setScroll(float scroll) {
		mScroll = scroll;
		mAbove.setTranslationX(mMode == RIGHT ? -scroll : scroll);
		mBehind.setVisibility(scroll > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset),
				MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		mAbove.layout(0, 0, width, height);
		int behindWidth = mBehind.getMeasuredWidth();
		if (mMode == RIGHT) {
			mBehind.layout(width - behindWidth, 0, width, height);
		} else {
			mBehind.layout(0, 0, behindWidth, height);
		}
		if ((mAnimator == null || !mAnimator.isRunning()) && !mDragging) {
			setScroll(mMenuShowing ? behindWidth : 0);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mFadeDegree > 0 && child.getVisibility() == View.VISIBLE) {
			// The menu is darkest while closed and clear once fully open.
			float openPercent = getBehindWidth() > 0 ? mScroll / getBehindWidth() : 1;
			mFadePaint.setColor(Color.argb((int) (mFadeDegree * 255 * (1 - openPercent)), 0, 0, 0));
			canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(),
					mFadePaint);
		}
		return result;
	}

	/**
	 * +1 when the content moves right to open the menu, -1 when it moves left.
	 */
	private int openDirection() {
		return mMode == RIGHT ? -1 : 1;
	}

	private boolean isOnContent(float x) {
		return mMode == RIGHT ? x <= getWidth() - mScroll : x >= mScroll;
	}

	private boolean canStartTouch() {
		// In the library's default margin mode (0), a closed menu can be swiped open from the
		// screen edge. Here, while the menu is closed, only TOUCHMODE_FULLSCREEN lets a swipe
		// start.
		return mSlidingEnabled && (mMenuShowing || mTouchModeAbove == TOUCHMODE_FULLSCREEN);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canStartTouch()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// While open, a touch on the content strip belongs to the menu, not to the content.
			return mMenuShowing && isOnContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			boolean opening = dx * openDirection() > 0;
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
					&& opening != mMenuShowing) {
				mDragging = true;
				mLastX = ev.getX();
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canStartTouch() && !mDragging) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mMenuShowing && !isOnContent(ev.getX())) {
				// A touch on the open menu that the menu left unused.
				return false;
			}
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				if (mAnimator != null) {
					mAnimator.cancel();
					mAnimator = null;
				}
				float scroll = mScroll + (ev.getX() - mLastX) * openDirection();
				setScroll(Math.max(0, Math.min(getBehindWidth(), scroll)));
			}
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				// The direction of the swipe decides where the content settles.
				setMenuShowing((ev.getX() - mDownX) * openDirection() > 0);
			} else if (mMenuShowing && isOnContent(mDownX)
					&& ev.getActionMasked() == MotionEvent.ACTION_UP) {
				showContent();
			}
			break;
		default:
			break;
		}
		return true;
	}
}
