/*
 * Runs the SMS code step of sign-up or password reset. A code, typed or delivered by a broadcast,
 * goes through verify, which checks input and network, then runs doVerify off the UI thread
 * through DataHandler; the reply comes back to end. doneVerify parses the JSON: for a reset it
 * passes the returned password to the next screen, otherwise it stores the phone token and ids and
 * starts a connection and login. The login outcome arrives later as LOGIN_SUCESS or LOGIN_FAIL
 * broadcasts. Resend reuses DataHandler, and the action string in params[0] tells doWork and end
 * which path to run.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.Constant;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.NetworkCommon;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.receiver.SmsReceiver;
import com.zalbetia.util.HttpUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the code sent by SMS (filled in by SmsReceiver or typed) and checks it with the server.
 * A new account gets a phone token, logs in and goes on to StartUpdateNameActivity. With
 * is_forgot_password the server hands a temporary password for StartResetPasswordActivity.
 */
public class StartVerifyCodeActivity extends CusActionbarActivity implements CallBack {

	private EditText etCode;
	private TextView tvError;
	/**
	 * These three values come from the intent, or from saved state when the intent has no extras,
	 * and are written back in onSaveInstanceState.
	 */
	private String countryCode;
	private String tel;
	private boolean isForgotPassword;

	private BroadcastReceiver smsCodeReceiver;
	private BroadcastReceiver loginSuccessReceiver;
	private BroadcastReceiver loginFailReceiver;

