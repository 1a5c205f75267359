package com.zalbetia.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.database.model.IMMessage;

/**
 * Centred system line of a group chat (type 13), e.g. a member joined or the group was renamed.
 */
public class MessageNotify extends BaseHolder {
	private TextView tvNotify;

	@SuppressLint("InflateParams")
	public MessageNotify(Context ctx, LayoutInflater inflater) {
		view = inflater.inflate(R.layout.row_message_notify, null);
		tvNotify = (TextView) view.findViewById(R.id.tv_notify);
		view.setTag(this);
	}

	@Override
	public void setMessage(IMMessage message) {
		tvNotify.setText(message.getText());
	}

	@Override
	public View getView() {
		return view;
	}
}
