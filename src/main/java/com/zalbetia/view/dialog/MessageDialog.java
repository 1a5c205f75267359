/*
 * Context menu for one chat message, built from a type code, a state code and a group-chat flag.
 * The constructor decides which rows are visible, and each tap reports the caller's position to
 * MessageDialogListener and then closes. Visibility is settled in three passes: copy and cancel
 * first, then detail, then forward, and later passes overwrite earlier ones for the same row.
 * Delete keeps the layout's visibility and edit is always shown.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.listener.MessageDialogListener;

public class MessageDialog extends Dialog implements View.OnClickListener {

	private MessageDialogListener mListener;
	/**
	 * Caller's index, returned unchanged with every callback.
	 */
	private int position;


	public MessageDialog(Context context, int type, int position, String title, int state, MessageDialogListener listener, boolean isChatGroup) {
		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.message_dialog);
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		setCanceledOnTouchOutside(true);
		mListener = listener;
		this.position = position;
		View vDetail = findViewById(R.id.v_detail);
		vDetail.setOnClickListener(this);
		View vCopy = findViewById(R.id.v_copy);
		vCopy.setOnClickListener(this);
		View vDelete = findViewById(R.id.v_delete);
		vDelete.setOnClickListener(this);
		View vCancel = findViewById(R.id.v_cancel);
		vCancel.setOnClickListener(this);
		View vForward = findViewById(R.id.v_forward);
		vForward.setOnClickListener(this);
		View vEdit = findViewById(R.id.v_edit);
		vEdit.setOnClickListener(this);



		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);

		// For types 1, 3, 5, 7, 9 and 14, copy shows only for type 1, and cancel shows unless the
		// state is -1, -2 or -3; state -2 also hides copy. For example, type 1 with state 0 shows
		// both copy and cancel.
		if (type == 1 || type == 3 || type == 5 ||
				type == 7 || type == 9 || type == 14) {
			if (type == 1) {
				vCopy.setVisibility(View.VISIBLE);
			} else {
				vCopy.setVisibility(View.GONE);
			}
			vCancel.setVisibility(View.VISIBLE);
			if (state == -1) {
				vCancel.setVisibility(View.GONE);
			} else if (state == -2) {
				vCopy.setVisibility(View.GONE);
				vCancel.setVisibility(View.GONE);
			} else if (state == -3) {
				vCancel.setVisibility(View.GONE);
				// The detail change here is overwritten by the group-chat check below.
				vDetail.setVisibility(View.GONE);
			}
		} else {
			// Other types never show cancel, and copy is hidden for every type except 2. For type
			// 2, copy is hidden on state -2 and otherwise kept as the layout sets it.
			vCancel.setVisibility(View.GONE);
			if (type != 2) {
				vCopy.setVisibility(View.GONE);
			} else if ( state == -2) {
				vCopy.setVisibility(View.GONE);
			} else if (state == -3) {
				vCancel.setVisibility(View.GONE);
				vDetail.setVisibility(View.GONE);
			}
		}

		// Final say on detail: it is shown only in a group chat, for types 1, 3, 5, 7, 9 or 14,
		// with a state other than -3. For example, type 3 with state 0 shows it in a group, and
		// the same message outside a group hides it.
		if (isChatGroup && ( type == 1 || type == 3 || type == 5 ||
				type == 7 || type == 9 || type == 14) && state!= -3) {
			vDetail.setVisibility(View.VISIBLE);
		} else {
			vDetail.setVisibility(View.GONE);
		}

		// Forward uses its own type set (3, 4, 7, 11, 12, 14, 15) and is hidden for states -1 and
		// -3. Type 1 never shows forward, so type 1 with state 0 in a group ends with copy,
		// cancel, detail and edit shown and forward hidden.
		if ((type == 7 || type == 14 || type == 14
				|| type == 12 || type == 15
				|| type == 11 || type == 4
				|| type == 3) && (state != -1 && state != -3)) {
			vForward.setVisibility(View.VISIBLE);
		} else {
			vForward.setVisibility(View.GONE);
		}
		vEdit.setVisibility(View.VISIBLE);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Each row passes the stored position to its own listener method, then dismisses; the listener
	 * must be non-null.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_delete:
			mListener.onClickDeleteMessage(position);
			dismiss();
			break;
		case R.id.v_edit:
			mListener.onClickEditMessage(position);
			dismiss();

			break;
		case R.id.v_copy:
			mListener.onClickCopyMessage(position);
			dismiss();
			break;
		case R.id.v_forward:
			mListener.onClickForwardMessage(position);
			dismiss();
			break;
		case R.id.v_detail:
			mListener.onClickMessageDelivery(position);
			dismiss();
			break;
		case R.id.v_cancel:
			mListener.onClickCancelMessage(position);
			dismiss();
			break;

		default:
			break;
		}

	}

}
