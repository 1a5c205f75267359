// Stand-in for HoloEverywhere's org.holoeverywhere.widget.ProgressBar: the framework progress bar.
// Layouts name this class where the code casts to it.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {
	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
