/*
 * Links a Facebook account to the app user. When the user taps connect, it opens a Facebook
 * session with the friends, profile and email permissions. The session callback fires once the
 * session is open; it then shows a progress dialog and asks the Graph API for the user's own
 * profile. The answer is used in three ways: the name is saved to preferences, a LOGINED_FB local
 * broadcast is sent, and an UPDATE_MY_FACEBOOK_INFO packet goes to the server. The screen then
 * hands off to ShowFbInfoActivity and finishes. UiLifecycleHelper must receive every lifecycle
 * call, and the activity result, so the SDK can finish the login flow.
 */
package com.zalbetia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.common.Notify;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;

public class ConnectFbActivity extends CusActionbarActivity {

	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback sessionStatusCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_fb);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.color.app_color));
		actionBar.setTitle(R.string.add_friend_by_fb);
		View btn_connect = findViewById(R.id.btn_connect);
		// The activity itself is the listener. The base class implements View.OnClickListener, and
		// onClick below is the override.
		btn_connect.setOnClickListener(this);
		sessionStatusCallback = new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				// Any state that is not open, including a closed or failed session, is ignored,
				// with no message shown.
				if (state.isOpened()) {
					showProgressDialog(R.string.loading);
					requestMyFbInfo(session);
				}
			}
		};
		uiHelper = new UiLifecycleHelper(this, sessionStatusCallback);
		// Must run after the callback is built, because the helper attaches that callback to the
		// session.
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login screen's result to the SDK. Without this the session never opens and
		// the callback never fires.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_connect:
			facebookLogin();
			break;
		}
	}

	private void facebookLogin() {
		Session session = Session.getActiveSession();
		if (session == null)
			session = new Session(this);
		// A session that is neither opened nor closed has just been created and can be opened
		// directly. Otherwise openActiveSession creates or reuses the active session, with the
		// same permissions and callback.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setPermissions(
					Arrays.asList("user_friends", "public_profile", "email"))
					.setCallback(sessionStatusCallback));
		} else {
			Session.openActiveSession(this, true,
					Arrays.asList("user_friends", "public_profile", "email"),
					sessionStatusCallback);
		}
	}

	private void requestMyFbInfo(Session session) {
		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// A failure here, such as a null user when the request fails, is caught
						// and printed. The progress dialog is dismissed first, so it still goes
						// away in that case.
						try {
							dismissProgressDialog();
							SharedPreferences preferences = getSharedPreferences(
									"com.evriza.preference", MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("com.evriza.fb_name",
									user.getName());
							editor.commit();
							LocalBroadcastManager.getInstance(
									ConnectFbActivity.this).sendBroadcast(
									new Intent(Notify.LOGINED_FB.getValue()));
							// The name is saved and the broadcast sent before the packet and the
							// screen change, so listeners see the new name first.
							updateMyInfo(user);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		request.executeAsync();
	}

	private void updateMyInfo(GraphUser user) {
		Packet packet = new Packet(ServiceType.UPDATE_MY_FACEBOOK_INFO);
		packet.setField("id", user.getId());
		packet.setField("birthday", user.getBirthday());
		packet.setField("name", user.getName());
		packet.setField("link", user.getLink());
		// The optional fields are read from the raw map and added only when present. A missing
		// gender, updated time or email leaves that field out of the packet.
		if (user.asMap().get("gender") != null) {
			packet.setField("gender", user.asMap().get("gender").toString());
		}
		if (user.asMap().get("updated_time") != null) {
			packet.setField("updated_time",
					user.asMap().get("updated_time").toString());
		}
		if (user.asMap().get("email") != null) {
			packet.setField("email", user.asMap().get("email").toString());
		}
		PacketSenderThread.getInstance().send(packet);

		Intent intent = new Intent(this, ShowFbInfoActivity.class);
		// The avatar address is built from the user id, asking for the large size.
		intent.putExtra("avatar", "http://graph.facebook.com/" + user.getId()
				+ "/picture?type=large");
		intent.putExtra("name", user.getName());
		startActivity(intent);
		// The screen is closed after the next one is started, so back returns past it.
		finish();
	}

}
