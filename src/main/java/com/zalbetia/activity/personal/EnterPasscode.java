/*
 * Shows a four-dot passcode screen and checks the digits typed on a number keyboard fragment
 * against the passcode kept in shared preferences. Key presses edit the pin buffer and redraw the
 * dots. The fourth digit runs handlerPass, which either finishes with RESULT_OK or shows the
 * incorrect-pin text, and empties the buffer in both cases. The intent's request code decides
 * whether back is allowed and whether a match sets Common.confirmPinSuccessfully.
 */
package com.zalbetia.activity.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.fragment.NumberKeyboardFragment;
import com.zalbetia.listener.KeyboardListener;

public class EnterPasscode extends SherlockFragmentActivity implements KeyboardListener{
	private ActionBar mActionBar;
	private SharedPreferences preferences;
	
	private ImageView vPin1, vPin2, vPin3, vPin4;
	private TextView tvPin;

	private String pin = "", oldPin = "";
	private int action = 1000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode);
		
		try {			
			// With no extras, getExtras() returns null and the caught exception leaves action at
			// 1000. Extras without the key give 0 from Bundle.getInt, which neither enables back
			// nor sets the confirmation flag.
			action = getIntent().getExtras().getInt("request_enter_pin");
		}catch(NullPointerException e){}
		
		// Must come after the action read, because the back button's visibility depends on it.
		initActionbar();
		
		preferences = this.getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		// Empty when no passcode is stored, so no four-character entry can match it.
		oldPin = preferences.getString("com.evriza.passcode", "");
		
		tvPin = (TextView) findViewById(R.id.tv_pin);
		
		vPin1 = (ImageView) findViewById(R.id.v_pin_1);
		vPin2 = (ImageView) findViewById(R.id.v_pin_2);
		vPin3 = (ImageView) findViewById(R.id.v_pin_3);
		vPin4 = (ImageView) findViewById(R.id.v_pin_4);
		
		tvPin.setText(getString(R.string.enter_your_passcode));
		
		// The keyboard receives this activity as its KeyboardListener, so key presses come back
		// through onKeyClick and onKeyDelClick.
		NumberKeyboardFragment numberKeyboardFragment = new NumberKeyboardFragment(this);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.v_content, numberKeyboardFragment);
		transaction.commit();
	}
	
	private void initActionbar(){
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText(R.string.enter_your_passcode);
		
		View v = findViewById(R.id.btn_home);
		
		// the back button is only offered when the passcode is requested at login
		if(action == 999){
			v.setVisibility(View.VISIBLE);
		}else{
			v.setVisibility(View.GONE);
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back is swallowed for every request code except 999, so the screen cannot be left
		// without the right passcode.
		if(action == 999){
			super.onBackPressed();
		}
	}
	
	private void handlerPass(){
		// On a match, only request code 1000 records the confirmation in Common, while every
		// caller gets RESULT_OK.
		if(oldPin.equals(pin)){
			if (action == 1000) {
				Common.confirmPinSuccessfully = true;
			}
			this.setResult(RESULT_OK);
			this.finish();
		} else {
			tvPin.setText(getString(R.string.incorrect_pin));
		}
		
		// The buffer is cleared on both outcomes, so after a wrong entry the next key starts a
		// fresh attempt.
		pin = "";
		displayPass();
	}
	
	private void displayPass(){
		// Fills one dot per digit, left to right. Lengths over four cannot reach here because
		// onKeyClick stops at four.
		switch (pin.length()) {
		case 0:
			vPin1.setImageResource(R.drawable.pass_non);
			vPin2.setImageResource(R.drawable.pass_non);
			vPin3.setImageResource(R.drawable.pass_non);
			vPin4.setImageResource(R.drawable.pass_non);
			break;
		case 1:
			vPin1.setImageResource(R.drawable.pass_set);
			vPin2.setImageResource(R.drawable.pass_non);
			vPin3.setImageResource(R.drawable.pass_non);
			vPin4.setImageResource(R.drawable.pass_non);
			break;
		case 2:
			vPin1.setImageResource(R.drawable.pass_set);
			vPin2.setImageResource(R.drawable.pass_set);
			vPin3.setImageResource(R.drawable.pass_non);
			vPin4.setImageResource(R.drawable.pass_non);
			break;
		case 3:
			vPin1.setImageResource(R.drawable.pass_set);
			vPin2.setImageResource(R.drawable.pass_set);
			vPin3.setImageResource(R.drawable.pass_set);
			vPin4.setImageResource(R.drawable.pass_non);
			break;
		case 4:
			vPin1.setImageResource(R.drawable.pass_set);
			vPin2.setImageResource(R.drawable.pass_set);
			vPin3.setImageResource(R.drawable.pass_set);
			vPin4.setImageResource(R.drawable.pass_set);
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onKeyClick(char chr) {
		// The first key after a failed attempt restores the normal prompt.
		if(tvPin.getText().equals(getString(R.string.incorrect_pin))){
			tvPin.setText(getString(R.string.enter_your_passcode));
		}
		
		// Example: with pin "123", pressing 7 makes "1237" and handlerPass checks it and resets
		// pin to "", so the displayPass below shows four empty dots.
		if(pin.length() < 4){		
			pin += String.valueOf(chr);
			if(pin.length() == 4){
				handlerPass();
			}
		}
		displayPass();
	}

	@Override
	public void onKeyDelClick() {
		if(tvPin.getText().equals(getString(R.string.incorrect_pin))){
			tvPin.setText(getString(R.string.enter_your_passcode));;
		}
		
		// Deleting with an empty buffer does nothing.
		if(pin.length() > 0){
			pin = pin.substring(0, pin.length() - 1);
		}
		
		displayPass();
	}

}
