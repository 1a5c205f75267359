/*
 * Progress dialog that replaces the platform layout with its own and shows a fixed message; the
 * back key can close it.
 */
package com.zalbetia.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.evriza.R;

public class MProgressDialog extends ProgressDialog {

	private final String mMessage;

	public MProgressDialog(Context context, String message) {
		super(context);
		mMessage = message;
		setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied here rather than in the constructor because the views exist only once onCreate
		// runs on first show, so the text is kept in mMessage until then.
		setContentView(R.layout.progress_dialog);
		TextView tvMessage = (TextView) findViewById(R.id.tv_message);
		tvMessage.setText(mMessage);
	}

	@Override
	public void show() {
		super.show();
	}

}
