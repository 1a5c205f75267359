/*
 * Shows the chat theme settings: links to the bubble and background pickers, and three switches
 * for avatar display. Each switch starts from a ThemeCommon flag. A click stores the new state as
 * 0 or 1 in preferences under that switch's own key, then calls ThemeCommon.refeshData. onCreate
 * builds the action bar, looks up the views and only then attaches listeners, because the
 * listeners use the fields that the lookup fills.
 */
package com.zalbetia.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.PrefUtils;
import com.zalbetia.common.ThemeCommon;
import com.zalbetia.common.Utils;
import com.zalbetia.view.CustomSwitch;

public class ThemeActivity extends CusActionbarActivity  implements CallBack{

	// ActionBar
	ActionBar mActionBar;
	View btnBubbleChatSend;
	View btnBubbleChatTo;
	View btnBackground;
	CustomSwitch swDisplayMyAvatar;
	CustomSwitch swDisplayFriendAvatarChatSolo;
	CustomSwitch swDisplayFriendAvatarChatGroup;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);

		// The order matters: initListenerView dereferences the fields set in initComponentView and
		// would throw NullPointerException if run first.
		initActionbar();
		initComponentView();
		initListenerView();
	}
	
	private void initActionbar() {
		// get ActionBar
		mActionBar = getSupportActionBar();
		
		// customize ActionBar
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		// set layout for ActionBar
		mActionBar.setCustomView(R.layout.actionbar_left);
		
		// set title
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.theme_settings);
		
		// set home button
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void initComponentView() {
		btnBubbleChatSend = findViewById(R.id.v_bubble_chat_send_setting);
		btnBubbleChatTo = findViewById(R.id.v_bubble_chat_to_setting);
		btnBackground = findViewById(R.id.v_background_setting);
		swDisplayMyAvatar = (CustomSwitch) findViewById(R.id.sw_display_my_avatar);
		swDisplayFriendAvatarChatSolo = (CustomSwitch) findViewById(R.id.sw_display_avatar_chat_solo);
		swDisplayFriendAvatarChatGroup = (CustomSwitch) findViewById(R.id.sw_display_avatar_chat_group);
		
		// The switches show the values held in ThemeCommon when the screen is created, not a fresh
		// read of the preferences.
		swDisplayMyAvatar.setCheck(ThemeCommon.isDisplayMyAvatarOnChat);
		swDisplayFriendAvatarChatSolo.setCheck(ThemeCommon.isDisplayFriendAvatarOnChatSolo);
		swDisplayFriendAvatarChatGroup.setCheck(ThemeCommon.isDisplayFriendAvatarOnChatGroup);
	}
	
	private void initListenerView() {
		btnBubbleChatSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both bubble buttons open BubbleChatActivity; only the "mode" extra tells it
				// whether the sent or the received bubble is being chosen.
				Intent i = new Intent(getBaseContext(),BubbleChatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("mode",BubbleChatActivity.MODE_SELECT_BUBBLE_CHAT_SEND );
				i.putExtras(bundle);
				startActivity(i);
			}
		});		
		btnBubbleChatTo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(),BubbleChatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("mode",BubbleChatActivity.MODE_SELECT_BUBBLE_CHAT_TO );
				i.putExtras(bundle);
				startActivity(i);
			}
		});
		btnBackground.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(),BackGroundActivity.class);
				Bundle bundle = new Bundle();
				// The background screen is always given the signed-in user's id from
				// Common.userId.
				bundle.putInt("userId", Common.userId);
				i.putExtras(bundle);
				startActivity(i);
			}
		});
		
		swDisplayMyAvatar.setOnClickSwitch(new CustomSwitch.OnClickSwitch() {
			
			@Override
			public void onClick() {
				// The switch state is read inside the click callback and stored as 1 for checked,
				// 0 otherwise. It is written before refeshData runs, so any reload that call does
				// sees the new value.
				int i = Utils.booleanToInt(swDisplayMyAvatar.getIsCheck());
				PrefUtils.putInt("com.evriza.display_my_avatar_on_chat", i);
				ThemeCommon.refeshData();
			}
		});
		swDisplayFriendAvatarChatSolo.setOnClickSwitch(new CustomSwitch.OnClickSwitch() {
			
			@Override
			public void onClick() {
				int i = Utils.booleanToInt(swDisplayFriendAvatarChatSolo.getIsCheck());
				// Each switch writes its own key, so the three avatar options are stored and
				// toggled independently.
				PrefUtils.putInt("com.evriza.display_friend_avatar_on_chat_solo", i);
				ThemeCommon.refeshData();
			}
		});

		swDisplayFriendAvatarChatGroup.setOnClickSwitch(new CustomSwitch.OnClickSwitch() {
			
			@Override
			public void onClick() {
				int i = Utils.booleanToInt(swDisplayFriendAvatarChatGroup.getIsCheck());
				PrefUtils.putInt("com.evriza.display_friend_avatar_on_chat_group", i);
				ThemeCommon.refeshData();
			}
		});
	}
}
