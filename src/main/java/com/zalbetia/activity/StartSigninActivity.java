/*
 * Signs a user in with a password for a phone number received as a country code plus a local
 * number, and offers a forgot-password path. A login tap strips one leading zero, requires at
 * least six characters, shows a progress dialog and calls Utils.login. The result arrives as a
 * local success or failure broadcast. Success saves credentials, broadcasts ACTION_FINISH,
 * requests the group list, ensures a Personal record with a theme exists and opens HomeActivity.
 * Forgot-password confirms the number in a dialog, then a DataHandler runs doWork, which calls
 * Utils.doRegister, and end passes the reply to doneRegister, which either opens
 * StartVerifyCodeActivity or shows an error.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.NetworkCommon;
import com.zalbetia.common.Notify;
import com.zalbetia.common.OnOneClickListener;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Personal;
import com.zalbetia.view.dialog.MDialog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StartSigninActivity extends CusActionbarActivity implements CallBack{
	private EditText txtPassword;
	private TextView tvForgotPass;
	private TextView tvError;
	private Button btnLogin;
	private EditText txtTel;
	private OnOneClickListener clickListener;
	private BroadcastReceiver loginSuccessReceiver;
	private BroadcastReceiver loginFailReceiver;
	private String tel;
	private String countryCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_signin);
		Bundle data = getIntent().getExtras();
		// Saved state is read only when the intent has no extras. If neither supplies the values,
		// tel and countryCode stay null.
		if (data != null) {
			tel = data.getString("phone_no");
			countryCode = data.getString("country_code");
		} else { 
			if (savedInstanceState != null) {
				tel = savedInstanceState.getString("phone_no");
				countryCode = savedInstanceState.getString("country_code");
			}
		}
		
		txtTel = (EditText) findViewById(R.id.txt_tel);
		txtTel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					StartSigninActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		// Shown as plus-prefixed code in brackets followed by the number, for example code "44"
		// and tel "7700900" give "(+44)7700900".
		txtTel.setText("(+"+countryCode+")"+ tel);

		btnLogin = (Button) findViewById(R.id.btn_login);
		tvForgotPass = (TextView) findViewById(R.id.tv_forgot_pass);
		tvForgotPass.setOnClickListener(this);
		
		tvError = (TextView) findViewById(R.id.tv_error);
		
		txtPassword = (EditText) findViewById(R.id.txt_password);
		txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					StartSigninActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		txtPassword.requestFocus();
		txtPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit hides the last error. The button is enabled only for non-empty text,
				// and the length rule is checked on click.
				tvError.setVisibility(View.GONE);
				if (s.toString().length() == 0) {
					btnLogin.setEnabled(false);
				} else {
					btnLogin.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
		});

		clickListener = new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				if (Utils.checkNetwork(StartSigninActivity.this)) {
					// Only one leading zero is removed, and tel itself is overwritten. "07700"
					// becomes "7700", later taps leave it alone, and the forgot-password dialog
					// also sees the stripped value.
					if (tel.startsWith("0")) {
						tel = tel.substring(1);
					}
					
					String password = txtPassword.getText().toString();
					// Five characters show password_invalid, while six or more proceed to login.
					if (password.length() < 6) {
						tvError.setVisibility(View.VISIBLE);
						tvError.setText(R.string.password_invalid);
					} else {
						// The country code and number are joined with no separator or plus sign,
						// so "44" and "7700900" give "447700900".
						String regTel = countryCode + tel;
						showProgressDialog(R.string.signing_in);
						Utils.login(regTel, txtPassword.getText().toString());
					}
				} else {
					Utils.reportMessage(StartSigninActivity.this, getString(R.string.network_not_available));
				}
			}
		};

		btnLogin.setOnClickListener(clickListener);
		
		registerBroadcastReceiver();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is dispatched first, so taps reach their targets before the keyboard check.
		boolean ret = super.dispatchTouchEvent(ev);
		View view = getCurrentFocus();
		if (view == null) {
			return ret;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Converts the raw screen position into the coordinate space of the focused view's left
		// and top. For example, with left 20 at screen x 20, a raw x of 10 gives 10, which is left
		// of the view.
		float x = ev.getRawX() + view.getLeft() - location[0];
		float y = ev.getRawY() + view.getTop() - location[1];
		// Only a finger lift outside the focused view hides the keyboard. The horizontal test
		// excludes the right edge, while the vertical test includes the bottom edge.
		if (ev.getAction() == MotionEvent.ACTION_UP && (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y > view.getBottom())) {
			Utils.hideSoftKeyboard(this);
		}
		return ret;
	}
	
	@Override
	public void onBackPressed() {
		Utils.hideSoftKeyboard(this);
		super.onBackPressed();
		// Receivers are removed here as well as in onDestroy.
		unregisterReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		Utils.hideKeyboard(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("phone_no", tel);
		outState.putString("country_code", countryCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_forgot_pass: {
			MDialog dialog = new MDialog(this, getString(R.string.forget_passwd));
        	// Cancel puts focus back on the phone field with the cursor at the end, and OK
        	// requests a code for the current countryCode and tel.
        	dialog.setContent(getString(R.string.confirm_phone_no, Utils.formatPhone(countryCode, tel)));
        	dialog.setNegative(getString(R.string.cancel), new MDialog.BtnDialogListener() {
				@Override
				public void onClick() {
					dialog.dismiss();
					txtTel.requestFocus();
					txtTel.setSelection(txtTel.getText().toString().length());
				}
			});
        	dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {
				@Override
				public void onClick() {
					getcode(countryCode, tel);
				}
			});
    		dialog.setCanceledOnTouchOutside(false);
    		dialog.show();
			break;
		}
		}	
	}

	private void getcode(String countryCode, String tel) {
		// Slots 0 and 1 carry the inputs, and doWork writes the reply into slot 2.
		Object[] objs = new Object[3];
		objs[0] = countryCode;
		objs[1] = tel;
		DataHandler handler = new DataHandler(this, this);
		handler.execute(objs);
	}
	
	private void loginSuccess() { 
		// Unregistering first keeps a repeated success broadcast from running this flow again.
		unregisterReceiver();
		
		dismissProgressDialog();
		
		SharedPreferences loginPref = getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = loginPref.edit();
		editor.putString("com.evriza.phone_number_extra", NetworkCommon.phoneNumber);
		editor.putString("com.evriza.password", NetworkCommon.password);
		editor.putInt("com.evriza.userid", Common.userId);
		editor.putBoolean("com.evriza.login", true);
		editor.commit();
		
		// Sent to any local listeners registered for ACTION_FINISH.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Notify.ACTION_FINISH.getValue()));
		Common.mSendPacketBusiness.getListGroup();

		try { 
			// Runs only for a positive user id. A missing Personal record is created with the
			// default theme, and a null or empty theme is reset to it. Any exception is ignored so
			// HomeActivity still opens.
			if (Common.userId > 0) {
				Common.mPersonal = Common.userDb.getPersonalByUserId(Common.userId);
				if (Common.mPersonal == null) {
					Personal personal = new Personal();
					personal.setTheme("assets://theme_fullscreens/bg_00.jpg");
					personal.setUserId(Common.userId);
					Common.mPersonal = personal;
					Common.userDb.insertPersonal(Common.mPersonal);
				} else {
					if (Common.mPersonal.getTheme() == null || Common.mPersonal.getTheme().equals("")) {
						Common.mPersonal.setTheme("assets://theme_fullscreens/bg_00.jpg");
						Common.userDb.updatePersonal(Common.mPersonal);
					}
				}
			} 
		} catch (Exception ex) {}

		Intent intent = new Intent(StartSigninActivity.this, HomeActivity.class);
		startActivity(intent);
		finish();		
	}

	private void registerBroadcastReceiver() {
		IntentFilter intentSuccess = new IntentFilter(Notify.LOGIN_SUCESS.getValue());
		loginSuccessReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loginSuccess();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loginSuccessReceiver, intentSuccess);

		IntentFilter intentFail = new IntentFilter(Notify.LOGIN_FAIL.getValue());
		loginFailReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dismissProgressDialog();
				String text = intent.getStringExtra("text");
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(text);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loginFailReceiver, intentFail);
	}
	
	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFailReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginSuccessReceiver);
	}

	private void doneRegister(String countryCode, String tel, String json) {
		// A null reply does nothing, so no error is shown. Codes 4, 5, 7 and 9 show specific
		// messages, codes 1, 2, 3 and 8 show error_occured, and any other code shows nothing.
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				int r = obj.getInt("r");
				switch (r) {
				case 0:
					SharedPreferences preferences = StartSigninActivity.this.getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = preferences.edit();
					long time = preferences.getLong("com.evriza.activate_time", 0);
					long now = System.currentTimeMillis();
					// 12 h is 12 × 3600 × 1000 = 43,200,000 ms. With the last activation at T, a
					// new one at T+5h increments the count, while one at T+13h resets it to 1.
					// With no stored time the default 0 makes the gap huge, so the count starts at
					// 1.
					if ((now - time) < 43200000L) { // repeated activation within 12 hours
						int totalActive = preferences.getInt("com.evriza.total_activate", 0);
						edit.putInt("com.evriza.total_activate", totalActive+1);
					} else { // first activation
						edit.putInt("com.evriza.total_activate", 1);
					}
					edit.putLong("com.evriza.activate_time", System.currentTimeMillis());
					edit.commit();
					
					// The code and number are passed with the forgot-password flag set, and this
					// screen closes.
					Intent intent = new Intent(this, StartVerifyCodeActivity.class);
					intent.putExtra("country_code", countryCode);
					intent.putExtra("phone_no", tel);
					intent.putExtra("is_forgot_password", true);
					this.startActivity(intent);
					finish();
					break;
				case 1:
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.error_occured);
					break;
				case 2:
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.error_occured);
					break;
				case 3:
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.error_occured);
					break;
				case 4:
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.phone_invalid);
					break;
				case 5:
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.country_code_not_support);
					break;
				case 7:
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.sms_too_much);
					break;
				case 8:
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.error_occured);
					break;
				case 9:
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.phone_number_not_exists);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(R.string.error_occured);
			}
		}
	}

	@Override
	public void start() {}

	@Override
	public void doWork(Object... objs) {
		String countryCode = (String) objs[0];
		String tel = (String) objs[1];
		// The device's language code is sent along with the number.
		String lang = Locale.getDefault().getLanguage();
		String json = Utils.doRegister(countryCode, tel, 1, lang);
		objs[2] = json;
	}

	@Override
	public void end(Object[] objs) {
		String countryCode = (String) objs[0];
		String tel = (String) objs[1];
		String json = (String) objs[2];
		doneRegister(countryCode, tel, json);
	}
}
