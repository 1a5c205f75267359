package com.zalbetia.listener;

import android.view.View;

/**
 * the interface for handling events when clicking links
 *
 */
public interface TextLinkClickListener{
	/**
	 * @param view: the view that is clicked
	 * @param value: the value of clicked text
	 */
	void onTextLinkClick(View view, String value);
}
