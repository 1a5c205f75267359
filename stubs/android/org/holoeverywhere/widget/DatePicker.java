// Stand-in for HoloEverywhere's org.holoeverywhere.widget.DatePicker: the framework date picker.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class DatePicker extends android.widget.DatePicker {
	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
