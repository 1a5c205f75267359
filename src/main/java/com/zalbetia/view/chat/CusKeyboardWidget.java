package com.zalbetia.view.chat;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The panel behind the chat keyboard, laid over the whole chat area. Its first child is the chat
 * bar; every other child is a panel (stickers, attachments, voice) filling the space under the bar.
 * Closed, the bar sits at the bottom and the panels are out of sight below it. Open, the bar's top
 * is at topOffset and the panels fill the rest, where the soft keyboard would be. Touches that
 * miss the children go through to the views underneath.
 */
public class CusKeyboardWidget extends ViewGroup {

	public interface OnDrawerOpenListener {
		void onCusKeyboardOpened(String openCode);
	}

	public interface OnDrawerCloseListener {
		void onCusKeyboardClosed();
	}

	public interface OnDrawerScrollListener {
		void onCusKeyboardScrollStarted();

		void onCusKeyboardScrollEnded();
	}

	private static final String OPEN_CODE = "open";
	private static final int ANIMATION_DURATION = 200;
	private static final int ANIMATION_FRAME = 16;

	private int topOffset;
	private boolean isOpened = false;
	/** Top of the chat bar while the close animation runs, -1 otherwise. */
	private int animatedTop = -1;
	private int animationFromTop;
	private long animationStart;

	private OnDrawerOpenListener onDrawerOpenListener;
	private OnDrawerCloseListener onDrawerCloseListener;
	private OnDrawerScrollListener onDrawerScrollListener;

	public CusKeyboardWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
		requestLayout();
	}

	/**
	 * The panel moves only through open() and animateClose(); it has no dragging to lock, so this
	 * keeps it as it is.
	 */
	public void lock() {
	}

	public boolean isOpened() {
		return isOpened;
	}

	public void open() {
		boolean wasClosing = animatedTop >= 0;
		boolean wasOpened = isOpened;
		removeCallbacks(closeStep);
		animatedTop = -1;
		isOpened = true;
		requestLayout();
		if (wasClosing && onDrawerScrollListener != null) {
			onDrawerScrollListener.onCusKeyboardScrollEnded();
		}
		if ((!wasOpened || wasClosing) && onDrawerOpenListener != null) {
			onDrawerOpenListener.onCusKeyboardOpened(OPEN_CODE);
		}
	}

	public void animateClose() {
		if (!isOpened || animatedTop >= 0 || getChildCount() == 0) {
			return;
		}
		if (onDrawerScrollListener != null) {
			onDrawerScrollListener.onCusKeyboardScrollStarted();
		}
		animationFromTop = getChildAt(0).getTop();
		animatedTop = animationFromTop;
		animationStart = SystemClock.uptimeMillis();
		post(closeStep);
	}

	private final Runnable closeStep = new Runnable() {
		@Override
		public void run() {
			int closedTop = getHeight() - getChildAt(0).getMeasuredHeight();
			float fraction = Math.min(1f, (SystemClock.uptimeMillis() - animationStart) / (float) ANIMATION_DURATION);
			if (fraction < 1f) {
				animatedTop = (int) (animationFromTop + (closedTop - animationFromTop) * fraction);
				requestLayout();
				postDelayed(this, ANIMATION_FRAME);
			} else {
				animatedTop = -1;
				isOpened = false;
				requestLayout();
				if (onDrawerScrollListener != null) {
					onDrawerScrollListener.onCusKeyboardScrollEnded();
				}
				if (onDrawerCloseListener != null) {
					onDrawerCloseListener.onCusKeyboardClosed();
				}
			}
		}
	};

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		this.onDrawerOpenListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		this.onDrawerCloseListener = listener;
	}

	public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
		this.onDrawerScrollListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (getChildCount() == 0) {
			return;
		}
		View bar = getChildAt(0);
		measureChild(bar, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		int panelHeight = Math.max(0, height - topOffset - bar.getMeasuredHeight());
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(panelHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() == 0) {
			return;
		}
		View bar = getChildAt(0);
		int barHeight = bar.getMeasuredHeight();
		int closedTop = (b - t) - barHeight;
		int top;
		if (animatedTop >= 0) {
			top = animatedTop;
		} else if (isOpened) {
			top = Math.max(0, Math.min(topOffset, closedTop));
		} else {
			top = closedTop;
		}
		bar.layout(0, top, r - l, top + barHeight);
		for (int i = 1; i < getChildCount(); i++) {
			View panel = getChildAt(i);
			panel.layout(0, top + barHeight, r - l, top + barHeight + panel.getMeasuredHeight());
		}
	}
}
