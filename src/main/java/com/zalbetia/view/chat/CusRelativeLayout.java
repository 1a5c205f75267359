package com.zalbetia.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the chat screens. The window resizes it when the soft keyboard comes or goes, so a
 * height change of more than 100 dp at the same width is reported as the keyboard shown or hidden.
 */
public class CusRelativeLayout extends RelativeLayout {

	public interface IKeyboardChanged {
		void onKeyboardShown();

		void onKeyboardHidden();
	}

	private List<IKeyboardChanged> keyboardListeners = new ArrayList<IKeyboardChanged>();

	public CusRelativeLayout(Context context) {
		super(context);
	}

	public CusRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
		keyboardListeners.add(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout and rotations are not keyboard changes.
		if (oldh == 0 || w != oldw) {
			return;
		}
		int threshold = (int) (100 * getResources().getDisplayMetrics().density);
		if (Math.abs(h - oldh) > threshold) {
			final boolean isShown = h < oldh;
			// Listeners change the layout, so they run after this layout pass.
			post(new Runnable() {
				@Override
				public void run() {
					for (IKeyboardChanged listener : keyboardListeners) {
						if (isShown) {
							listener.onKeyboardShown();
						} else {
							listener.onKeyboardHidden();
						}
					}
				}
			});
		}
	}
}
