/*
 * Binds a received sticker row: it sets the time, fills the sender name through
 * MessageToHolder.setSenderName, and loads the image from the stored path as given. No click
 * action is set.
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
 * Row for a received sticker, without a bubble; group messages also show the sender's name.
 */
public class StickerToHolder extends BaseHolder {
	private ImageView imSticker;
	private TextView tvTime;
	private TextView tvName;

	@SuppressLint("InflateParams")
	public StickerToHolder(Context ctx, LayoutInflater inflater) {
		view = inflater.inflate(R.layout.row_sticker_to, null);
		imSticker = (ImageView) view.findViewById(R.id.im_sticker);
		tvTime = (TextView) view.findViewById(R.id.tv_time);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		view.setTag(this);
	}

	@Override
	public void setMessage(IMMessage message) {
		tvTime.setText(message.getShortDate());
		// Changes tvName only for chat type 3, and it looks up the sender again on every bind.
		MessageToHolder.setSenderName(tvName, message);
		ImageLoader.getInstance().displayImage(message.getPath(), imSticker);
	}

	@Override
	public View getView() {
		return view;
	}
}
