/*
 * Lets the user toggle four message notification options and writes each change straight to shared
 * preferences. onCreate opens the preference file and one editor shared by every handler.
 * setComponentView then binds the switches and loads three of their states, and setListenerView
 * attaches the per-switch handlers and loads the sent-message sound state. Each handler puts the
 * switch's boolean and commits at once.
 */
package com.zalbetia.activity.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.view.CustomSwitch;
import com.zalbetia.view.CustomSwitch.OnClickSwitch;

/**
 * Each switch is saved under its own key in the "com.evriza.preference" file. A missing key reads
 * as true.
 */
public class MessageCallSettingActivity extends CusActionbarActivity implements OnClickListener {
	private SharedPreferences preferences;
	private Editor editor;
	private ActionBar mActionBar;

	private CustomSwitch swNewMsgSound, swNewMsgVibrate, swNewMsgPreview, swSentMsgSound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_message_call);
		
		
		preferences = this.getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		// One editor serves every handler, and each put is followed by its own commit, so a change
		// is written synchronously before the handler returns.
		editor = preferences.edit();
		initActionbar();
		// Must run before setListenerView, which uses the switch fields this call assigns.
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
		
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText(R.string.setting_msg_call);
		
		View v = findViewById(R.id.btn_home);
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void setComponentView() {
		swNewMsgSound = (CustomSwitch)findViewById(R.id.sw_new_msg_sound);
		swNewMsgSound.setCheck(preferences.getBoolean("com.evriza.new_msg_sound", true));

		swNewMsgVibrate = (CustomSwitch)findViewById(R.id.sw_new_msg_vibrate);
		swNewMsgVibrate.setCheck(preferences.getBoolean("com.evriza.new_msg_vibrate", true));

		swNewMsgPreview = (CustomSwitch)findViewById(R.id.sw_new_msg_preview);
		swNewMsgPreview.setCheck(preferences.getBoolean("com.evriza.new_msg_preview", true));

		// This switch's stored state is applied at the end of setListenerView rather than here.
		swSentMsgSound = (CustomSwitch)findViewById(R.id.sw_sent_msg_sound);

	}

	private void setListenerView(){
		swNewMsgSound.setOnClickSwitch(new OnClickSwitch() {
			
			@Override
			public void onClick() {
				// The value reported by getIsCheck when the switch signals a click is saved under
				// the same key used to load it.
				editor.putBoolean("com.evriza.new_msg_sound", swNewMsgSound.getIsCheck());
				editor.commit();
			}
		});
		
		swNewMsgVibrate.setOnClickSwitch(new OnClickSwitch() {
			
			@Override
			public void onClick() {
				editor.putBoolean("com.evriza.new_msg_vibrate", swNewMsgVibrate.getIsCheck());
				editor.commit();
			}
		});
		
		swNewMsgPreview.setOnClickSwitch(new OnClickSwitch() {
			
			@Override
			public void onClick() {
				editor.putBoolean("com.evriza.new_msg_preview", swNewMsgPreview.getIsCheck());
				editor.commit();
			}
		});
		
		swSentMsgSound.setOnClickSwitch(new OnClickSwitch() {
			
			@Override
			public void onClick() {
				editor.putBoolean("com.evriza.sent_msg_sound", swSentMsgSound.getIsCheck());
				editor.commit();
			}
		});
		
		swSentMsgSound.setCheck(preferences.getBoolean("com.evriza.sent_msg_sound", true));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes back and consumes the event; any other item is passed to the superclass and
		// its answer returned.
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	@Override
	public void onClick(View v) {
		
		// For one of the four switch ids, flips that switch first and then saves the flipped
		// value, so the stored key matches what the switch now shows. Other ids are ignored.
		switch (v.getId()) {
		case R.id.sw_new_msg_sound:
			swNewMsgSound.switchCheck();
			editor.putBoolean("com.evriza.new_msg_sound", swNewMsgSound.getIsCheck());
			editor.commit();
			break;
		case R.id.sw_new_msg_vibrate:
			swNewMsgVibrate.switchCheck();
			editor.putBoolean("com.evriza.new_msg_vibrate", swNewMsgVibrate.getIsCheck());
			editor.commit();
			break;
		case R.id.sw_new_msg_preview:
			swNewMsgPreview.switchCheck();
			editor.putBoolean("com.evriza.new_msg_preview", swNewMsgPreview.getIsCheck());
			editor.commit();
			break;
		case R.id.sw_sent_msg_sound:
			swSentMsgSound.switchCheck();
			editor.putBoolean("com.evriza.sent_msg_sound", swSentMsgSound.getIsCheck());
			editor.commit();
			break;
			
		default:
			break;
		}
				
	}

}
