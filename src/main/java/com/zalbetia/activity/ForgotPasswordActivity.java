/*
 * Lets a user ask for a password reset by typing a username, email or phone number. The Done menu
 * item trims and validates the text, then starts a DataHandler job with it. The job's doWork posts
 * the text and keeps the raw reply in data. In end the progress dialog is closed and the reply is
 * turned into a message in tvResult.
 */
package com.zalbetia.activity;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Utils;
import com.zalbetia.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgotPasswordActivity extends CusActionbarActivity implements
		CallBack {

	private EditText txtUsernameEmail;
	/**
	 * The trimmed input, set when Done is tapped and read by validate.
	 */
	private String text;
	private TextView tvResult;
	/**
	 * Raw server reply, written by doResetPassword and parsed in doneResetPassword; a null reply
	 * leaves tvResult unchanged.
	 */
	private String data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slides in from the right; onBackPressed plays the reverse slide.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.forgot_password);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getResources()
				.getDrawable(R.color.app_color));
		actionBar.setTitle(R.string.reset_password);

		txtUsernameEmail = (EditText) findViewById(R.id.txt_text);
		tvResult = (TextView) findViewById(R.id.tv_result);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_done:
			text = txtUsernameEmail.getText().toString().trim();
			if (validate()) {
				resetPassword(text);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = super.dispatchTouchEvent(event);

		int scrcoords[] = new int[2];
		txtUsernameEmail.getLocationOnScreen(scrcoords);
		// Converts the raw screen y into the field's parent coordinates. E.g. raw 300, field
		// screen top 200, getTop 40 gives y 140. A touch that ends above or below the field hides
		// the keyboard; horizontal position is not checked.
		float y = event.getRawY() + txtUsernameEmail.getTop() - scrcoords[1];

		if (event.getAction() == MotionEvent.ACTION_UP
				&& (y < txtUsernameEmail.getTop() || y > txtUsernameEmail
						.getTop() + txtUsernameEmail.getHeight()))
			Utils.hideKeyboard(this);

		return ret;
	}

	private boolean validate() {
		boolean valid = false;
		// Rejects empty input and input shorter than 5 characters: "abcd" fails, "abcde" passes.
		if (text.length() == 0) { // Check empty
			Utils.reportMessage(this, getString(R.string.usename_email_empty));
		} else if (text.length() < 5) {
			Utils.reportMessage(this, getString(R.string.usename_email_invalid));
		} else {
			valid = true;
		}
		return valid;
	}

	private void resetPassword(String text) {

		DataHandler handler = new DataHandler(this, this);
		Object[] params = { text };
		handler.execute(params);
	}

	private void doResetPassword(String text) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", text);
		data = HttpUtil.httpMultipartPost("https://chat.stores.example/user/forgotpassword", null, params);
	}

	private void doneResetPassword() {
		String data = this.data;

		try {
			if (data != null) {
				JSONObject jsonObject = new JSONObject(this.data);
				// r is 1 on success, -1 when the account does not exist, and anything else is a
				// failure. An unknown type leaves the message empty. Linkify makes any phone
				// number or email in the message clickable.
				int r = jsonObject.getInt("r");

				if (r == 1) {
					// type 1: phone number
					// type 2: email
					// type 3: username
					// r == -1: email not exist

					int type = jsonObject.getInt("type");
					String strReport = "";
					String phone, email, username;
					switch (type) {
					case 1:
						phone = jsonObject.getString("phoneNumber");
						strReport = getString(R.string.reset_pass_by_phone,
								phone);
						break;
					case 2:
						email = jsonObject.getString("email");
						strReport = getString(R.string.reset_pass_by_email,
								email);
						break;
					case 3:
						email = jsonObject.getString("email");
						username = jsonObject.getString("username");
						strReport = getString(R.string.reset_pass_by_username,
								email, username);
						break;
					default:
						break;
					}
					tvResult.setText(strReport);
					Linkify.addLinks(tvResult, Linkify.ALL);

				} else if (r == -1) {
					tvResult.setText(getString(R.string.invalid_email));
				} else {
					tvResult.setText(getString(R.string.reset_pass_fail));
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void start() {
		showProgressDialog(R.string.loading);
	}

	@Override
	public void doWork(Object... params) {
		// params[0] is the trimmed text passed by resetPassword.
		String text = (String) params[0];
		doResetPassword(text);
	}

	@Override
	public void end(Object[] params) {
		// The dialog is closed before parsing, so it closes even when the reply cannot be read.
		dismissProgressDialog();
		doneResetPassword();
	}

}
