/*
 * Runs the change-password screen, where the user enters the current password and a new password
 * twice, sends both as MD5 hashes in a CHANGE_PASSWORD packet, and waits for the result on a local
 * broadcast. The save button is enabled only while all three fields hold at least six characters,
 * and validate() checks the rules again and fills currentPass and newPass before the packet is
 * built. The receiver registered in onCreate reads result_code from the broadcast. On success it
 * stores the new hash in NetworkCommon.password and in the private preferences, then closes the
 * screen. On -1 or any other code it shows a dialog and leaves the screen open.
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
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.common.Notify;
import com.zalbetia.common.NetworkCommon;
import com.zalbetia.common.Utils;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.util.Util;
import com.zalbetia.view.dialog.MDialog;
import com.zalbetia.view.dialog.OkDialog;

public class ChangePassWordActivity extends CusActionbarActivity {

	private ActionBar mActionBar;
	private EditText etCurrentPass, etNewPass, etReNewPass;
	private View btnSave;
	/**
	 * Set by validate() right before sending. newPass is read again when the success broadcast
	 * arrives, so it must still hold the submitted value at that point.
	 */
	private String currentPass, newPass;
	private BroadcastReceiver changePassReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		initActionBar();
		setComponentView();
		setListenerView();
		// The receiver is registered before any packet can be sent, so a fast reply is not missed.
		registerBroadcastReceiver();
	}

	private void initActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.change_password);

		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void setComponentView() {
		etCurrentPass = (EditText) findViewById(R.id.et_current_pass);
		etNewPass = (EditText) findViewById(R.id.et_new_pass);
		etReNewPass = (EditText) findViewById(R.id.et_renew_pass);
		btnSave = findViewById(R.id.btn_save);
	}

	private void setListenerView() {
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The keyboard is hidden before validation, so any message from validate() is not
				// covered by it.
				Utils.hideSoftKeyboard(ChangePassWordActivity.this);
				if (validate()) {
					showProgressDialog(getString(R.string.loading));
					Packet packet = new Packet(ServiceType.CHANGE_PASSWORD);
					// Both passwords are hashed on the device. Only the hashes are placed in the
					// packet fields.
					packet.setField("oldPassword", Util.md5(currentPass));
					packet.setField("newPassword", Util.md5(newPass));
					PacketSenderThread.getInstance().send(packet);
				}
			}
		});

		etCurrentPass.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// All three watchers call the same check, so the button state reflects every field
				// after each edit.
				checkButtonSaveEnable();
			}
		});

		etNewPass.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkButtonSaveEnable();
			}
		});

		etReNewPass.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkButtonSaveEnable();
			}
		});
	}

	/**
	 * The button is enabled only when each field has six or more characters. For example, lengths
	 * 6, 8 and 5 disable it until the third field reaches 6.
	 */
	private void checkButtonSaveEnable() {
		if (etCurrentPass.getText().length() >= 6
				&& etNewPass.getText().length() >= 6
				&& etReNewPass.getText().length() >= 6) {
			btnSave.setEnabled(true);
		} else {
			btnSave.setEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The receiver is removed here and again in onDestroy, so unregistering may run more than
		// once per screen.
		unregisterReceiver();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

	/**
	 * Checks run in order, and only the first failing rule is reported. For example, current
	 * "abcdef" passes, then new "abc12" (5 chars) stops with new_password_invalid before the match
	 * check runs. Returns true only when both lengths are at least six and the two new entries are
	 * equal.
	 */
	private boolean validate() {
		currentPass = etCurrentPass.getText().toString();
		if (currentPass.length() < 6) {
			Utils.reportMessage(this,
					getString(R.string.password_invalid));
		} else {
			newPass = etNewPass.getText().toString();
			if (newPass.length() < 6) {
				Utils.reportMessage(this,
						getString(R.string.new_password_invalid));
			} else {
				String reNewPass = etReNewPass.getText().toString();
				if (!newPass.equals(reNewPass)) {
					Utils.reportMessage(this,
							getString(R.string.password_not_match));
				} else {
					return true;
				}
			}
		}
		return false;
	}

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter(
				Notify.CHANGE_PASSWORD.getValue());
		changePassReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent intent) {
				Bundle extra = intent.getExtras();
				// A broadcast without extras is ignored, so the progress dialog stays up.
				if (extra == null)
					return;
				int r = extra.getInt("result_code");
				switch (r) {
				case 1:// Change success
					SharedPreferences preferences = getSharedPreferences(
							"com.evriza.preference",
							android.content.Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					// The stored password is the hash of newPass as captured by validate(), and it
					// is kept in memory and in preferences together.
					NetworkCommon.password = Utils.md5(newPass);
					editor.putString("com.evriza.password", NetworkCommon.password);
					editor.commit();
					OkDialog dialog1 = new OkDialog(ChangePassWordActivity.this);
					dialog1.setContent(getString(R.string.change_pass_success));
					dialog1.setOkListener(new MDialog.BtnDialogListener() {

						@Override
						public void onClick() {
							// The receiver is removed before finish(), so no later broadcast
							// reaches a closing screen.
							unregisterReceiver();
							finish();
						}
					});
					dialog1.show();
					break;
				case -1:// Current pass incorrect
					OkDialog dialog = new OkDialog(ChangePassWordActivity.this);
					dialog.setContent(getString(R.string.current_pass_incorrect));
					dialog.setOkListener(new MDialog.BtnDialogListener() {

						@Override
						public void onClick() {
							// For a failure, the progress dialog is dismissed only when the user
							// taps OK, so the dialog's text shows on top of it first.
							dismissProgressDialog();
						}
					});
					dialog.show();
					break;
				default:// Error
					OkDialog dialog2 = new OkDialog(ChangePassWordActivity.this);
					dialog2.setContent(getString(R.string.error_occured));
					dialog2.setOkListener(new MDialog.BtnDialogListener() {

						@Override
						public void onClick() {
							dismissProgressDialog();
						}
					});
					dialog2.show();
					break;
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				changePassReceiver, filter);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				changePassReceiver);
	}
}
