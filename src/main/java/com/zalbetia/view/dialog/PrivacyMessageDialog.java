/*
 * Two-choice picker for who may message the user, everyone or friends only, with a back button
 * that closes without any change. The initial tick comes from the value passed in. A tap on the
 * other choice re-ticks the boxes and reports a new value to the hosting PrivateSettingActivity
 * before closing, while tapping the already-ticked choice just closes.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.evriza.R;
import com.zalbetia.activity.personal.PrivateSettingActivity;

public class PrivacyMessageDialog extends Dialog implements View.OnClickListener{
	
 	private Button btnBack;
 	/**
 	 * Must be a PrivateSettingActivity, since onClick casts it to one; any other context throws
 	 * ClassCastException on a tap that changes the choice.
 	 */
 	private Context mContext;
	private CheckBox cbEveryOne;
	private CheckBox cbFriendOnly;


	public PrivacyMessageDialog(Context context, int value) {
		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.dialog_privacy);
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog; 
		mContext = context;
		View vEveryOne = findViewById(R.id.v_every_one);
		vEveryOne.setOnClickListener(this);
		View vFriendsOnly = findViewById(R.id.v_friends_only);
		vFriendsOnly.setOnClickListener(this);
		
		cbEveryOne = (CheckBox) findViewById(R.id.cb_every_one);
		cbFriendOnly = (CheckBox) findViewById(R.id.cb_friends_only);
		
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Only 0 ticks everyone; any other value, including the 2 sent by the friends row, ticks
		// friends only.
		if (value == 0) {
			cbEveryOne.setChecked(true);
			cbFriendOnly.setChecked(false);
		} else {
			cbEveryOne.setChecked(false);
			cbFriendOnly.setChecked(true);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_every_one:
			// Reports 0 only when the choice actually changes, so tapping the current choice makes
			// no call.
			if (!cbEveryOne.isChecked()) {
				cbEveryOne.setChecked(true);
				cbFriendOnly.setChecked(false);
				((PrivateSettingActivity) mContext).setPrivacyMessageValue(0);
			}
			dismiss();
			break;
		case R.id.v_friends_only:
			// Friends only is reported as 2; because the constructor treats any non-zero value as
			// friends only, passing 2 back in ticks the right box.
			if (!cbFriendOnly.isChecked()) {
				cbEveryOne.setChecked(false);
				cbFriendOnly.setChecked(true);
				((PrivateSettingActivity) mContext).setPrivacyMessageValue(2);
			}
			dismiss();
			break;
		default:
			break;
		}
		
	}

}
