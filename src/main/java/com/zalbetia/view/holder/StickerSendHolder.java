/*
 * Binds a sent sticker row. setMessage writes the time, gives the stored path straight to
 * ImageLoader, and passes the state icon, resend button and message state to setStatusSend. No
 * click listener is set.
 */
package com.zalbetia.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalbetia.database.model.IMMessage;

/**
 * Row for a sent sticker, without a bubble. The path is an "assets://", "file://" or http URI.
 */
public class StickerSendHolder extends BaseHolder {
	private ImageView imSticker;
	private TextView tvTime;
	private ImageView imvStatusSend;
	private View btnResend;

	@SuppressLint("InflateParams")
	public StickerSendHolder(Context ctx, LayoutInflater inflater) {
		view = inflater.inflate(R.layout.row_sticker_send, null);
		imSticker = (ImageView) view.findViewById(R.id.im_sticker);
		tvTime = (TextView) view.findViewById(R.id.tv_time);
		imvStatusSend = (ImageView) view.findViewById(R.id.im_status_sent);
		btnResend = view.findViewById(R.id.btn_resend);
		view.setTag(this);
	}

	@Override
	public void setMessage(IMMessage message) {
		tvTime.setText(message.getShortDate());
		ImageLoader.getInstance().displayImage(message.getPath(), imSticker);
		setStatusSend(imvStatusSend, btnResend, message.getState());
	}

	@Override
	public View getView() {
		return view;
	}
}
