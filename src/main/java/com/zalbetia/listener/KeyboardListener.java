/*
 * Receives key presses from a custom keyboard: a typed character or delete.
 */
package com.zalbetia.listener;

public interface KeyboardListener {
	public void onKeyClick(char c);

	public void onKeyDelClick();

}
