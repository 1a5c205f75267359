/*
 * Collects a dial code and phone number and registers them with the server. The Next button turns
 * on only while the number field is non-empty and the agreement box is checked. The dial code
 * comes from preferences when one is saved; otherwise it is detected from the network country ISO
 * or the locale through a DataHandler run. Next checks and normalises the input, shows a confirm
 * dialog, and on OK starts a REGISTER run. Both runs share the CallBack pair: doWork writes into
 * the params array whose slot 0 holds an action tag, and end reads that array and routes to
 * doneRegister or doneGetCountryCode. A local finish broadcast closes the screen and is
 * unregistered in onDestroy.
 */
package com.zalbetia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evriza.R;
import com.zalbetia.activity.more.ChooseCountryCodeActivity;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Country;
import com.zalbetia.view.dialog.MDialog;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StartEnterPhoneNumberActivity extends CusActionbarActivity
		implements CallBack {

	private TextView tvCountryCode;
	private EditText txtTel;
	private View btnNext;
	private CheckBox chkAgree;
	private TextView tvError;

	/**
	 * Number as last normalised by the Next click, trimmed and with one leading zero removed; the
	 * dialog's OK button reads this field.
	 */
	private String tel;
	/**
	 * Dial code in use, or null until loaded or chosen, in which case Next shows an error; the
	 * Next click strips any '+' from it in place.
	 */
	private String countryCode;
	private BroadcastReceiver finishReceiver;

	/**
	 * Action tags placed in params[0] so doWork and end can tell which run is finishing.
	 */
	private final String REGISTER = "register";
	private final String GET_COUNTRY_CODE = "get_country_code";
	/**
	 * Request code that onActivityResult matches to the country chooser.
	 */
	private final int ACTION_CHOOSE_COUNTRY = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_enter_phonenumber);

		tvCountryCode = (TextView) findViewById(R.id.tv_country_code);
		View vCountryCode = findViewById(R.id.v_country_code);
		vCountryCode.setOnClickListener(this);

		btnNext = findViewById(R.id.btn_next);
		// Stays disabled until the text and checkbox listeners below both see a number and a
		// ticked box.
		btnNext.setEnabled(false);
		btnNext.setOnClickListener(this);

		txtTel = (EditText) findViewById(R.id.txt_tel);
		txtTel.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Once the field gains focus, the window asks for the soft keyboard to stay
					// visible.
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		tvError = (TextView) findViewById(R.id.tv_error);

		TextView tvAgree = (TextView) findViewById(R.id.tv_agree);
		tvAgree.setOnClickListener(this);

		chkAgree = (CheckBox) findViewById(R.id.chk_agree);

		txtTel.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Any edit hides the error from the last attempt.
				tvError.setVisibility(View.GONE);
				if (s.toString().length() == 0)
					btnNext.setEnabled(false);
				else {
					if (chkAgree.isChecked())
						btnNext.setEnabled(true);
					else
						btnNext.setEnabled(false);
				}
			}
		});

		chkAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked)
					btnNext.setEnabled(false);
				else if (txtTel.getText().toString().length() == 0)
					btnNext.setEnabled(false);
				else
					btnNext.setEnabled(true);
			}
		});

		// Get stored phone no
		SharedPreferences preferences = getSharedPreferences(
				"com.evriza.preference", Context.MODE_PRIVATE);
		String phoneNumber = preferences.getString(
				"com.evriza.phone_number", "");
		// A stored number is restored only when it is longer than two characters.
		if (phoneNumber != null && phoneNumber.length() > 2) {
			txtTel.setText(phoneNumber);
			// Puts the caret after the restored digits.
			txtTel.setSelection(txtTel.getText().toString().length());
			// setText above has already run afterTextChanged; this applies the same rule directly.
			btnNext.setEnabled(chkAgree.isChecked());
		}

		registerBroadcastReceiver();

		// A saved dial code is resolved at once; without one, detection runs through DataHandler
		// and the label fills in when end is called.
		countryCode = preferences.getString("countryCode", null);
		if (countryCode != null)
			this.getCountryCodeByDialCode(countryCode);
		else 
			this.getCountryCode();
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.hideSoftKeyboard(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser leaves the current code and preferences unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ACTION_CHOOSE_COUNTRY:
				Country country = data.getParcelableExtra("country");
				String name = country.getName();
				countryCode = country.getDialCode();
				tvCountryCode.setText(name + "(" + countryCode + ")");
				SharedPreferences preferences = getSharedPreferences(
						"com.evriza.preference", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// Uses the same keys as doneGetCountryCode, so the next onCreate starts from the
				// chosen country.
				editor.putString("countryCode", countryCode);
				editor.putString("countryName",
						country.getName());
				editor.commit();
				break;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = super.dispatchTouchEvent(event);
		int[] scrcoords = new int[2];
		txtTel.getLocationOnScreen(scrcoords);
		// Maps the raw screen Y into the field's parent coordinates: raw Y minus the field's
		// screen top plus its top. For example, top 100, screen top 300 and raw Y 250 give 50,
		// which is above 100, so a release there hides the keyboard. Only the vertical position is
		// checked.
		final float y = event.getRawY() + txtTel.getTop() - scrcoords[1];
		// super runs first, so the touch is still delivered before the keyboard is hidden on
		// release.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& (y < txtTel.getTop() || y > txtTel.getBottom()))
			Utils.hideSoftKeyboard(StartEnterPhoneNumberActivity.this);
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_country_code:
			Intent startCountry = new Intent(this,
					ChooseCountryCodeActivity.class);
			startActivityForResult(startCountry, ACTION_CHOOSE_COUNTRY);
			break;
		case R.id.btn_next:
			if (countryCode == null) {
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(R.string.country_code_empty);
				return;
			}
			// Pattern.quote makes '+' literal rather than a regex quantifier, so "+44" becomes
			// "44".
			countryCode = countryCode.replaceAll(Pattern.quote("+"), "");
			tel = txtTel.getText().toString().trim();
			if (!Utils.isValidPhoneNo(tel)) {
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(R.string.phone_invalid);
			} else {
				// Only one leading zero is dropped: "0712" becomes "712", and "00712" becomes
				// "0712".
				if (tel.startsWith("0"))
					tel = tel.substring(1);
				// The connection check comes before the dialog, so nothing is sent while offline.
				if (Utils.checkNetwork(getBaseContext()))
					showDialogConfirm(countryCode, tel);
				else
					Toast.makeText(getBaseContext(), R.string.no_connection,
							Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.tv_agree:
			Intent intent = new Intent(this, TermsAndConditionsActivity.class);
			startActivity(intent);
			break;
		}

	}

	/**
	 * The parameters only fill the message text. OK registers with the activity fields, which the
	 * Next click has just set to the same values.
	 */
	private void showDialogConfirm(final String countryCode, final String tel) {
		final MDialog dialog = new MDialog(this, getString(R.string.login));
		dialog.setContent(getString(R.string.confirm_phone_no,
				Utils.formatPhone(countryCode, tel)));
		dialog.setNegative(getString(R.string.edit),
				new MDialog.BtnDialogListener() {

					@Override
					public void onClick() {
						dialog.dismiss();
						txtTel.requestFocus();
						txtTel.setSelection(txtTel.getText().toString()
								.length());
					}
				});
		dialog.setPositive(getString(R.string.ok),
				new MDialog.BtnDialogListener() {

					@Override
					public void onClick() {
						register(StartEnterPhoneNumberActivity.this.countryCode,
								StartEnterPhoneNumberActivity.this.tel);
					}
				});
		// Touching outside cannot dismiss the dialog; only Edit or OK leave it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * A null result returns silently. A parse failure is logged and shows a general error. Codes outside 0 to 8 change
	 * nothing on screen.
	 */
	private void doneRegister(String countryCode, String tel, String result) {
		if (result == null)
			return;
		try {
			JSONObject jsonObject = new JSONObject(result);
			int r = jsonObject.getInt("r");
			switch (r) {
			case 0:
				// Code 0 means success. It updates an activation counter, then moves to code
				// verification.
				SharedPreferences preferences = getSharedPreferences(
						"com.evriza.preference", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				long activeTime = preferences.getLong(
						"com.evriza.activate_time", 0);
				long currentTime = System.currentTimeMillis();
				// Times are compared in milliseconds. An attempt within 43200000 of the last one
				// adds one to the count; otherwise the count restarts at 1. With no stored time
				// the default 0 makes the gap large, so the count becomes 1.
				if (currentTime - activeTime < 43200000) {
					int total_activate = preferences.getInt(
							"com.evriza.total_activate", 0);
					total_activate++;
					editor.putInt("com.evriza.total_activate", total_activate);
				} else
					editor.putInt("com.evriza.total_activate", 1);
				editor.putLong("com.evriza.activate_time",
						System.currentTimeMillis());
				editor.commit();
				Intent intent = new Intent(this, StartVerifyCodeActivity.class);
				intent.putExtra("country_code", countryCode);
				intent.putExtra("phone_no", tel);
				startActivity(intent);
				// Finished so that going back from verification does not return here.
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
			case 6:
				// Code 6 opens sign-in without finishing, so back returns to this screen.
				Intent intent2 = new Intent(this, StartSigninActivity.class);
				intent2.putExtra("country_code", countryCode);
				intent2.putExtra("phone_no", tel);
				startActivity(intent2);
				break;
			case 7:
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(R.string.sms_too_much);
				break;
			case 8:
				tvError.setVisibility(View.VISIBLE);
				tvError.setText(R.string.error_occured);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			tvError.setVisibility(View.VISIBLE);
			tvError.setText(R.string.error_occured);
		}

	}

	private void register(final String countryCode, String tel) {
		// The progress dialog stays up until end handles the REGISTER tag.
		showProgressDialog(R.string.wait_for_activate);
		// Last slot receives the server result in doWork
		Object[] params = new Object[4];
		params[0] = REGISTER;
		params[1] = countryCode;
		params[2] = tel;
		new DataHandler(this, this).execute(params);
	}

	private void registerBroadcastReceiver() {

		// Close this screen when a finish broadcast arrives
		IntentFilter filter = new IntentFilter(Notify.ACTION_FINISH.getValue());
		finishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				finishReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				finishReceiver);
		super.onDestroy();
	}

	/**
	 * Nothing is prepared here; register shows progress itself.
	 */
	@Override
	public void start() {

	}

	@Override
	public void doWork(Object... params) {
		String action = (String) params[0];
		if (action.equals(REGISTER)) {
			String countryCode = (String) params[1];
			String tel = (String) params[2];
			// The device language goes with the registration request.
			String lang = Locale.getDefault().getLanguage();
			String result = Utils.doRegister(countryCode, tel, 0, lang);
			params[3] = result;
		} else if (action.equals(GET_COUNTRY_CODE)) {
			Country country = doGetCountryCode();
			// Slot 1 receives the detected country and may be null.
			params[1] = country;
		}
	}

	@Override
	public void end(Object[] params) {
		String action = (String) params[0];
		if (action.equals(REGISTER)) {
			// Progress is dismissed only for registration; detection never showed any.
			dismissProgressDialog();
			String countryCode = (String) params[1];
			String tel = (String) params[2];
			String result = (String) params[3];
			doneRegister(countryCode, tel, result);
		} else if (action.equals(GET_COUNTRY_CODE)) {
			Country country = (Country) params[1];
			// A failed detection leaves the label empty and countryCode null, so Next reports a
			// missing code.
			if (country != null)
				doneGetCountryCode(country);
		}
	}

	private void getCountryCode() {
		// Second slot receives the detected country in doWork
		Object[] params = new Object[2];
		params[0] = GET_COUNTRY_CODE;
		new DataHandler(this, this).execute(params);
	}
	
	private void getCountryCodeByDialCode(String dialCode) {
		Country country = Utils.getCountryByDialCode(dialCode, this);
		// Replaces the saved code with the dial code of the matched Country.
		countryCode = country.getDialCode();
		tvCountryCode.setText(country.getName() + "(" + country.getDialCode()
				+ ")");
	}

	private Country doGetCountryCode() {

		String countryIso;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		countryIso = manager.getNetworkCountryIso();
		// The network country is preferred, and the locale country is used when it is null or
		// empty.
		if (countryIso == null || countryIso.length() == 0)
			countryIso = Locale.getDefault().getCountry();
		Country country = Utils.getCountry(countryIso, this);
		return country;
	}

	private void doneGetCountryCode(Country country) {
		SharedPreferences preferences = getSharedPreferences(
				"com.evriza.preference", Context.MODE_PRIVATE);
		// Saved so that later launches use the saved-code path and skip detection.
		countryCode = country.getDialCode();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("countryCode", countryCode);
		editor.putString("countryName", country.getName());
		editor.commit();
		tvCountryCode.setText(country.getName() + "(" + country.getDialCode()
				+ ")");
	}
}
