/*
 * Runs the create-password screen. The user types a new password twice, and it is sent as an MD5
 * hash in a CREATE_PASSWORD packet. The is_logout flag comes from the launching intent, or from
 * saved state when the intent has no extras, and it changes what happens on success. With the flag
 * off, a success dialog closes the screen; with it on, the device is unregistered from push and
 * the screen finishes. The result arrives on a local broadcast registered in onCreate. A -1 result
 * sends the user to ChangePassWordActivity, and any other code shows the success dialog.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.gcm.ServerUtilities;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.service.NotifyService;
import com.zalbetia.view.dialog.MDialog;
import com.zalbetia.view.dialog.OkDialog;
import com.google.android.gcm.GCMRegistrar;

public class CreatePasswordActivity extends CusActionbarActivity {

	private ActionBar mActionBar;
	private EditText etNewPass, etReNewPass;
	private View btnSave;
	private BroadcastReceiver createPassReceiver;
	/**
	 * Kept across re-creation through onSaveInstanceState, so a restored screen follows the same
	 * success path.
	 */
	private boolean isLogout;
	private String newPass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_password);
		initActionbar();

		Bundle bundle = getIntent().getExtras();
		// Intent extras take priority. Saved state is read only when the intent carries no extras
		// at all.
		if (bundle != null) {
			isLogout = bundle.getBoolean("is_logout", false);
		} else if (savedInstanceState != null) {
			isLogout = savedInstanceState.getBoolean("is_logout",
					false);
		}
		setComponentView();
		setListenerView();
		registerBroadcastReceiver();
	}

	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.create_password);

		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void setComponentView() {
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
				Utils.hideKeyboard(CreatePasswordActivity.this);
				if (validate()) {
					showProgressDialog(getString(R.string.loading));
					Packet packet = new Packet(ServiceType.CREATE_PASSWORD);
					// The hash is taken from the field text, which equals newPass because
					// validate() has just read the same field.
					packet.setField("newPassword",
							Utils.md5(etNewPass.getText().toString()));
					PacketSenderThread.getInstance().send(packet);
				}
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		unregisterReceiver();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the flag so onCreate can restore it if the screen is rebuilt.
		outState.putBoolean("is_logout", isLogout);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

	/**
	 * The button is enabled only when both fields have six or more characters, for example lengths
	 * 6 and 7.
	 */
	private void checkButtonSaveEnable() {
		if (etNewPass.getText().toString().length() >= 6
				&& etReNewPass.getText().toString().length() >= 6) {
			btnSave.setEnabled(true);
		} else {
			btnSave.setEnabled(false);
		}
	}

	/**
	 * The length is checked before the match. For example, "abc" fails with password_invalid even
	 * if both fields say "abc". Returns true only when the first entry has at least six characters
	 * and both entries are equal.
	 */
	private boolean validate() {
		newPass = etNewPass.getText().toString();
		if (newPass.length() < 6) {
			Utils.reportMessage(this,
					getString(R.string.password_invalid));
		} else {
			String reNewPass = etReNewPass.getText().toString();
			if (!newPass.equals(reNewPass)) {
				Utils.reportMessage(this,
						getString(R.string.password_not_match));
			} else {
				return true;
			}
		}
		return false;
	}

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter(
				Notify.CREATE_PASSWORD.getValue());
		createPassReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent intent) {
				// The progress dialog is dismissed for every result code, before any dialog is
				// shown.
				dismissProgressDialog();
				// A missing result_code reads as 0, which falls to the last branch and shows the
				// success text.
				int r = intent.getIntExtra("result_code", 0);
				if (r == 1) {
					if (!isLogout) {
						OkDialog dialog = new OkDialog(
								CreatePasswordActivity.this);
						dialog.setContent(getString(R.string.change_pass_success));
						dialog.setOkListener(new MDialog.BtnDialogListener() {

							@Override
							public void onClick() {
								unregisterReceiver();
								finish();
							}
						});
						dialog.show();
					} else {
						// Which unregister path runs depends on Common.isLoginFail. The device is
						// unregistered from the push server either through ServerUtilities with
						// the current GCM registration id, or through NotifyService.
						if (!Common.isLoginFail) {
							ServerUtilities.unregister(
									CreatePasswordActivity.this,
									GCMRegistrar
											.getRegistrationId(CreatePasswordActivity.this));
						} else {
							NotifyService.notifyUnregisterServer();
						}
						finish();
					}
				} else if (r == -1) {
					OkDialog dialog = new OkDialog(CreatePasswordActivity.this);
					dialog.setTitle(R.string.error);
					dialog.setContent(getString(R.string.password_created_error));
					dialog.setOkListener(new MDialog.BtnDialogListener() {

						@Override
						public void onClick() {
							startActivity(new Intent(CreatePasswordActivity.this, ChangePassWordActivity.class));
							finish();
						}
					});
					// The dialog is skipped if the screen is already finishing, since showing it
					// then would attach to a closing window.
					if (!CreatePasswordActivity.this.isFinishing()) {
					//show dialog
					    dialog.show();
					}
				} else {
					OkDialog dialog = new OkDialog(CreatePasswordActivity.this);
					dialog.setContent(getString(R.string.change_pass_success));
					dialog.setOkListener(new MDialog.BtnDialogListener() {

						@Override
						public void onClick() {
							unregisterReceiver();
							finish();
						}
					});
					dialog.show();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				createPassReceiver, filter);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				createPassReceiver);
	}
}
