/*
 * Prompts for an email address. The caller attaches an OK handler with setBtnOkListener and reads
 * the typed text with getEmail, which can be called from inside that handler.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evriza.R;

public class EmailDialog extends Dialog{	
	private EditText txtEmail;
	private Button btnOk;

	public EmailDialog(Context context) {
		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.enter_email);
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		txtEmail = (EditText) findViewById(R.id.txt_email);
		btnOk = (Button) findViewById(R.id.btn_ok);

		
	}
	
	/**
	 * Unlike MDialog's buttons, this handler does not dismiss, so the listener must close the
	 * dialog itself. Until this is called the OK button has no handler, and a null listener makes
	 * taps do nothing.
	 */
	public void setBtnOkListener(final MDialog.BtnDialogListener listener)
	{
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (listener != null) {
					listener.onClick();
				}
			}
		});
	}
	/**
	 * Leading and trailing whitespace is trimmed, so input made only of spaces returns an empty
	 * string.
	 */
	public String getEmail()
	{
		return txtEmail.getText().toString().trim();
	}

}
