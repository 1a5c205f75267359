/*
 * Binds a row for an outgoing call log entry: the date, the text, and an icon that shows a missed
 * call for state 6 and a normal call for any other state.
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

public class CallSendHolder extends BaseHolder{
	private TextView tvMessage;
	private TextView tvTime;
	private ImageView imCall;
	
	@SuppressLint("InflateParams")
	public CallSendHolder(Context ctx, LayoutInflater inflater){
		view = inflater.inflate(R.layout.row_call_send, null);
		tvTime = (TextView)view.findViewById(R.id.tv_time);
		tvMessage = (TextView)view.findViewById(R.id.tv_message);
		imCall = (ImageView) view.findViewById(R.id.im_call);
		// Caps the text at the sticker bubble width kept in Common; the incoming call row uses the
		// message width instead.
		tvMessage.setMaxWidth(Common.maxWidthBubbleChatSticker);
		view.setTag(this);
	}
	
	@Override
	public void setMessage(IMMessage message){
		tvTime.setText(message.getShortDate());
		tvMessage.setText(message.getText());
		if (message.getState() == 6){ // missed call
			imCall.setImageResource(R.drawable.ic_misscall);
		} else {                                                // call send
			imCall.setImageResource(R.drawable.ic_call);
		}
	}
	
	@Override
	public View getView(){
		return view;
	}
}
