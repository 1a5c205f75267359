/*
 * Titled menu with delete and edit rows for a conversation; each tap calls the matching
 * ConversationDialogListener method, then closes the dialog. The callbacks carry no arguments, so
 * the caller must keep track of which conversation the dialog was opened for.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evriza.R;

public class ConversationDialog extends Dialog implements View.OnClickListener{
	
	private ConversationDialogListener mListener;

	public ConversationDialog(Context context, int position,String title, ConversationDialogListener listener) {
		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.dialog_conversation);
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog; 
		// An outside tap closes the dialog without calling either listener method.
		setCanceledOnTouchOutside(true);
		mListener = listener;
		View vDelete = findViewById(R.id.v_delete);
		vDelete.setOnClickListener(this);
		View vEdit = findViewById(R.id.v_edit);
		vEdit.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	/**
	 * Ids other than the two rows fall to default and leave the dialog open.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_delete:
			mListener.onDeleteConversation();
			dismiss();
			break;
		case R.id.v_edit:
			mListener.onEditConversation();
			dismiss();
			break;

		default:
			break;
		}

	}
	

	public interface ConversationDialogListener {
		public void onDeleteConversation();
		public void onEditConversation();
	}

}
