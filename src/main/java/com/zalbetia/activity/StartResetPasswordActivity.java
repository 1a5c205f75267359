/*
 * Lets a user choose a new password during a reset and then signs in with it. onCreate gathers the
 * phone number and current password from the intent extras, the saved state or shared preferences,
 * and writes them back with a reset-in-progress flag so the screen can be reopened later. Tapping
 * update checks the network and validates the two fields. A DataHandler is then given this
 * activity as its CallBack, and start, doWork and end share one array, whose slot 3 doWork fills
 * with the server reply. A zero result code triggers Utils.login, whose outcome arrives as a local
 * success or failure broadcast that either opens HomeActivity or shows the error.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.zalbetia.common.Utils;
import com.zalbetia.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartResetPasswordActivity extends CusActionbarActivity implements CallBack{
	private EditText txtNewPass;
	private EditText txtReNewPass;
	private Button bntUpdate;
	private BroadcastReceiver loginSuccessReceiver;
	private BroadcastReceiver loginFailReceiver;
	private int userId;
	private String phoneNumber;
	/**
	 * Current password sent as currentPass. It comes from extras, then saved state, then
	 * preferences.
	 */
	private String password;
	private TextView tvError;
	/**
	 * Set by validate and read later by updatePassword, which hashes it, and by
	 * doneUpdatePassword, which logs in with it as typed.
	 */
	private String newPass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_reset_password);
		// Saved state is consulted only when the intent carries no extras at all, so extras win
		// whenever any are present.
		Bundle data = getIntent().getExtras();
		if (data != null) {
			userId = data.getInt("userId");
			phoneNumber = data.getString("phone_no");
			password = data.getString("password");
		} else {
			if (savedInstanceState != null) {
				userId = savedInstanceState.getInt("userId");
				phoneNumber = savedInstanceState.getString("phone_no");
				password = savedInstanceState.getString("password");
			} 
		}

		SharedPreferences loginPref = getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		// A missing or empty value falls back to the stored preference, with an empty string as
		// the default.
		if (phoneNumber == null || phoneNumber.length() == 0) {
			phoneNumber = loginPref.getString("com.evriza.phone_number_extra", "");
		}
		if (password == null || password.length() == 0) {
			password = loginPref.getString("com.evriza.current_password", "");
		}

		// Persisting the flag and credentials here is what lets StartSplashActivity route a
		// relaunch back to this screen before the reset is finished.
		SharedPreferences.Editor editor = loginPref.edit();
		editor.putBoolean("com.evriza.is_reset_password", true);
		editor.putString("com.evriza.phone_number_extra", phoneNumber);
		editor.putString("com.evriza.current_password", password);
		editor.commit();

		txtNewPass = (EditText) findViewById(R.id.et_new_pass);
		txtNewPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					StartResetPasswordActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		txtReNewPass = (EditText) findViewById(R.id.et_renew_pass);
		tvError = (TextView) findViewById(R.id.tv_error);

		bntUpdate = (Button) findViewById(R.id.btn_update);
		// The button starts disabled, and the two text watchers below enable it only while both
		// fields are non-empty.
		bntUpdate.setEnabled(false);

		bntUpdate.setOnClickListener(this);

		txtNewPass.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// This watcher mirrors the one on the re-entry field. For example, with "abc" here
				// and an empty re-entry the button stays disabled, and typing one character into
				// the re-entry enables it.
				if (s.toString().length() == 0) {
					bntUpdate.setEnabled(false);
					bntUpdate.setTextColor(Color.parseColor("#b9b9b9"));
				} else {
					if(txtReNewPass.getText().toString().length() > 0){
						bntUpdate.setEnabled(true);
						bntUpdate.setTextColor(Color.parseColor("#ffffff"));
					}else{
						bntUpdate.setEnabled(false);
						bntUpdate.setTextColor(Color.parseColor("#b9b9b9"));
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
		});

		txtReNewPass.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 0) {
					bntUpdate.setEnabled(false);
					bntUpdate.setTextColor(Color.parseColor("#b9b9b9"));
				} else {
					if(txtNewPass.getText().toString().length() > 0){
						bntUpdate.setEnabled(true);
						bntUpdate.setTextColor(Color.parseColor("#ffffff"));
					}else{
						bntUpdate.setEnabled(false);
						bntUpdate.setTextColor(Color.parseColor("#b9b9b9"));
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
		});

		// The receivers are removed in onDestroy and also by loginSuccess before the activity
		// finishes.
		registerBroadcastReceiver();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

	/**
	 * The empty body swallows the back key, so the only way out of this screen is through the
	 * update flow.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("userId", userId);
		outState.putString("phone_no", phoneNumber);
		outState.putString("password", password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_update: {
			// The network is checked before validation, so an offline tap shows only the
			// no-connection message.
			if (Utils.checkNetwork(getBaseContext()) == false) {
				Utils.reportMessage(getBaseContext(), getString(R.string.no_connection));
			} else {
				if (validate()) {
					updatePassword();
				}
			}
			break;
		}
		}
	}

	/**
	 * Reports only the first failing rule. An empty re-entry is caught by the mismatch check, so
	 * "abc" against "" gives password_not_match. As a side effect it stores the first field in
	 * newPass.
	 */
	private boolean validate() {
		boolean valid = false;
		newPass = txtNewPass.getText().toString();
		if (newPass.length() == 0) {
			Utils.reportMessage(this, getString(R.string.new_pass_empty));
		} else {
			String reNewPass = txtReNewPass.getText().toString();
			if (newPass.equals(reNewPass) == false) {
				Utils.reportMessage(this, getString(R.string.password_not_match));
			} else {
				valid = true;
			}
		}
		return valid;
	}

	private void updatePassword() {
		// Slots 0 to 2 hold the inputs and slot 3 is left for doWork to fill with the reply. The
		// old password is sent as stored, and only the new one passes through Utils.md5.
		Object[] objs = new Object[4];
		objs[0] = password;
		objs[1] = Utils.md5(newPass);
		objs[2] = phoneNumber;

		DataHandler handler = new DataHandler(this, this);
		handler.execute(objs);
	}

	private String doUpdatePassword(String oldPass, String newPass, String phone) {
		String url = "https://app.example/forgotpassviaphone/changepass";

		Map<String, String> multiparams = new HashMap<String, String>();
		multiparams.put("currentPass", oldPass);
		multiparams.put("newPass", newPass);
		multiparams.put("phoneNumber", phone);
		
		// Whatever HttpUtil returns is passed on unchanged, and doneUpdatePassword treats a null
		// reply as a generic error.
		return HttpUtil.httpMultipartPost(url, null, multiparams);
	}

	private void doneUpdatePassword(String json) {
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				// A missing or non-integer "r" throws JSONException and lands in the catch below.
				// Code 2 shows phone_wrong, and every other non-zero code shows error_occured.
				int r = obj.getInt("r");
				switch (r) {
				case 0:
					// The progress dialog is left up on purpose, because one of the login
					// receivers dismisses it. Login uses the plain new password, not the hash sent
					// above.
					Utils.login(phoneNumber, newPass);
					break;
				case 2:
					dismissProgressDialog();
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.phone_wrong);
					break;
				case 3:
					dismissProgressDialog();
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.error_occured);
					break;
				default:
					dismissProgressDialog();
					tvError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.error_occured);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				dismissProgressDialog();
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(R.string.error_occured);
			}
		} else {
			dismissProgressDialog();
			tvError.setVisibility(View.VISIBLE);
			tvError.setText(R.string.error_occured);
		}
	}

	/**
	 * Both receivers listen only on the app-local LocalBroadcastManager, keyed by the Notify
	 * action strings.
	 */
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
				// The failure broadcast's "text" extra is shown as is.
				String error = intent.getStringExtra("text");
				Utils.reportMessage(StartResetPasswordActivity.this, error);
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(loginFailReceiver, intentFail);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFailReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginSuccessReceiver);
	}

	/**
	 * Stores the values that NetworkCommon and Common hold after login and sets the login flag.
	 * The reset flag stays set, but StartSplashActivity checks login first, so the next launch
	 * goes to HomeActivity.
	 */
	private void loginSuccess() {
		dismissProgressDialog();
		SharedPreferences loginPref = getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = loginPref.edit();
		editor.putString("com.evriza.phone_number_extra", NetworkCommon.phoneNumber);
		editor.putInt("com.evriza.userid", Common.userId);
		editor.putString("com.evriza.password", NetworkCommon.password);
		editor.putBoolean("com.evriza.login", true);
		editor.commit();
		// Unregistering before navigating keeps a repeated success broadcast from opening
		// HomeActivity a second time.
		unregisterReceiver();
		Intent intent = new Intent(StartResetPasswordActivity.this,HomeActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void start() {
		this.showProgressDialog(R.string.loading);
	}

	@Override
	public void doWork(Object... objs) {
		// These casts depend on the slot order set in updatePassword.
		String oldPass = (String) objs[0];
		String newPass = (String) objs[1];
		String phone = (String) objs[2];
		String json = doUpdatePassword(oldPass, newPass, phone);
		objs[3] = json;
	}

	@Override
	public void end(Object[] objs) {
		String json = (String) objs[3];
		doneUpdatePassword(json);
	}
}
