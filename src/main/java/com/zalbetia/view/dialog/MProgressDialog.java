package com.zalbetia.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import com.evriza.R;

public class MProgressDialog extends ProgressDialog {

	public MProgressDialog(Context context, String message) {
		super(context);
		// The message is shown through tv_message in the custom layout, not through setMessage.
		// The back key can cancel it.
		setContentView(R.layout.progress_dialog);
		setCancelable(true);
		TextView tvMessage = (TextView) findViewById(R.id.tv_message);
		tvMessage.setText(message);
	}

	@Override
	public void show() {
		super.show();
	}

}
