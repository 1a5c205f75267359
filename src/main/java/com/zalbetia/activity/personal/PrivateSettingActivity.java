/*
 * Runs the privacy settings screen, which covers a local passcode (set or change, remove,
 * auto-lock delay) and two server-side privacy values: who may send messages, and whether public
 * wifi may find the user. A passcode counts as set only when the string stored under
 * "com.evriza.passcode" is exactly four characters long. onResume rebuilds the pending Privacy
 * objects from the global Common fields, refreshes the screen and registers a local broadcast
 * receiver, which onPause removes again. Changes go out as CHANGE_PRIVACY packets before the
 * server answers. Common is updated only when the receiver gets result code 1.
 */
package com.zalbetia.activity.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Privacy;
import com.zalbetia.listener.DialogListener;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.view.CustomSwitch;
import com.zalbetia.view.dialog.AutoLockDialog;
import com.zalbetia.view.dialog.PrivacyMessageDialog;

/**
 * Passes itself as the click listener for the allow-message row and as the listener of
 * AutoLockDialog, whose onDismiss callback refreshes the auto-lock summary.
 */
public class PrivateSettingActivity extends CusActionbarActivity implements DialogListener{

	private ActionBar mActionBar;
	private View btnSetPasscode;
	private TextView tvAllowMsg, tvAutoLockSum;
	private View btnAutoLock;
	private CustomSwitch swPublicWifi;
	private BroadcastReceiver changePrivacyReceiver;
	/**
	 * Hold the values the screen is asking for, which may differ from the confirmed values in
	 * Common until the server replies; onResume recreates both.
	 */
	private Privacy mPrivacyMessage, mPrivacyWifi;
	/**
	 * These keys become the packet field names in changePrivacy.
	 */
	private static String KEY_PRIVACY_MESSAGE = "privacyReceiveMessage";
	private static String KEY_PRIVACY_WIFI = "privacyAllowFindWifi";
	private View btnRemovePasscode;
	private TextView tvRemovePasscode, tvSetPasscode, tvAutoLock;
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_setting);
		// SetPasscodeActivity uses the same preference file, so a passcode saved there is seen
		// here on the next onResume.
		preferences = this.getSharedPreferences("com.evriza.preference", MODE_PRIVATE);
		initActionbar();
		setComponentView();
		setListenerView();
	}

	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.privacy_setting);
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PrivateSettingActivity.this.onBackPressed();
			}
		});
	}

	private void setComponentView(){
		btnSetPasscode = findViewById(R.id.v_lock);
		btnRemovePasscode = findViewById(R.id.v_remove_passcode);
		btnAutoLock = findViewById(R.id.v_auto_lock);
		swPublicWifi = (CustomSwitch) findViewById(R.id.sw_public_wifi);
		View vAllowMsg = findViewById(R.id.v_allow_message);
		tvRemovePasscode = (TextView) findViewById(R.id.tv_remove_passcode);
		tvSetPasscode = (TextView) findViewById(R.id.tv_set_passcode);
		tvAutoLock = (TextView) findViewById(R.id.tv_auto_lock);
		tvAutoLockSum = (TextView) findViewById(R.id.tv_auto_lock_sum);
		vAllowMsg.setOnClickListener(this);
	}

	private void setListenerView(){

		btnRemovePasscode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 999 is both the extra and the request code; onActivityResult clears the passcode
				// only when this request comes back with RESULT_OK.
				Intent intent = new Intent(getBaseContext(), EnterPasscode.class);
				intent.putExtra("request_enter_pin", 999);
				startActivityForResult(intent, 999);		
			}

		});

		btnSetPasscode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = null;
				// An empty string, which is the default and the value left after removal, fails
				// the length check and opens SetPasscodeActivity; a four-character value opens
				// ChangePasscode.
				if(preferences.getString("com.evriza.passcode", "").length() != 4) 
					intent = new Intent(getBaseContext(), SetPasscodeActivity.class);
				else
					intent = new Intent(getBaseContext(), ChangePasscode.class);
				startActivity(intent);
			}
		});

		btnAutoLock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AutoLockDialog dialog = new AutoLockDialog(PrivateSettingActivity.this, PrivateSettingActivity.this);
				dialog.show();
			}
		});

		swPublicWifi.setOnClickSwitch(new CustomSwitch.OnClickSwitch() {

			@Override
			public void onClick() {

				// The switch's current check state picks the value to send, 1 with "allow" or 0
				// with "not allow". When offline, the switch is put back to the last confirmed
				// Common value and nothing is sent.
				if(Utils.checkNetwork(getBaseContext())) {
					if(swPublicWifi.getIsCheck()) {
						mPrivacyWifi.setValue(1);
						mPrivacyWifi.setName(getString(R.string.allow));
					} else {
						mPrivacyWifi.setValue(0);
						mPrivacyWifi.setName(getString(R.string.not_allow));
					}
					showProgressDialog(R.string.loading);
					// Common.privacyAllowFindWifi is left alone here; the broadcast receiver
					// updates it once the server confirms.
					changePrivacy(mPrivacyWifi.getKey(), mPrivacyWifi.getValue());


				} else {
					swPublicWifi.setCheck(Common.privacyAllowFindWifi);
					Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
				}
			}


		});
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Writing an empty passcode makes the length-4 checks fail, so the onResume that follows
		// this result greys out the remove and auto-lock rows.
		if((requestCode == 999) && (resultCode== RESULT_OK)) {
			try {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("com.evriza.passcode", "");
				editor.commit();
				Utils.reportMessage(this, getString(R.string.remove_pin_successfully));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A missing or removed passcode disables the rows that need one and hides the auto-lock
		// summary.
		if(preferences.getString("com.evriza.passcode", "").length() != 4){
			btnRemovePasscode.setEnabled(false);
			btnAutoLock.setEnabled(false);
			tvRemovePasscode.setTextColor(getResources().getColor(R.color.gray));
			tvAutoLock.setTextColor(getResources().getColor(R.color.gray));
			tvAutoLockSum.setVisibility(View.GONE);
			tvSetPasscode.setText(getString(R.string.set_your_passcode));
		} else {
			btnRemovePasscode.setEnabled(true);
			btnAutoLock.setEnabled(true);
			tvRemovePasscode.setTextColor(getResources().getColor(R.color.black));
			tvAutoLock.setTextColor(getResources().getColor(R.color.black));
			tvAutoLockSum.setVisibility(View.VISIBLE);
			tvSetPasscode.setText(getString(R.string.change_your_pin));
		}

		tvAllowMsg = (TextView) findViewById(R.id.tv_msg_privacy_sum);
		// Only 0 (everyone) and 2 (only friends) are handled; any other value leaves the text and
		// mPrivacyMessage as they were.
		if(Common.privacyReceiveMessage == 0) {
			tvAllowMsg.setText(R.string.everyone);
			mPrivacyMessage = new Privacy(0, getString(R.string.everyone), KEY_PRIVACY_MESSAGE);
		} else if(Common.privacyReceiveMessage == 2) {
			tvAllowMsg.setText(R.string.only_friend);
			mPrivacyMessage = new Privacy(2, getString(R.string.only_friend), KEY_PRIVACY_MESSAGE);
		}


		if(Common.privacyAllowFindWifi) {
			swPublicWifi.setCheck(true);
			mPrivacyWifi = new Privacy(1, getString(R.string.allow), KEY_PRIVACY_WIFI);
		} else {
			swPublicWifi.setCheck(false);
			mPrivacyWifi = new Privacy(0, getString(R.string.not_allow), KEY_PRIVACY_WIFI);
		}

		// A new receiver is created on each resume; onPause unregisters it, so at most one is
		// active while the screen is in front.
		checkTimePasscode();
		registerReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver();
	}


	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_done, menu);
		menu.findItem(R.id.menu_done).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_done:
			showProgressDialog(R.string.loading);
			// Both settings go out as two separate packets, and each reply broadcast dismisses the
			// progress dialog.
			changePrivacy(mPrivacyMessage.getKey(), mPrivacyMessage.getValue());
			changePrivacy(mPrivacyWifi.getKey(), mPrivacyWifi.getValue());
			break;
		default:
			return super.onOptionsItemSelected(item);

		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_allow_message:
			PrivacyMessageDialog privacyDialog = new PrivacyMessageDialog(this, mPrivacyMessage.getValue());
			privacyDialog.show();
			break;

		default:
			break;
		}
	}

	private void changePrivacy(String key, int value){
		Packet changePacket = new Packet(ServiceType.CHANGE_PRIVACY);
		changePacket.setField(key, value);
		PacketSenderThread.getInstance().send(changePacket);
	}

	private void registerReceiver(){
		IntentFilter filter = new IntentFilter(Notify.CHANGE_PRIVACY.getValue());
		changePrivacyReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent data) {
				// A missing extra defaults to 0 and counts as failure; only 1 means success.
				int resultCode = data.getIntExtra("result_code", 0);
				dismissProgressDialog();
				if(resultCode == 1) {
					// One success reply copies every pending value that differs into Common and
					// reports each one. For example, with the switch turned on while
					// Common.privacyAllowFindWifi is false, mPrivacyWifi holds 1, so Common
					// becomes true and the wifi message is shown; an unchanged message setting
					// shows no report.
					if(Common.privacyReceiveMessage != mPrivacyMessage.getValue()) {
						Common.privacyReceiveMessage = mPrivacyMessage.getValue();
						Utils.reportMessage(PrivateSettingActivity.this, getString(R.string.change_privacy_message_successfully));
					}
					if(mPrivacyWifi.getValue() == 1 && !Common.privacyAllowFindWifi) {
						Common.privacyAllowFindWifi = true;
						Utils.reportMessage(PrivateSettingActivity.this, getString(R.string.change_privacy_wifi_successfully));
					}
					if(mPrivacyWifi.getValue() == 0 && Common.privacyAllowFindWifi) {
						Common.privacyAllowFindWifi = false;
						Utils.reportMessage(PrivateSettingActivity.this, getString(R.string.change_privacy_wifi_successfully));
					}

				} else {
					Utils.reportMessage(PrivateSettingActivity.this, getString(R.string.change_privacy_fail));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(changePrivacyReceiver, filter);
	}

	private void unregisterReceiver(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(changePrivacyReceiver);
	}

	/**
	 * Stores any value in mPrivacyMessage, but only 0 and 2 update the summary text. When offline,
	 * nothing is stored or sent.
	 */
	public void setPrivacyMessageValue(int value){
		try {
			if(Utils.checkNetwork(getBaseContext())) {
				this.mPrivacyMessage.setValue(value);
				if(value == 0)
					tvAllowMsg.setText(R.string.everyone);
				else if(value == 2)
					tvAllowMsg.setText(R.string.only_friend);
				showProgressDialog(R.string.loading);
				changePrivacy(this.mPrivacyMessage.getKey(), this.mPrivacyMessage.getValue());
			} else {
				Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.reportMessage(this, getString(R.string.change_privacy_fail));
		}

	}

	@Override
	public void onDismiss() {
		checkTimePasscode();
	}

	/**
	 * Reads Common.preferences rather than this activity's preferences field. A missing value
	 * defaults to 60000 ms, one minute; 1000000000 is shown as "never", and a value outside the
	 * listed set leaves the summary text unchanged.
	 */
	private void checkTimePasscode() {
		long duration = Common.preferences.getLong("com.evriza.passcode_time", 
				60000L); 
		if(duration == 1000000000L) {
			tvAutoLockSum.setText(R.string.auto_lock_sum_never);
		} else if(duration == 0) {
			tvAutoLockSum.setText(R.string.auto_lock_sum_now);
		} else if(duration == 30000) {
			tvAutoLockSum.setText(R.string.auto_lock_sum_thirty);
		} else if(duration == 60000) {
			tvAutoLockSum.setText(R.string.auto_lock_sum_one_minute);
		} else if(duration == 300000) {
			tvAutoLockSum.setText(R.string.auto_lock_sum_five_minute);
		} else if(duration == 900000) {
			tvAutoLockSum.setText(R.string.auto_lock_sum_fiffteen_minute);
		}
	}

}