	/**
	 * Action tags stored in params[0] for DataHandler and compared with equals in doWork and end.
	 */
	private final String VERIFY = "verify";
	private final String RESEND = "resend";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_verify_code);
		Bundle data = getIntent().getExtras();
		if (data == null) {
			data = savedInstanceState;
		}
		if (data != null) {
			countryCode = data.getString("country_code");
			tel = data.getString("phone_no");
			isForgotPassword = data.getBoolean("is_forgot_password", false);
		}

		TextView tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvPhone.setText(getString(R.string.code_sent_to, Utils.formatPhone(countryCode, tel)));
		etCode = (EditText) findViewById(R.id.et_code);
		tvError = (TextView) findViewById(R.id.tv_error);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.tv_resend).setOnClickListener(this);

		registerReceivers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This receiver is registered on the context rather than through LocalBroadcastManager, so
		// it is unregistered the same way.
		unregisterReceiver(smsCodeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginSuccessReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFailReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("country_code", countryCode);
		outState.putString("phone_no", tel);
		outState.putBoolean("is_forgot_password", isForgotPassword);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			verify(etCode.getText().toString().trim());
			break;
		case R.id.tv_resend:
			if (Utils.checkNetwork(this)) {
				// Params layout is [RESEND, reply]; doWork fills slot 1.
				new DataHandler(this, this).execute(new Object[] { RESEND, null });
			} else {
				Utils.reportMessage(this, getString(R.string.no_connection));
			}
			break;
		}
	}

	private void verify(String code) {
		tvError.setVisibility(View.GONE);
		// An empty code only shows the error; no request is sent.
		if (code.length() == 0) {
			tvError.setVisibility(View.VISIBLE);
			tvError.setText(R.string.code_empty);
		} else if (!Utils.checkNetwork(this)) {
			Utils.reportMessage(this, getString(R.string.no_connection));
		} else {
			// Params layout is [VERIFY, code, reply]. The progress dialog shown in start stays up
			// until a failure in doneVerify or a login broadcast dismisses it.
			new DataHandler(this, this).execute(new Object[] { VERIFY, code, null });
		}
	}

	private void registerReceivers() {
		// SmsReceiver sends the code as a normal broadcast limited to this package.
		smsCodeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String code = intent.getStringExtra("code");
				if (code != null && code.length() > 0) {
					etCode.setText(code);
					// A received code is submitted at once, as if Next had been pressed.
					verify(code);
				}
			}
		};
		IntentFilter smsFilter = new IntentFilter(SmsReceiver.ACTION_RECEIVER_CODE);
		// From Android 13 a receiver for app broadcasts must say it is private to the app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(smsCodeReceiver, smsFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(smsCodeReceiver, smsFilter);
		}

		loginSuccessReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loginSuccess();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loginSuccessReceiver,
				new IntentFilter(Notify.LOGIN_SUCESS.getValue()));

		loginFailReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dismissProgressDialog();
				tvError.setVisibility(View.VISIBLE);
				// Shows the text carried by the fail broadcast.
				tvError.setText(intent.getStringExtra("text"));
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loginFailReceiver,
				new IntentFilter(Notify.LOGIN_FAIL.getValue()));
	}

	/**
	 * Posts the code as a form, like Utils.doRegister asks for it. Reply: r 0 with userId and
	 * phoneToken (new account) or password (forgotten password); r 1 wrong code; else an error.
	 */
	private String doVerify(String code) {
		// Reset and new-account flows post the same fields to different endpoints.
		String url = isForgotPassword ? Constant.URL_FORGOT_PASSWORD_VIA_PHONE
				: Constant.URL_ACTIVE_VIA_PHONE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("countryCode", countryCode);
		params.put("phoneNumber", tel);
		params.put("code", code);
		return HttpUtil.httpPost(url, params);
	}

	private void doneVerify(String json) {
		// r stays -1 for a null reply or unparsable JSON, which shows the generic error. For
		// example, {"r":1} shows code_invalid, and only r 0 continues.
		int r = -1;
		JSONObject obj = null;
		try {
			if (json != null) {
				obj = new JSONObject(json);
				r = obj.getInt("r");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (r != 0) {
			dismissProgressDialog();
			tvError.setVisibility(View.VISIBLE);
			tvError.setText(r == 1 ? R.string.code_invalid : R.string.error_occured);
			return;
		}

		// The full number is the login name
		String phoneNumber = countryCode + tel;
		// optInt gives 0 when userId is missing.
		int userId = obj.optInt("userId");
		if (isForgotPassword) {
			dismissProgressDialog();
			Intent intent = new Intent(this, StartResetPasswordActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("phone_no", phoneNumber);
			intent.putExtra("password", obj.optString("password"));
			startActivity(intent);
			finish();
			return;
		}

		String phoneToken = obj.optString("phoneToken");
		SharedPreferences.Editor editor = getSharedPreferences("com.evriza.preference",
				Context.MODE_PRIVATE).edit();
		editor.putString("com.evriza.phone_token", phoneToken);
		// Both the local number and the full number with country code are stored.
		editor.putString("com.evriza.phone_number", tel);
		editor.putString("com.evriza.phone_number_extra", phoneNumber);
		editor.putInt("com.evriza.userid", userId);
		editor.commit();

		// Mirrors the saved values in static fields, and the login call below depends on
		// phoneToken being set here.
		Common.userId = userId;
		NetworkCommon.phoneToken = phoneToken;
		// With a phone token set, the login packet carries the token instead of a password.
		ConnectionManager.makeConnectionAndLogin(phoneNumber, "");
	}

	private void loginSuccess() {
		dismissProgressDialog();
		// Saves Common.userId as it stands after login, overwriting the value written in
		// doneVerify.
		getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE).edit()
				.putInt("com.evriza.userid", Common.userId).commit();
		startActivity(new Intent(this, StartUpdateNameActivity.class));
		finish();
	}

	@Override
	public void start() {
		// Shown for both actions. Resend dismisses it in end; verify dismisses it on failure or in
		// the login receivers.
		showProgressDialog(R.string.loading);
	}

	@Override
	public void doWork(Object... params) {
		// Results written into params here are read back by end.
		String action = (String) params[0];
		if (action.equals(VERIFY)) {
			params[2] = doVerify((String) params[1]);
		} else if (action.equals(RESEND)) {
			params[1] = Utils.doRegister(countryCode, tel, isForgotPassword ? 1 : 0,
					Locale.getDefault().getLanguage());
		}
	}

	@Override
	public void end(Object[] params) {
		String action = (String) params[0];
		if (action.equals(VERIFY)) {
			doneVerify((String) params[2]);
		} else if (action.equals(RESEND)) {
			dismissProgressDialog();
			// The register reply reports a new SMS with r 0.
			int r = -1;
			try {
				if (params[1] != null) {
					r = new JSONObject((String) params[1]).getInt("r");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any reply other than r 0, including no reply, shows the generic error.
			Utils.reportMessage(this, getString(r == 0 ? R.string.code_resent
					: R.string.error_occured));
		}
	}
}
