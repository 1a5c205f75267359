/*
 * Shows a titled menu with a single delete row for one contact. It reports the delete back through
 * onContactDialogListener, using the position given at construction. Tapping outside closes it
 * without any callback.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evriza.R;

public class ContactDialog extends Dialog implements View.OnClickListener{
	
	private onContactDialogListener mListener;
	/**
	 * Index supplied by the caller and returned unchanged in onDeleteContact, so the caller
	 * decides what it refers to.
	 */
	private int position;


	public ContactDialog(Context context,int position,String title, onContactDialogListener listener) {
		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.dialog_contact);
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog; 
		setCanceledOnTouchOutside(true);
		this.position = position;
		mListener = listener;
		View vDelete = findViewById(R.id.v_delete);
		vDelete.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_delete:
			// The listener is called before dismiss and must be non-null.
			mListener.onDeleteContact(position);
			dismiss();
			break;

		default:
			break;
		}

	}
	

	public interface onContactDialogListener {
		public void onDeleteContact(int position);
	}

}
