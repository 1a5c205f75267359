/*
 * Shows friend-request and friend-accepted push switches whose states come from the server, and
 * sends each change back to it. onCreate registers a local broadcast receiver and then sends a
 * PUSH_NOTIFICATION_CURRENT_SETTING packet. When the reply broadcast arrives, the receiver hides
 * the progress view, reveals the switch panel and sets both switches. Toggling a switch sends a
 * PUSH_NOTIFICATION_SETTING packet and also stores the value locally. The receiver is removed on
 * back and on destroy.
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
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.common.Notify;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.view.CustomSwitch;
import com.zalbetia.view.CustomSwitch.OnClickSwitch;

public class NotifySettingActivity extends CusActionbarActivity implements OnCheckedChangeListener, OnClickListener {
	private ActionBar mActionBar;
	private SharedPreferences.Editor editor;

	private View vPush, vLoading;
	private CustomSwitch swAddFriend, swAcceptFriend;
	
	private BroadcastReceiver getPushReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_setting);
		SharedPreferences pref = this.getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		// The editor keeps a local copy of each change, keyed by the same field name that is sent
		// to the server.
		editor = pref.edit();

		initActionbar();
		setComponentView();
		setListenerView();
		
		// listen when get data from server
		registerReceiver();
		
		// get all push from server
		getPushSetting();
	}
	
	private void initActionbar(){
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText(R.string.notify_center);
		
		View v = findViewById(R.id.btn_home);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void setComponentView(){
		// vPush holds the switches and vLoading the progress indicator; the receiver swaps them
		// once the settings arrive.
		vPush = findViewById(R.id.v_push);
		swAddFriend = (CustomSwitch)findViewById(R.id.sw_add_friend);
		swAcceptFriend = (CustomSwitch)findViewById(R.id.sw_accept_friend);
		vLoading = findViewById(R.id.pr_loading);
	}
	
	private void setListenerView(){
		swAddFriend.setOnClickSwitch(new OnClickSwitch() {
			
			@Override
			public void onClick() {
				// Example: if getIsCheck reports false after a click, this sends
				// pushNotiFriendRequest=0 and saves false under pushNotiFriendRequest.
				setPushSetting("pushNotiFriendRequest", swAddFriend.getIsCheck());
			}
		});
		
		swAcceptFriend.setOnClickSwitch(new OnClickSwitch() {
			
			@Override
			public void onClick() {
				setPushSetting("pushNotiFriendAccepted", swAcceptFriend.getIsCheck());
			}
		});
	
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// The receiver is removed as soon as back is handled, and onDestroy removes it again for
		// exits that skip this path.
		unregisterReceiver();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			break;
		}

		// Every item is reported as handled, including ones other than home.
		return true;
	}

	/**
	 * Runs before getPushSetting in onCreate because LocalBroadcastManager delivers only to
	 * receivers registered at send time. A reply arriving earlier would be lost and the loading
	 * view would stay up.
	 */
	private void registerReceiver(){
		IntentFilter intentFilter = new IntentFilter(
				Notify.GET_PUSH_SETTING.getValue());

		getPushReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Until this broadcast arrives only the loading view shows; a missing extra leaves
				// its switch on.
				vLoading.setVisibility(View.GONE);
				vPush.setVisibility(View.VISIBLE);
				
				swAddFriend.setCheck(intent.getBooleanExtra("pushNotiFriendRequest", true));
				swAcceptFriend.setCheck(intent.getBooleanExtra("pushNotiFriendAccepted", true));
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(
				getPushReceiver, intentFilter);
	}
	
	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				getPushReceiver);
	}
	
	private void getPushSetting(){
		Packet packet = new Packet(
				ServiceType.PUSH_NOTIFICATION_CURRENT_SETTING);
		PacketSenderThread.getInstance().send(packet);
	}
	
	private void setPushSetting(String pushName, boolean isSet){
		Packet packet = new Packet(
				ServiceType.PUSH_NOTIFICATION_SETTING);
		// The flag travels as 1 or 0 under its name, then is committed locally under the same name
		// as a boolean.
		packet.setField(pushName,
				isSet ? 1 : 0);
		PacketSenderThread.getInstance().send(packet);
		
		editor.putBoolean(pushName, isSet);
		editor.commit();
	}

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
			
			default:
				break;
		}
	}
}
