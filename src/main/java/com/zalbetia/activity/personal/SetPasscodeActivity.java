/*
 * Collects a new four-digit passcode twice, taking digits either from the on-screen
 * NumberKeyboardFragment (onKeyClick, onKeyDelClick) or from hardware keys (dispatchKeyEvent).
 * Both paths edit the same `pin` buffer. When the buffer reaches four characters, handlerPass
 * keeps it as the first entry and then compares the second entry against it. On a match it saves
 * the passcode to the shared preference read by PrivateSettingActivity, returns RESULT_OK and
 * finishes. displayPass shows the buffer length as four dot images.
 */
package com.zalbetia.activity.personal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.fragment.NumberKeyboardFragment;
import com.zalbetia.listener.KeyboardListener;

public class SetPasscodeActivity extends SherlockFragmentActivity implements KeyboardListener{

	public static final int ENTER_PIN = 1;
	public static final int REENTER_PIN = 2;
	/**
	 * Moves from ENTER_PIN to REENTER_PIN once and never goes back, so after a mismatch only the
	 * second entry is retried against pin1.
	 */
	private int action = ENTER_PIN;
	private ActionBar mActionBar;
	private String pin = "", pin1 = "", pin2 = "";
	private ImageView vPin1, vPin2, vPin3, vPin4;
	private TextView tvPin;
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode);
		Common.confirmPinSuccessfully = true;
		initActionbar();
		preferences = this.getSharedPreferences("com.evriza.preference", MODE_PRIVATE);
		tvPin = (TextView) findViewById(R.id.tv_pin);
		vPin1 = (ImageView) findViewById(R.id.v_pin_1);
		vPin2 = (ImageView) findViewById(R.id.v_pin_2);
		vPin3 = (ImageView) findViewById(R.id.v_pin_3);
		vPin4 = (ImageView) findViewById(R.id.v_pin_4);

		tvPin.setText(getString(R.string.enter_your_passcode));

		NumberKeyboardFragment numberKeyboardFragment = new NumberKeyboardFragment(this);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.v_content, numberKeyboardFragment);
		ft.commit();
	}

	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.set_your_passcode);
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SetPasscodeActivity.this.onBackPressed();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any key event turns the "incorrect" prompt back into the re-enter prompt, so the error
		// stays visible only until the next input.
		if (tvPin.getText().equals(getString(R.string.reenter_incorrect))){
			tvPin.setText(getString(R.string.reenter_your_pin));
		}
		if ((event.getKeyCode() == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)){
			if (pin.length() > 0) 
				pin = pin.substring(0, pin.length() - 1);
		} else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() >= 7) && (event.getKeyCode() <= 16)){
			if (pin.length() < 4){
				char pressedKey = (char) event.getUnicodeChar();
				pin += pressedKey;
				if (pin.length() == 4){
					handlerPass();
				}
			}
		}
		displayPass();
		// The event is still passed to the default handling after the buffer is updated.
		return super.dispatchKeyEvent(event);
	}

	private void handlerPass(){	
		if (action == ENTER_PIN){
			pin1 = pin;
			tvPin.setText(getString(R.string.reenter_your_pin));
			action = REENTER_PIN;
		} else if (action == REENTER_PIN){
			pin2 = pin;
			// For example, a first entry of 1234 and a second of 1243 do not match: pin2 is
			// cleared and the prompt shows the error. Entering 1234 next then saves the passcode.
			if (pin1.equals(pin2)){
				Utils.reportMessage(getBaseContext(), getString(R.string.create_pin_successfully));
				changePin(pin1);
				setResult(RESULT_OK);
				finish();
			} else {
				tvPin.setText(getString(R.string.reenter_incorrect));
				pin2 = "";
			}
		}
		// The buffer is cleared after every complete entry, so the dots reset to empty for the
		// next one.
		pin = "";
		displayPass();
	}

	private void displayPass(){
		// A length of n fills the first n dots; the length can't go above 4 because appends stop
		// at four characters.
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

	private void changePin(String pin){
		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, so the new four-character value is in place before finish()
		// returns to the settings screen.
		editor.putString("com.evriza.passcode", pin);
		editor.commit();
	}

	@Override
	public void onKeyClick(char key) {
		if (tvPin.getText().equals(getString(R.string.reenter_incorrect))){
			tvPin.setText(getString(R.string.reenter_your_pin));
		}
		// Follows the same rules as the hardware-key path in dispatchKeyEvent.
		if (pin.length() < 4){
			pin += key;
			if (pin.length() == 4){
				handlerPass();
			}
		}
		displayPass();
	}

	@Override
	public void onKeyDelClick() {
		if (tvPin.getText().equals(getString(R.string.reenter_incorrect))){
			tvPin.setText(getString(R.string.reenter_your_pin));
		}
		if (pin.length() > 0) 
			pin = pin.substring(0, pin.length() - 1);
		displayPass();
	}
}
