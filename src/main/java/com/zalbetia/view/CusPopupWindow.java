/*
 * Wraps an externally supplied PopupWindow and shows it at a screen position offset from an anchor
 * view. A window must be passed to setWindow before setContentView, setOnDismissListener, show or
 * dismiss, since they all use it. Each show calls the overridable onCreate hook, reapplies the
 * touch, focus and background settings, and sets the stored content view again.
 */
package com.zalbetia.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.evriza.R;

public class CusPopupWindow {

	private View root;
	private PopupWindow window;
	private View anchor;

	public void setWindow(PopupWindow window) {
		this.window = window;
	}

	public CusPopupWindow(View anchor) {
		this.anchor = anchor;
	}

	/**
	 * Hook run at the start of every show, before the window is configured; it is empty here so
	 * subclasses can override it.
	 */
	protected void onCreate() {
	};

	private void preShow() {
		onCreate();
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);

	}

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	public void setContentView(int layoutResID) {
		LayoutInflater inflator = (LayoutInflater) anchor.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflator.inflate(layoutResID, null));
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	public void show() {
		show(0, 0);
	}

	/**
	 * x and y are added to the anchor's top-left corner in screen coordinates; e.g. an anchor at
	 * (100, 400) with show(0, 20) places the popup at (100, 420) under NO_GRAVITY.
	 */
	public void show(int x, int y) {
		preShow();
		int xPos, yPos;
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		xPos = location[0] + x;
		yPos = location[1] + y;
		window.setAnimationStyle(R.style.PopupWindowAnimation);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void dismiss() {
		window.dismiss();
	}

}
