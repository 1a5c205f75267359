/*
 * Screen with the ways to add or invite friends: phone search, finding Facebook friends, an SMS
 * invite through a contact picker, an email chooser and a Facebook Messenger share. The Facebook
 * name saved in preferences is read on each resume and decides whether the Facebook find item
 * opens the friend list or the connect screen. A UiLifecycleHelper is given every lifecycle call
 * so the Facebook session and pending dialogs stay in step with the activity. Whenever the session
 * reports an opened state, the request dialog is shown.
 */
package com.zalbetia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.activity.more.ChooseMultiContactDeviceActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

public class AddFriendActivity extends CusActionbarActivity {
	
	private ActionBar mActionBar;
	private TextView tvFbText;
	private String fbName;
	
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback sessionStatusCallback;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_friend);
		
		initActionbar();
		
		setComponentView();
		
		setListenerView();
		
		// Runs on each session status change; every change that leaves the session open shows the
		// request dialog again.
		sessionStatusCallback = new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (state.isOpened()) {
						sendRequestDialog();
				}
			}
		};
		
		// Created after the callback so the helper can report session changes to it; every
		// lifecycle method below forwards to this helper after calling super.
		uiHelper = new UiLifecycleHelper(this, sessionStatusCallback);
        uiHelper.onCreate(savedInstanceState);
    }
	
	private void initActionbar() {
		mActionBar = getSupportActionBar();
		
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		mActionBar.setCustomView(R.layout.actionbar_left);

		TextView txtTitle = (TextView) findViewById(R.id.tv_title);
		txtTitle.setText(R.string.add_friend);

		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddFriendActivity.this.onBackPressed();
			}
		});
	}

	private void setComponentView() {
		View vFindPhone = findViewById(R.id.v_find_friend_phone);
		// The activity is the listener for all five items, and onClick tells them apart by view
		// id.
		vFindPhone.setOnClickListener(this);
		
		View vFindFriendFb = findViewById(R.id.v_find_friend_fb);
		vFindFriendFb.setOnClickListener(this);
		
		View vInvite = findViewById(R.id.v_invite_sms);
		vInvite.setOnClickListener(this);
		
		View vEmail = findViewById(R.id.v_invite_email);
		vEmail.setOnClickListener(this);
		
		View vFacebook = findViewById(R.id.v_invite_facebook);
		vFacebook.setOnClickListener(this);

		tvFbText = (TextView)findViewById(R.id.tv_fb_text);
	}
	
	private void setListenerView() {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences pref = getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		// The default is an empty string, never null, and onResume runs before any click, so
		// onClick can call fbName.length() safely.
		fbName = pref.getString("com.evriza.fb_name", ""); 
		if ( fbName.length() > 0 )
			tvFbText.setText(fbName);
		else
			tvFbText.setText(R.string.use_fb_to_find);
		uiHelper.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.v_find_friend_phone:
				startActivity(new Intent(this, AddFriendByPhoneActivity.class));
				break;
			case R.id.v_find_friend_fb:
				// A non-empty saved Facebook name means an account is already linked, so friends
				// are listed directly; otherwise the user is sent to connect one first.
				if ( fbName.length() > 0 )
					startActivity(new Intent(this, FriendFacebookActivity.class));
				else 
					startActivity(new Intent(this, ConnectFbActivity.class));
				break;
			case R.id.v_invite_sms:
				shareSMS();
				break;
			case R.id.v_invite_email:
				shareEmail();
				break;
			case R.id.v_invite_facebook:
				shareFacebook();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void sendRequestDialog() {
		// The user's own full name is looked up in the local message database by Common.userId and
		// becomes the format argument of the invite text.
		Contact contact = Common.messageDb.getContactByUserId(Common.userId);
		String fullname = contact.getFullName();
		
	    Bundle params = new Bundle();
	    params.putString("message", getString(R.string.invite_friend_msg, fullname));

	    WebDialog requestsDialog = (
	        new WebDialog.RequestsDialogBuilder(this,
	            Session.getActiveSession(),
	            params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values, FacebookException error) {
	                    // A success message is shown only when the result bundle holds a request
	                    // id; a null bundle, an error or a missing id shows nothing.
	                    if (values != null) {
	                        String requestId = values.getString("request");
	                        if (requestId != null) {
	                        	Utils.reportMessage(AddFriendActivity.this, 
	                        			getString(R.string.invite_success));
	                        }
	                    }
	                }
	            })
	            .build();
	    requestsDialog.show();
	}
	
	private void shareSMS() {
		startActivity(new Intent(getBaseContext(), 
				ChooseMultiContactDeviceActivity.class));
	}
	
	private void shareEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This MIME type narrows the chooser toward email apps; the share text embeds the store
		// link for the app.
		emailIntent.setType("vnd.android.cursor.item/email");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_share));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_share, 
				"https://play.google.com/store/apps/details?id=com.evriza"));
		
		startActivity(Intent.createChooser(emailIntent, getString(R.string.using_email)));
	}
	
	private void shareFacebook() {
		String iconUrl = "https://farm9.staticflickr.com/8651/16619122277_741841d026_m.jpg";

		FacebookDialog.MessageDialogBuilder dialogBuilder = new FacebookDialog.MessageDialogBuilder(this);
		dialogBuilder.setLink("https://play.google.com/store/apps/details?id=com.evriza").setName("BChat")
				.setPicture(iconUrl).setDescription(getString(R.string.text_share_facebook));

		// canPresent tells whether Messenger can show the dialog; the pending call is tracked so
		// the helper can finish it when onActivityResult forwards the result.
		boolean canPresentDialog = dialogBuilder.canPresent();
		if (canPresentDialog) {
			FacebookDialog facebookDialog = dialogBuilder.build();
			uiHelper.trackPendingDialogCall(facebookDialog.present());
		} else {
			// Without Messenger, only a short toast is shown and nothing is shared.
			String text = "Facebook Messenger app is not installed in your device, so disabling the button";
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
	}
}
