/*
 * One-button notice with a text body. The OK button does nothing until setOkListener is called;
 * after that, a tap runs the optional listener and then closes the dialog.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evriza.R;

public class OkDialog extends Dialog {
	private TextView tvContent;
	private View btnOk;
	
	public OkDialog(Context context) {
		super(context , R.style.Theme_Dialog);
		setContentView(R.layout.dialog_ok);
		tvContent = (TextView) findViewById(R.id.tv_content);
		btnOk = findViewById(R.id.btn_ok);
	}
	
	public OkDialog(Context context , String content)
	{
		this(context);
		setContent(content);
	}
		
	public void setContent(String content)
	{
		tvContent.setText(content);
	}
	
	/**
	 * The listener may be null, which gives a button that only dismisses; calling this again
	 * replaces the previous handler.
	 */
	public void setOkListener(final MDialog.BtnDialogListener listener)
	{
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick();
				}
				dismiss();
			}
		});
	}

}
