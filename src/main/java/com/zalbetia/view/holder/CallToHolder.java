/*
 * Binds a row for an incoming call log entry. It shows the text and date, a gray missed-call icon
 * for state 6 and a gray call icon otherwise, with the text capped at Common's message bubble
 * width.
 */
package com.zalbetia.view.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.IMMessage;

public class CallToHolder extends BaseHolder{
	private TextView tvMessage;
	private TextView tvTime;
	private ImageView imCall;
	
	public CallToHolder(Context ctx, LayoutInflater inflater){
		view = inflater.inflate(R.layout.row_call_to, null);
		tvMessage = (TextView)view.findViewById(R.id.tv_message);
		tvTime = (TextView)view.findViewById(R.id.tv_time);
		imCall = (ImageView) view.findViewById(R.id.im_call);
		tvMessage.setMaxWidth(Common.maxWidthBubbleChatMessage);
		view.setTag(this);
	}
	
	@Override
	public void setMessage(IMMessage imMessage){
		tvMessage.setText(imMessage.getText());
		tvTime.setText(imMessage.getShortDate());
		
		if (imMessage.getState() == 6) { // missed call
			imCall.setImageResource(R.drawable.ic_misscall_gray);
		} else {                                                    // call to
			imCall.setImageResource(R.drawable.ic_call_gray);
		}
	}
	
	@Override
	public View getView(){
		return view;
	}
}
