/*
 * Binds a received photo row with the outgoing row's helpers. toUri turns the stored path into a
 * URI for ImageLoader and for the tap, openPhoto starts the viewer, and
 * MessageToHolder.setSenderName fills the name line for group chats. Each bind replaces the click
 * listener, so a tap always follows the message bound last.
 */
package com.zalbetia.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.IMMessage;

/**
 * Row for a received photo, loaded from its URL. Group messages also show the sender's name; a
 * tap opens the photo.
 */
public class PhotoToHolder extends BaseHolder {
	private Context context;
	private ImageView imPhoto;
	private TextView tvTime;
	private TextView tvName;

	@SuppressLint("InflateParams")
	public PhotoToHolder(Context ctx, LayoutInflater inflater) {
		this.context = ctx;
		view = inflater.inflate(R.layout.row_photo_to, null);
		imPhoto = (ImageView) view.findViewById(R.id.im_photo);
		tvTime = (TextView) view.findViewById(R.id.tv_time);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		// Same fixed square as outgoing photos, sized from the shared small bubble width, so the
		// row keeps its size while the image loads.
		ViewGroup.LayoutParams params = imPhoto.getLayoutParams();
		params.width = Common.smallWidthBubbleChatPicture;
		params.height = Common.smallWidthBubbleChatPicture;
		view.setTag(this);
	}

	@Override
	public void setMessage(IMMessage message) {
		tvTime.setText(message.getShortDate());
		MessageToHolder.setSenderName(tvName, message);
		// Computed once per bind and captured by the listener; a null path yields a null uri,
		// which openPhoto ignores.
		final String uri = PhotoSendHolder.toUri(message.getPath());
		ImageLoader.getInstance().displayImage(uri, imPhoto);
		getContent().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoSendHolder.openPhoto(context, uri);
			}
		});
	}

	@Override
	public View getView() {
		return view;
	}
}
