package com.zalbetia.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress dialog kept by the fragment manager, so it survives rotation. Title and
 * message travel in the arguments.
 */
public class ProgressDialogFragment extends DialogFragment {

	private static final String TITLE = "title";
	private static final String MESSAGE = "message";

	public static ProgressDialogFragment newInstance(String title, String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		Bundle args = getArguments();
		String title = args.getString(TITLE);
		// A null title keeps the dialog without a title bar.
		if (title != null) {
			dialog.setTitle(title);
		}
		dialog.setMessage(args.getString(MESSAGE));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
