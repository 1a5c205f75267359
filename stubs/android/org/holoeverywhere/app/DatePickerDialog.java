// Stand-in for HoloEverywhere's org.holoeverywhere.app.DatePickerDialog: the framework date
// dialog, reporting the picked date through HoloEverywhere's listener type.
package org.holoeverywhere.app;

import android.content.Context;

import org.holoeverywhere.widget.DatePicker;

public class DatePickerDialog extends android.app.DatePickerDialog {

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	public DatePickerDialog(Context context, final OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth) {
		super(context, new android.app.DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				if (callBack != null) {
					// The framework picker is not a HoloEverywhere one, so no view is passed on.
					callBack.onDateSet(null, year, monthOfYear, dayOfMonth);
				}
			}
		}, year, monthOfYear, dayOfMonth);
	}
}
