/*
 * One-method callback, onDismiss, for code that reacts when a dialog closes.
 */
package com.zalbetia.listener;

public interface DialogListener {
	public void onDismiss();
}
