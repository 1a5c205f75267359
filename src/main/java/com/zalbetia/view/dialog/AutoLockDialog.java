/*
 * Shows the lock-delay choices plus a cancel row. When it opens, it reads the stored delay through
 * Common.preferences and ticks the matching box. On any tap it writes the chosen delay (if one was
 * picked), closes, and calls the DialogListener. The same millisecond constants appear in both the
 * read and the write paths, so they must stay in step for a saved choice to be ticked the next
 * time the dialog opens.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.listener.DialogListener;

/**
 * Lets the user pick how long before the passcode lock applies. The choice is stored in
 * milliseconds under "com.evriza.passcode_time", and the matching check box is ticked when the
 * dialog opens.
 */
public class AutoLockDialog extends Dialog implements View.OnClickListener {
	/**
	 * Tappable rows, one per choice plus cancel; onClick tells them apart by view id.
	 */
	private View btnNever;
	private View btnNow;
	private View btn30Second;
	private View btn1Minute;
	private View btn5Minute;
	private View btn15Minute;
	private View btnCancel;

	/**
	 * Check boxes that only display the current setting; onClick never changes them because the
	 * dialog closes after every tap.
	 */
	private CheckBox cbNever;
	private CheckBox cbNow;
	private CheckBox cb30Second;
	private CheckBox cb1Minute;
	private CheckBox cb5Minute;
	private CheckBox cb15Minute;
	private CheckBox cbCancel;

	/**
	 * Called after every dismissal from onClick, whether or not a value was saved, so it must not
	 * be null.
	 */
	private DialogListener dialogListener;

	public AutoLockDialog(Context context, DialogListener listener) {
		super(context, R.style.Theme_Dialog);
		dialogListener = listener;
		setContentView(R.layout.dialog_auto_lock);
		// Order matters: setContentView must run first or findViewById returns null, and
		// checkPasscodeTime needs the check boxes found here.
		setComponentView();
		checkPasscodeTime();
	}

	private void setComponentView() {
		btnNever = findViewById(R.id.btn_never);
		btnNow = findViewById(R.id.btn_now);
		btn30Second = findViewById(R.id.btn_30_second);
		btn1Minute = findViewById(R.id.btn_1_minute);
		btn5Minute = findViewById(R.id.btn_5_minute);
		btn15Minute = findViewById(R.id.btn_15_minute);
		btnCancel = findViewById(R.id.btn_cancel);

		cbNever = (CheckBox) findViewById(R.id.cb_never);
		cbNow = (CheckBox) findViewById(R.id.cb_now);
		cb30Second = (CheckBox) findViewById(R.id.cb_30_second);
		cb1Minute = (CheckBox) findViewById(R.id.cb_1_minute);
		cb5Minute = (CheckBox) findViewById(R.id.cb_5_minute);
		cb15Minute = (CheckBox) findViewById(R.id.cb_15_minute);

		btnNever.setOnClickListener(this);
		btnNow.setOnClickListener(this);
		btn30Second.setOnClickListener(this);
		btn1Minute.setOnClickListener(this);
		btn5Minute.setOnClickListener(this);
		btn15Minute.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	/**
	 * Ticks at most one box by comparing the stored value with each constant in turn; a value that
	 * matches none leaves every box unticked.
	 */
	private void checkPasscodeTime() {
		// When the key has never been written, the default 60 * 1000 = 60000 ms applies, so the
		// first opening shows the one-minute box ticked.
		long time = Common.preferences.getLong("com.evriza.passcode_time",
				60 * 1000);
		// This must equal the value the never row writes in onClick. The int constants are widened
		// to long for each comparison, for example 5 * 60 * 1000 = 300000 and 15 * 60 * 1000 =
		// 900000.
		if (time == 1000000000) {
			cbNever.setChecked(true);
		} else if (time == 0) {
			cbNow.setChecked(true);
		} else if (time == 30 * 1000) {
			cb30Second.setChecked(true);
		} else if (time == 60 * 1000) {
			cb1Minute.setChecked(true);
		} else if (time == 5 * 60 * 1000) {
			cb5Minute.setChecked(true);
		} else if (time == 15 * 60 * 1000) {
			cb15Minute.setChecked(true);
		}
	}

	/**
	 * Each choice branch writes one delay in milliseconds. After the switch, every tap, including
	 * cancel, closes the dialog and notifies the listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_never:
			SharedPreferences.Editor editor = Common.preferences.edit();
			editor.putLong("com.evriza.passcode_time", 1000000000);
			// commit updates the stored preferences before returning, so the listener called below
			// already reads the new delay.
			editor.commit();
			break;
		case R.id.btn_now:
			editor = Common.preferences.edit();
			editor.putLong("com.evriza.passcode_time", 0);
			editor.commit();
			break;
		case R.id.btn_30_second:
			editor = Common.preferences.edit();
			editor.putLong("com.evriza.passcode_time", 30 * 1000);
			editor.commit();
			break;
		case R.id.btn_1_minute:
			editor = Common.preferences.edit();
			editor.putLong("com.evriza.passcode_time", 60 * 1000);
			editor.commit();
			break;
		case R.id.btn_5_minute:
			editor = Common.preferences.edit();
			editor.putLong("com.evriza.passcode_time", 5 * 60 * 1000);
			editor.commit();
			break;
		case R.id.btn_15_minute:
			editor = Common.preferences.edit();
			editor.putLong("com.evriza.passcode_time", 15 * 60 * 1000);
			editor.commit();
			break;
		// Cancel lands here: nothing is written, but the dialog still closes and the listener is
		// still called below.
		default:
			break;
		}
		dismiss();
		dialogListener.onDismiss();
	}

}
