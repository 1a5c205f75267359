package com.zalbetia.view.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.database.model.IMMessage;

/**
 * Base for chat row holders, whose subclasses inflate into view. Each accessor looks its id up on
 * every call and gets null when the row layout lacks that id.
 */
public class BaseHolder {
	protected View view;
	private IMMessage message;
	public View getView(){
		return view;
	}
	
	/**
	 * The subclasses shown override this method without calling super, so message is stored only
	 * through this base version.
	 */
	public void setMessage(IMMessage message){
		this.message = message;
	}
	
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
}
