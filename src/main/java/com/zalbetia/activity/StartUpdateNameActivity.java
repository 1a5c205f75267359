/*
 * Collects a display name and gender during sign-up, optionally prefilled from a Facebook login,
 * and saves them to the server and the local store. Next stays disabled until the name has
 * non-blank text and a gender is checked. On tap, the name length is checked and an
 * UPDATE_USER_INFO packet is sent with the name and sex, plus the email and birthday when known.
 * The local broadcast reply updates the cached contact and queues a DataHandler write of the same
 * fields to the message database. It then opens the home screen for Facebook users and the
 * birthday step for everyone else. DataHandler jobs are told apart by an action string in the
 * first array slot.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.evriza.R;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.NetworkCommon;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.util.HttpUtil;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class StartUpdateNameActivity extends CusActionbarActivity implements CallBack{

	private EditText txtName;

	private RadioGroup radioGroup;
	private RadioButton maleRadioButton;
	private RadioButton feMaleRadioButton;
	private View btnNext;
	
	private BroadcastReceiver updateInfoReceiver;
	
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback sessionStatusCallback;

	private String fullname;
	/**
	 * Sex code sent to the server: 2 for male, 1 for female, 0 before any choice.
	 */
	private int sex = 0;
	private String email;
	/**
	 * Birthday in epoch milliseconds from the Facebook profile; 0 means unknown, and the field is
	 * then left out of updates.
	 */
	private long lBirthday = 0;
	private String facebookId;
	private String avatarSmall;
	
	/**
	 * Action tags placed first in each DataHandler input so doWork can pick the job.
	 */
	private static String UPDATE_INFO = "update_info";
	private static String GET_AVARTAR = "get_avatar";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_update_name);
		
		Utils.hideSoftKeyboard(this);
		
		// Records in preferences that the name step was reached; the flag is written on every
		// creation.
		SharedPreferences loginPref = getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = loginPref.edit();
		editor.putBoolean("com.evriza.is_update_name", true);
		editor.commit();
		
		txtName = (EditText) findViewById(R.id.et_name);
		txtName.requestFocus();

		radioGroup = (RadioGroup)findViewById(R.id.rg_gender);
		btnNext = findViewById(R.id.btn_next);
		btnNext.setEnabled(false);
		btnNext.setOnClickListener(this);
		
		txtName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Next is enabled only when the trimmed name is non-empty and a gender is checked;
				// a negative checked id means none is selected.
				if(s.toString().trim().length() == 0){
					btnNext.setEnabled(false);
				}
				else{
					if(radioGroup.getCheckedRadioButtonId() < 0){
						btnNext.setEnabled(false);
					}
					else{
						btnNext.setEnabled(true);
					}
				}
			}
		});
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
		   
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
					// A gender change re-tests only the name; the checked id is not read again
					// here.
					if(txtName.getText().toString().trim().length() == 0){
						btnNext.setEnabled(false);
					}
					else{
						btnNext.setEnabled(true);
					}
				}
			});
		
		maleRadioButton = (RadioButton)radioGroup.findViewById(R.id.rdb_male);
		feMaleRadioButton = (RadioButton)radioGroup.findViewById(R.id.rdb_female);
		
		View vFacebook = findViewById(R.id.v_fb);
		vFacebook.setOnClickListener(this);

		sessionStatusCallback = new Session.StatusCallback() {

			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				// Only an opened session triggers the profile request; other session states are
				// ignored.
				if (state.isOpened()) {
					Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser me, Response response) {
							if(me != null){
								fullname = me.getName();
								txtName.setText(fullname);

								// Any gender value other than male, ignoring case, is treated as
								// female.
								Object gender = me.asMap().get("gender");
								String strSex = gender != null ? gender.toString() : null;
								
								if (strSex != null) {
									if(strSex.equalsIgnoreCase("male")){
										sex = 2;
										maleRadioButton.setChecked(true);
										feMaleRadioButton.setChecked(false);
									}
									else{
										sex = 1;
										maleRadioButton.setChecked(false);
										feMaleRadioButton.setChecked(true);
									}
								}
								
								try {
									// facebookId is set first because getAvatar builds both the
									// picture link and the request from it.
									facebookId = me.getId();
									getAvatar(Common.userId);

									String strBirthday = me.getBirthday();
									// The birthday must be in month/day/year form; a missing or
									// malformed value throws, which skips only the rest of this
									// block and leaves lBirthday unchanged.
									SimpleDateFormat pdf = new SimpleDateFormat("MM/dd/yyyy");
									Date birthday = pdf.parse(strBirthday);
									lBirthday = birthday.getTime();
								}
								catch (Exception e) {
									e.printStackTrace();
								}

								if (me.asMap().get("email") != null) {
									email = me.asMap().get("email").toString();
								}
								
								dismissProgressDialog();
							}
						}

					});

					request.executeAsync();
				}
				
			}
		};
		
		// The helper has to receive the activity's lifecycle events, which is why onActivityResult
		// and onSaveInstanceState forward to it.
		uiHelper = new UiLifecycleHelper(this, sessionStatusCallback);
		uiHelper.onCreate(savedInstanceState);

		registerReceiver();
	}
	
	@Override
	public void onBackPressed(){
		
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver();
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
	public boolean dispatchTouchEvent(MotionEvent ev){
		// The event is dispatched first, so views still receive the touch before the keyboard is
		// hidden.
		boolean ret = super.dispatchTouchEvent(ev);
		
		// hide the keyboard when a touch ends outside the name field
		int[] scrcoords = new int[2];
		txtName.getLocationOnScreen(scrcoords);
		// Maps the raw screen Y into the field's parent coordinates. For example, with the field
		// at screen y 300 and top 100, a touch at raw 250 gives y 50, which is above the field.
		float y = ev.getRawY() + txtName.getTop() - scrcoords[1];
		
		if (ev.getAction() == MotionEvent.ACTION_UP && (y < txtName.getTop() || y > txtName.getBottom())){
			Utils.hideSoftKeyboard(this);
		}
		
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_next:
			if(Utils.checkNetwork(getBaseContext()) == true){
				fullname = txtName.getText().toString().trim();
			 
				// The trimmed name must be 2 to 32 characters long; for example " A " trims to
				// length 1 and is rejected.
				if(fullname.length() < 2){
					Utils.reportMessage(this, getString(R.string.name_too_short));
				} else if(fullname.length() > 32){
					Utils.reportMessage(this, getString(R.string.name_too_long));
				} else if(radioGroup.getCheckedRadioButtonId() < 0){
					Utils.reportMessage(this, getString(R.string.sex_empty));
				} else{
					// The broadcast receiver dismisses this dialog when the server replies.
					showProgressDialog(R.string.updating);
					if(radioGroup.getCheckedRadioButtonId() == R.id.rdb_male){
						sex = 2;
					}
					else{
						sex = 1;
					}

					updateMore(fullname, sex, email, lBirthday);
				}
			}
			
			else{
				Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.v_fb:
			showProgressDialog(R.string.loading);
			facebookLogin();
			break;
		}
	}
	
	private void updateMore(String fullname, int sex, String email, long birthday){
		Packet packet = new Packet(ServiceType.UPDATE_USER_INFO);
		packet.setField("fullname", fullname);
		packet.setField("sex", sex);
		// Optional fields are sent only when known: birthday when positive, email when non-null.
		if (birthday > 0) {
			packet.setField("birthday", birthday);
		}
		
		if (email != null) {
			packet.setField("email", email);
		}
		
		PacketSenderThread.getInstance().send(packet);
	}
	
	private void updateInfo(String fullname, int sex, String email, long birthday){
		Object input[] = new Object[5];
		input[0] = UPDATE_INFO;
		input[1] = fullname;
		input[2] = sex;
		input[3] = email;
		input[4] = birthday;
		DataHandler handler = new DataHandler(this, this);
		handler.execute(input);
	}
	
	private void doUpdateInfo(String fullname, int sex, String email, long birthday){
		Contact myContact = Common.messageDb.getContactByUserId(Common.userId);

		if(myContact != null){
			myContact.setFullName(fullname);
			myContact.setSex(sex);
			
			if (birthday > 0) {
				myContact.setBirthday(lBirthday/1000);
			}
			
			if (email != null) {
				myContact.setEmail(email);
			}
			
			Common.messageDb.updateContact(myContact);
		}
	}
	
	private void doUpdateAvatar(String avatar){
		Contact myContact = Common.messageDb.getContactByUserId(Common.userId);

		if(myContact != null){
			// The same link is used for both the full and the small avatar.
			myContact.setAvatar(avatar);
			myContact.setAvatarSmall(avatar);
			Common.messageDb.updateContact(myContact);
		}
	}
	
	private void registerReceiver(){
		IntentFilter filter = new IntentFilter(Notify.UPDATE_USER_INFO.getValue());
		updateInfoReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only result code 1 counts as success; on failure the receiver stays registered,
				// so Next can be tried again.
				int r = intent.getIntExtra("result_code", 0);
				dismissProgressDialog();
				if(r == 1){
					SharedPreferences loginPref = getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = loginPref.edit();
					// Marks login as complete once the server has accepted the profile.
					editor.putBoolean("com.evriza.login", true);
					editor.commit();
					
					Contact contact = UserManager.getInstance().getContactByUserId(Common.userId, false);
					if(contact != null){
						contact.setFullName(fullname);
						contact.setSex(sex);
						if (lBirthday > 0) {
							contact.setBirthday(lBirthday/1000);
						}
						
						if (email != null) {
							contact.setEmail(email);
						}
					}
					
					// Queues the database write on DataHandler; the in-memory contact above is
					// updated right away.
					updateInfo(fullname, sex, email, lBirthday);
					
					// users coming from Facebook already have a birthday, so skip that step
					if(facebookId != null && facebookId.length() > 0){
						startActivity(new Intent(StartUpdateNameActivity.this, HomeActivity.class));
						finish();
					}
					else{
						startActivity(new Intent(StartUpdateNameActivity.this, StartUpdateBirthdayActivity.class));
						finish();
					}
					
					unregisterReceiver();
				}
				else{
					Utils.reportMessage(StartUpdateNameActivity.this, getString(R.string.update_userinfo_fail));
				}

			}
		};
		
		LocalBroadcastManager.getInstance(this).registerReceiver(updateInfoReceiver, filter);
	}
	
	private void unregisterReceiver(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
	}
	
	/**
	 * Reuses the active session if there is one. A session that is neither opened nor closed is
	 * opened for read with the listed permissions; otherwise openActiveSession opens one. Both
	 * paths report to sessionStatusCallback.
	 */
	private void facebookLogin() {
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(this);
		}
		
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setPermissions(
					Arrays.asList("user_friends", "public_profile", "email", "user_birthday")).setCallback(
					sessionStatusCallback));
		}
		else {
			Session.openActiveSession(this, true, Arrays.asList("user_friends", "public_profile", "email", "user_birthday"),
					sessionStatusCallback);
		}
	}
	
	/**
	 * Writes the picture link to the local contact immediately, then runs doGetAvatar for the
	 * given user id on DataHandler.
	 */
	private void getAvatar(int userId){
		setAvatar();
		Object input[] = new Object[2];
		input[0] = GET_AVARTAR;
		input[1] = userId;
		DataHandler handler = new DataHandler(this, this);
		handler.execute(input);
	}
	
	private void setAvatar(){
		try {
			String avatar = "http://graph.facebook.com/" + facebookId + "/picture?type=large";
			doUpdateAvatar(avatar);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Runs from doWork and issues an HTTP GET carrying the user id, phone token and Facebook id;
	 * the response is not used.
	 */
	private void doGetAvatar(int userId){
		String url = "https://chat-api.example/registerviafacebook/saveavatar/user/" + userId + "/pass/" + NetworkCommon.phoneToken + "/fbid/" + facebookId;
		HttpUtil.httpGet(url);
	}
	

	@Override
	public void start() {
		
	}

	@Override
	public void doWork(Object... params) {
		// The first slot selects the job, and the other slots must follow the order written by
		// updateInfo or getAvatar, or the casts fail.
		String action = (String) params[0];
		if (action.equals(UPDATE_INFO)) {
			String fullname = (String)params[1];
			int sex = (Integer)params[2];
			String email = (String)params[3];
			long birthday = (Long)params[4];
			doUpdateInfo(fullname, sex, email, birthday);
		} else if (action.equals(GET_AVARTAR)) {
			int userId = (Integer)params[1];
			doGetAvatar(userId);
		}
	}

	@Override
	public void end(Object[] params) {
		
	}
}
