/*
 * Base for chat row holders: subclasses inflate a row layout into view and override setMessage to
 * bind it. The getters look up shared child ids in whatever layout was inflated. The static
 * setStatusSend maps a numeric send state to an icon and to the visibility of the resend button,
 * for use by subclasses.
 */
package com.zalbetia.view.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.database.model.IMMessage;

public class BaseHolder {
	protected View view;
	private IMMessage message;
	public View getView(){
		return view;
	}
	
	public void setMessage(IMMessage message){
		this.message = message;
	}
	
	/**
	 * Each getter searches the view tree on every call; a layout without that id gives null.
	 */
	public View getContent(){
		return view.findViewById(R.id.v_content);
	}
	
	public ImageView getAvatar(){
		return (ImageView)view.findViewById(R.id.imv_avatar);
	}
	
	public TextView getTextViewName(){
		return (TextView)view.findViewById(R.id.tv_name);
	}
	
	public View getBtnResend(){
		return view.findViewById(R.id.btn_resend);
	}
	
	public TextView getTextViewTime(){
		return (TextView)view.findViewById(R.id.tv_time);
	}
	
	public CheckBox getCheckbox(){
		return (CheckBox)view.findViewById(R.id.cb_select);
	}
	
	public View getViewAvatar(){
		return view.findViewById(R.id.v_avatar);
	}

	/**
	 * Shows a sent message's state. Holders are reused, so the icon and the resend button are reset
	 * on every bind. State 5 is a scheduled message.
	 */
	protected static void setStatusSend(ImageView imvStatusSend, View btnResend, int state) {
		btnResend.setVisibility(View.GONE);
		imvStatusSend.setVisibility(View.VISIBLE);
		switch (state) {
		case 1:
			imvStatusSend.setImageResource(R.drawable.message_sending);
			break;
		case -1:
			imvStatusSend.setImageResource(R.drawable.message_block);
			break;
		case 2:
			imvStatusSend.setImageResource(R.drawable.message_sent);
			break;
		case 3:
			imvStatusSend.setImageResource(R.drawable.message_delivered);
			break;
		case 5:
			imvStatusSend.setImageResource(R.drawable.conversation_alarm);
			break;
		case -3:
			imvStatusSend.setImageResource(R.drawable.message_error);
			btnResend.setVisibility(View.VISIBLE);
			break;
		// Any unlisted state, including -2 and 6, hides the icon entirely.
		default:
			imvStatusSend.setVisibility(View.GONE);
			break;
		}
	}
}
