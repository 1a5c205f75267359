/*
 * An EditText that tells a registered listener when the Back key is released before the input
 * method handles it, so the owner can react when Back dismisses the soft keyboard.
 */
package com.zalbetia.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CusEdittextChat extends EditText {

	public CusEdittextChat(Context context) {
		super(context);
	}

	public CusEdittextChat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CusEdittextChat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release of Back triggers the callback, so one press gives one call, and with no
		// listener set the key simply passes through.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
			listener.onImeBack();
		}
		// The event still goes to the default handling, so the input method sees Back as usual.
		return super.onKeyPreIme(keyCode, event);
	}

	CusEdittextChatListener listener;

	public interface CusEdittextChatListener {
		public void onImeBack();
	}

	public void setOnEditTextImeBackListener(CusEdittextChatListener listener) {
		this.listener = listener;
	}

}
