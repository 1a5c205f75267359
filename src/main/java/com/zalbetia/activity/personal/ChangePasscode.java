/*
 * Changes the four-digit passcode kept in the com.evriza.preference shared preferences. A
 * NumberKeyboardFragment feeds it digit by digit through the KeyboardListener callbacks. The
 * action field moves through three stages: confirm the old passcode, enter a new one, and re-enter
 * it. Each fourth digit triggers handlerPass, which checks or records the entry, moves to the next
 * stage, clears the buffer and redraws the four dots. An error prompt in tvPin is replaced by the
 * stage prompt on the next key press.
 */
package com.zalbetia.activity.personal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.fragment.NumberKeyboardFragment;
import com.zalbetia.listener.KeyboardListener;

public class ChangePasscode extends SherlockFragmentActivity implements KeyboardListener{
	
	private ActionBar mActionBar;
	private SharedPreferences preferences;
	
	/**
	 * Current stage; it starts at CONFIRM_PIN so the old passcode is checked first.
	 */
	private int action = CONFIRM_PIN;
	public static final int CONFIRM_PIN = 0;
	public static final int ENTER_PIN = 1;
	public static final int REENTER_PIN = 2;
	/**
	 * Digits typed in the current stage, at most four; pin1 holds the first new entry and pin2 the
	 * confirmation.
	 */
	private String pin = "";
	private String pin1 = "";
	private String pin2 = "";
	/**
	 * Stored passcode, or the empty string when none has been saved.
	 */
	private String oldPin = "";
	private TextView tvPin;
	private ImageView vPin1,vPin2,vPin3,vPin4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode);
		Common.confirmPinSuccessfully = true;
		initActionbar();
		preferences = 
                this.getSharedPreferences("com.evriza.preference", MODE_PRIVATE);
		oldPin = preferences.getString("com.evriza.passcode", "");
		tvPin = (TextView)findViewById(R.id.tv_pin);
		vPin1 = (ImageView)findViewById(R.id.v_pin_1);
		vPin2 = (ImageView)findViewById(R.id.v_pin_2);
		vPin3 = (ImageView)findViewById(R.id.v_pin_3);
		vPin4 = (ImageView)findViewById(R.id.v_pin_4);
		tvPin.setText(getString(R.string.enter_your_old_passcode));
		// The fragment gets this activity as its listener, so key presses arrive in onKeyClick and
		// onKeyDelClick.
		NumberKeyboardFragment numberKeyboardFragment = new NumberKeyboardFragment(this);
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
	    transaction.replace(R.id.v_content, numberKeyboardFragment);
	    transaction.commit();
	}

	private void initActionbar() {
		mActionBar = this.getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.change_your_pin);
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}
	
	private void handlerPass(){
		// ENTER_PIN: keeps the new entry in pin1 and asks for it again.
		if(action == ENTER_PIN){
			pin1 = pin;
			tvPin.setText(getString(R.string.reenter_your_pin));
			action = REENTER_PIN;
		}else if(action == CONFIRM_PIN){
			// A wrong old passcode leaves the stage at CONFIRM_PIN, so the user simply types it
			// again.
			if(pin.equals(oldPin)){
				tvPin.setText(getString(R.string.enter_your_passcode));
				action = ENTER_PIN;
			}else{
				tvPin.setText(getString(R.string.incorrect_pin));
			}
		}else if(action == REENTER_PIN){
			pin2 = pin;
			// On a mismatch the stage stays REENTER_PIN and pin1 is kept, so only the confirmation
			// is retyped. E.g. old 1234 accepted, then 5678, then 5679 fails, then 5678 saves.
			if(pin1.equals(pin2)){
				Utils.reportMessage(getBaseContext(), getString(R.string.change_pin_successfully));
				changePin(pin1);
				onBackPressed();
			}else{
				tvPin.setText(getString(R.string.reenter_incorrect));
				pin2 = "";
			}
		}
		// Every completed four-digit entry is cleared, whatever the outcome.
		pin = "";
		displayPass();
	}
	
	private void displayPass(){
		// Fills one dot per typed digit, e.g. length 2 sets dots 1 and 2 and leaves 3 and 4 empty.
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
		}
	}
	
	private void changePin(String pin){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("com.evriza.passcode", pin);
		// commit writes synchronously, so the new passcode is stored before the screen closes.
		editor.commit();
	}
	@Override
	public void onKeyClick(char chr) {
		// An error message is detected by comparing the shown text with its string resource, then
		// swapped back to the prompt for the current stage.
		if(tvPin.getText().equals(getString(R.string.incorrect_pin))){
			tvPin.setText(getString(R.string.enter_your_old_passcode));
		}
		if(tvPin.getText().equals(getString(R.string.reenter_incorrect))){
			tvPin.setText(getString(R.string.reenter_your_pin));
		}
		// Digits past four are ignored; the fourth digit hands the entry to handlerPass, which
		// empties it again.
		if(pin.length() < 4){
			pin = pin + String.valueOf(chr);
			if(pin.length() == 4){
				handlerPass();
			}
		}
		displayPass();
	}

	@Override
	public void onKeyDelClick() {
		if(tvPin.getText().equals(getString(R.string.incorrect_pin))){
			tvPin.setText(getString(R.string.enter_your_old_passcode));
		}
		if(tvPin.getText().equals(getString(R.string.reenter_incorrect))){
			tvPin.setText(getString(R.string.reenter_your_pin));
		}
		// Delete on an empty entry does nothing.
		if(pin.length() > 0){
			pin = pin.substring(0, pin.length() - 1);
		}
		displayPass();
	}
}
