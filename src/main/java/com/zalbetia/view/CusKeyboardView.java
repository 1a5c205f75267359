/*
 * A KeyboardView subclass that only forwards the XML inflation constructor and adds no behaviour
 * of its own.
 */
package com.zalbetia.view;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class CusKeyboardView extends KeyboardView {

	public CusKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
