/*
 * Builds a chat group from the contacts passed in the launching intent under "contact". The user
 * types a name, and Continue sends that name with the contacts' user ids through
 * Common.mSendPacketBusiness while a progress dialog shows. The reply comes back as a local
 * broadcast on the Notify.MAKE_NEW_GROUP action, handled by a receiver registered in onCreate. On
 * success the group id is handed back to the caller with RESULT_OK and the activity finishes.
 */
package com.zalbetia.activity.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupActivity extends CusActionbarActivity{
	private EditText etName;
	private Button btnContinue;
	private ActionBar mActionBar;
	/**
	 * Replaced in onCreate by the parcelable list from the intent. The Continue handler walks this
	 * list to collect user ids.
	 */
	private List<Contact> contacts = new ArrayList<>();
	private BroadcastReceiver receiverCreateGroup;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);

		//Post ArrayList
		contacts = getIntent().getParcelableArrayListExtra("contact");

		initActionBar();
		setComponentView();
		// setViewListener attaches listeners to btnContinue and etName, so setComponentView has to
		// find those views first.
		setViewListener();
		registerBroadCastReceiver();
	}

	private void initActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left); 
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.create_group);
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void setComponentView() {
		btnContinue = (Button) findViewById(R.id.btn_continue);
		etName = (EditText) findViewById(R.id.et_name);
	}

	private void setViewListener() {
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String groupName = etName.getText().toString().trim();
				// One id per contact, in list order; duplicates in the list are kept as they are.
				List<Integer> userIds = new ArrayList<Integer>();
				for (Contact contact : contacts) {
					userIds.add(contact.getUserId());
				}
				showProgressDialog(R.string.create_chat_group);
				// The request completes asynchronously: the answer arrives in receiverCreateGroup,
				// which also dismisses this dialog.
				Common.mSendPacketBusiness.sendMakeChatGroup(groupName, userIds);
			}
		});

		etName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// The check runs on the trimmed text, so "  a " counts as one character and keeps
				// Continue disabled, while "ab" enables it.
				if (etName.getText().toString().trim().length() < 2) {
					btnContinue.setEnabled(false);
				} else {
					btnContinue.setEnabled(true);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered in onCreate and removed in onDestroy, so a reply that
		// arrives while paused is still received.
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unRegisterBroadCastReceiver();
		super.onDestroy();
	}

	private void registerBroadCastReceiver() {
		IntentFilter intentFilter1 = new IntentFilter(Notify.MAKE_NEW_GROUP.getValue());
		receiverCreateGroup = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing "r" defaults to 0 and falls into the error branch. 1 means a new group
				// was made and 2 that a matching group already existed; both return the id the
				// same way.
				int r = intent.getIntExtra("r", 0);
				if (r == 1) {
					Utils.reportMessage(getBaseContext(), getString(R.string.create_new_group_successfully));
					int userId = intent.getIntExtra("groupId", -1);
					// The id goes back under the key "userId" on the intent that started this
					// activity. A missing id (default -1) or any non-positive id shows the message
					// but leaves the activity open with no result set.
					if (userId > 0) {
						Intent returnIntent = getIntent();
						returnIntent.putExtra("userId", userId);
						CreateGroupActivity.this.setResult(RESULT_OK, returnIntent);
						finish();
					}
				} else if (r == 2) {
					Utils.reportMessage(getBaseContext(), getString(R.string.create_exist_group_successfully));
					int userId = intent.getIntExtra("groupId", -1);
					if (userId > 0) {
						Intent returnIntent = getIntent();
						returnIntent.putExtra("userId", userId);
						CreateGroupActivity.this.setResult(RESULT_OK, returnIntent);
						finish();
					}
				} else {
					Utils.reportMessage(getBaseContext(), getString(R.string.error));
				}
				// Runs for every outcome, including after finish() was called above.
				dismissProgressDialog();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverCreateGroup, intentFilter1);
	}

	private void unRegisterBroadCastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverCreateGroup);
	}
}
