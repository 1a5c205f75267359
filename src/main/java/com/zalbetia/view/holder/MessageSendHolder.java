/*
 * Fills a reused outgoing text row. The constructor looks up the views once and caps the bubble
 * width with the shared Common value. setMessage writes the text and time, then hands the state
 * icon, the resend button and the message state to the base class's setStatusSend.
 */
package com.zalbetia.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.IMMessage;

/**
 * Row for an outgoing text message, with time and send state. A failed message (-3) shows the
 * resend button; the adapter sets its click.
 */
public class MessageSendHolder extends BaseHolder {
	private TextView tvMessage;
	private TextView tvTime;
	private ImageView imvStatusSend;
	/**
	 * Kept only to pass to setStatusSend together with the state icon on every bind.
	 */
	private View btnResend;

	@SuppressLint("InflateParams")
	public MessageSendHolder(Context ctx, LayoutInflater inflater) {
		view = inflater.inflate(R.layout.row_message_send, null);
		tvMessage = (TextView) view.findViewById(R.id.tv_message);
		tvTime = (TextView) view.findViewById(R.id.tv_time);
		imvStatusSend = (ImageView) view.findViewById(R.id.im_status_sent);
		btnResend = view.findViewById(R.id.btn_resend);
		tvMessage.setMaxWidth(Common.maxWidthBubbleChatMessage);
		// The tag lets anyone holding the row view get this holder back through getTag.
		view.setTag(this);
	}

	@Override
	public void setMessage(IMMessage message) {
		tvMessage.setText(message.getText());
		tvTime.setText(message.getShortDate());
		setStatusSend(imvStatusSend, btnResend, message.getState());
	}

	@Override
	public View getView() {
		return view;
	}
}
