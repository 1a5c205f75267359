/*
 * Shows the user's Facebook friends who also have the app installed and lets the user send or
 * cancel friend requests to them. onCreate registers four local broadcast receivers and then
 * starts the Facebook login, and the session callback makes sure "user_friends" is granted before
 * requestMyAppFacebookFriends runs. That request keeps only friends marked as installed and sends
 * them in JSON batches through Utils.sendContactList, followed by one Utils.sendContactDone. A
 * SUGGEST_FRIEND broadcast then supplies the list shown on screen, and the MAKE_FRIEND_DONE,
 * MAKE_FRIEND_FAIL and UNFRIEND broadcasts update each contact's relation and the adapter's
 * per-user adding state. lstFriends and adapter are shared by the receivers, the menu and
 * addFriend, and the last two assume the list has already arrived.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.adapter.SuggestFriendAdapter;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.util.Util;
import com.zalbetia.view.dialog.MDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendFacebookActivity extends CusActionbarActivity implements SuggestFriendAdapter.OnAddFriend {
	private SuggestFriendAdapter adapter;
	/**
	 * Stays null until the first SUGGEST_FRIEND broadcast, which is why the menu and the result
	 * receivers check it before looping.
	 */
	private List<Contact> lstFriends;
	private ListView lvFriends;
	private BroadcastReceiver suggestFriendReceiver, makeFriendReceiver, unfriendReceiver, makeFriendFailReceiver;
	private ProgressBar prLoading;
	private TextView tvNoFriend;
	
	private Session.StatusCallback sessionStatusCallback;
	private UiLifecycleHelper uiHelper;	
	/**
	 * Makes sure the "user_friends" permission is requested at most once per activity instance, so
	 * a refused grant does not bring the prompt back on every later state change.
	 */
	private boolean isPermissionRequested;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion_friend);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.app_color));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.add_friend_from_fb);
		
		lvFriends = (ListView) findViewById(R.id.lv_friends);
		lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Contact contact = lstFriends.get(position);
				// Tapping your own entry opens your own info screen, while any other contact opens
				// FriendInfoActivity with its id under "userId".
				if (contact.getUserId() != Common.userId) {
					Intent intent = new Intent(FriendFacebookActivity.this, FriendInfoActivity.class);
					intent.putExtra("userId", contact.getUserId());
					startActivity(intent);
				} else {
					Intent intent = new Intent(FriendFacebookActivity.this, InfoActivity.class);
					startActivity(intent);
				}
			}
		});
		prLoading = (ProgressBar) findViewById(R.id.pr_loading);
		tvNoFriend = (TextView) findViewById(R.id.tv_no_friend);
		
		// The receivers are registered before the login starts, so the suggestion broadcast that
		// follows the upload of the contacts can reach this screen.
		registerReceiver();
		sessionStatusCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				// This runs on every session state change. It fetches friends once "user_friends"
				// has been granted, and otherwise requests that permission once. The new grant
				// triggers this callback again.
				if (state.isOpened()) {
					List<String> lstPermission = Session.getActiveSession().getPermissions();
					boolean isOk = false;
					// A null or empty permission list leaves isOk false, which leads to the
					// one-time permission request below.
					if (lstPermission != null && lstPermission.size() > 0) {
						for (int i = 0; i < lstPermission.size(); i++) {
							String permission = lstPermission.get(i);
							if (permission != null && permission.equals("user_friends")) {
								isOk = true;
								break;
							}
						}
					}
					if (isOk) {
						requestMyAppFacebookFriends(session);
					} else if (!isPermissionRequested) {
						isPermissionRequested = true;
						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(FriendFacebookActivity.this, Arrays.asList("user_friends"));
						Session.getActiveSession().requestNewReadPermissions(newPermissionsRequest);						
					}
				}
			}
		};		
		// uiHelper gets the same callback as the login call. onActivityResult and
		// onSaveInstanceState forward to it, so results from the Facebook login screens reach the
		// callback.
		uiHelper = new UiLifecycleHelper(this, sessionStatusCallback);
		uiHelper.onCreate(savedInstanceState);		
		Utils.facebookLogin(this, sessionStatusCallback);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The receivers are removed here when the user leaves with Back, and again in onDestroy.
		unRegisterReceiver();
	}
	
	@Override
	protected void onDestroy() {
		unRegisterReceiver();
		super.onDestroy();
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_fb_friend, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add_all:
			// Only contacts with rel 0 get a request. Elsewhere in this class rel becomes 1 after
			// a successful request and 0 after a cancelled one, so current friends are skipped.
			// Each request is sent with an empty username.
			if (lstFriends != null && lstFriends.size() > 0) {
				for (int i = 0; i < lstFriends.size(); i++) {
					Contact contact = lstFriends.get(i);
					if (contact.getRel() == 0) {
						addFriend(contact.getUserId(), "");
					}
				}
			}
			return true;
		case R.id.menu_next:
			startActivity(new Intent(this, com.zalbetia.activity.HomeActivity.class));
			return true;
		case R.id.menu_logout:
			// The saved Facebook name is only used to fill in the confirmation message, and an
			// empty string is used if none was stored.
			SharedPreferences sharedPrefs = getSharedPreferences("com.evriza.preference", MODE_PRIVATE);
			String ten = sharedPrefs.getString("com.evriza.fb_name", "");
			MDialog mDialog = new MDialog(this, getString(R.string.warning));
			mDialog.setContent(getString(R.string.logout_fb_confirm, ten));
			mDialog.setNegative(getString(R.string.no), null);
			mDialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {
				@Override
				public void onClick() {
					Util.logoutFb(FriendFacebookActivity.this);
					// Tells other listeners that the Facebook data was cleared, opens the connect
					// screen, and removes the receivers before finishing, because the activity is
					// going away.
					LocalBroadcastManager.getInstance(FriendFacebookActivity.this).sendBroadcast(new Intent(Notify.CLEAR_FB.getValue()));					
					Intent intent = new Intent(FriendFacebookActivity.this, ConnectFbActivity.class);
					startActivity(intent);
					unRegisterReceiver();
					finish();
				}
			});
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void registerReceiver() {
		IntentFilter itf = new IntentFilter(Notify.SUGGEST_FRIEND.getValue());
		suggestFriendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The first result ends the loading state. An empty list shows the "no friend"
				// text, and a new adapter is built on every broadcast.
				prLoading.setVisibility(View.GONE);
				lstFriends = intent.getParcelableArrayListExtra("list_contact");
				if (lstFriends.size() > 0) {
					tvNoFriend.setVisibility(View.GONE);
				} else {
					tvNoFriend.setVisibility(View.VISIBLE);
				}
				adapter = new SuggestFriendAdapter(FriendFacebookActivity.this, lstFriends);
				lvFriends.setAdapter(adapter);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(suggestFriendReceiver, itf);
		
		IntentFilter itf1 = new IntentFilter(Notify.MAKE_FRIEND_DONE.getValue());
		makeFriendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// If the extra is missing the id defaults to 0. The adapter is refreshed even when
				// no contact matches.
				int userId = intent.getIntExtra("userId", 0);
				if (lstFriends != null) {
					for (int i = 0; i < lstFriends.size(); i++) {
						Contact contact = lstFriends.get(i);
						if (contact.getUserId() == userId) {
							// The adding states set in this class are 1 while a request is being
							// sent (addFriend), 2 on success, and 0 after a failure or a cancel.
							adapter.setAdding(userId, 2);
							contact.setRel(1);
							// The contact, now marked rel 1, is stored through UserManager, and
							// LOAD_FRIEND is broadcast so that other friend lists can reload.
							UserManager.getInstance().addContact(contact);
							LocalBroadcastManager.getInstance(FriendFacebookActivity.this).sendBroadcast(new Intent(Notify.LOAD_FRIEND.getValue()));
							break;
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(makeFriendReceiver, itf1);
		
		IntentFilter itf2 = new IntentFilter(Notify.MAKE_FRIEND_FAIL.getValue());
		makeFriendFailReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int userId = intent.getIntExtra("userId", 0);
				if (lstFriends == null) {
					return;
				}
				for (int i = 0; i < lstFriends.size(); i++) {
					Contact contact = lstFriends.get(i);
					if (contact.getUserId() == userId) {
						// A failure only puts the row back to state 0. The contact's rel is left
						// as it was, so "add all" will try it again.
						adapter.setAdding(userId, 0);
						break;
					}
				}
				adapter.notifyDataSetChanged();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(makeFriendFailReceiver, itf2);
		
		IntentFilter itf3 = new IntentFilter(Notify.UNFRIEND.getValue());
		unfriendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int resultCode = intent.getIntExtra("result_code", -1);
				int reqCode = intent.getIntExtra("type", -1);
				int userId = intent.getIntExtra("userId", -1);
				// Only successful results of type 1 are handled. Type 1 is the value that
				// onCancelRequest passes to Utils.unFriend, so this receiver undoes a pending
				// request.
				if (resultCode == 1 && reqCode == 1 && lstFriends != null) {
					for (int i = 0; i < lstFriends.size(); i++) {
						Contact contact = lstFriends.get(i);
						if (contact.getUserId() == userId) {
							adapter.setAdding(userId, 0);
							contact.setRel(0);
							UserManager.getInstance().addContact(contact);		
							LocalBroadcastManager.getInstance(FriendFacebookActivity.this).sendBroadcast(new Intent(Notify.LOAD_FRIEND.getValue()));
							break;
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(unfriendReceiver, itf3);		
	}
	
	private void unRegisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(suggestFriendReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(makeFriendReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(makeFriendFailReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(unfriendReceiver);
	}	
	
	private void addFriend(int userId, String username) {
		// The row is put into the sending state (1) before the packet goes out. The outcome
		// arrives later as a MAKE_FRIEND_DONE or MAKE_FRIEND_FAIL broadcast carrying the same
		// userId.
		adapter.notifyDataSetChanged();
		adapter.setAdding(userId, 1);
		adapter.notifyDataSetChanged();
		
		Packet packet = new Packet(ServiceType.MAKE_FRIEND);
		packet.setField("to", userId);
		packet.setField("toUsername", username);
		packet.setField("content", "");
		PacketSenderThread.getInstance().send(packet);		
	}

	@Override
	public void onAddFriend(int userId, String username) {
		addFriend(userId, username);
	}
	
	@Override
	public void onCancelRequest(int userId) {
		// The row's state is not changed here. The UNFRIEND receiver resets it to 0 once the
		// cancel is confirmed.
		adapter.notifyDataSetChanged();
		Utils.unFriend(userId, 1);
	}	
	
	private void requestMyAppFacebookFriends(final Session session) {
		Request friendsRequest = Utils.createRequest(session);
		friendsRequest.setCallback(new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				try {
					List<GraphUser> lstFriend = Utils.getResults(response);
					List<Contact> lstContacts = new ArrayList<Contact>();
					if (lstFriend.size() > 0) {
						// The loop runs from the last result to the first, so lstContacts holds
						// the kept friends in reverse order.
						for (int i = (lstFriend.size() - 1); i >= 0; i--) {
							GraphUser user = lstFriend.get(i);
							// Friends with no "installed" property, or with it set to false, are
							// left out.
							if (user.getProperty("installed") != null) {
								boolean installed = (Boolean) user.getProperty("installed");
								if (installed) {
									Contact contact = new Contact();
									contact.setFbId((String) user.getProperty("id"));
									contact.setFullName((String) user.getProperty("name"));
									// If "picture" or its "data" object is missing, the contact
									// is kept without an avatar.
									try {
										contact.setAvatarSmall(((JSONObject)user.getProperty("picture")).getJSONObject("data").getString("url"));
									} catch (Exception e) {
									}
									// Sex is 2 for "male" in any letter case. Any other value, and
									// a missing gender, gives 1.
									String temp = (String) user.getProperty("gender");
									if (temp != null && temp.equalsIgnoreCase("male")) {
										contact.setSex(2);
									} else {
										contact.setSex(1);
									}
									lstContacts.add(contact);
								}
							}
						}
					}
					if (lstContacts != null && lstContacts.size() > 0) {
						// send the contacts to the server in batches of 20
						int nCount = lstContacts.size()/20;
						if (nCount > 0) {
							for (int j = 0; 20*j < lstContacts.size(); j++) {
								JSONArray arr = new JSONArray();
								for (int i = 20*j; i < (20*(j+1)) && i < lstContacts.size(); i++) {
									Contact contact = lstContacts.get(i);
									// A contact that cannot be put into JSON is skipped, and the
									// rest of its batch is still sent.
									try {
										JSONObject obj = new JSONObject();
										obj.put("id", contact.getFbId());
										obj.put("name", contact.getFullName());
										obj.put("gender", contact.getSex());
										obj.put("picture", contact.getAvatarSmall());
										arr.put(obj);
									} catch (Exception ex) {
									}
								}
								Utils.sendContactList(arr);
							}
							Utils.sendContactDone();
						} else {
							JSONArray arr = new JSONArray();
							for (int i = 0; i < lstContacts.size(); i++) {
								Contact contact = lstContacts.get(i);
								try {
									JSONObject obj = new JSONObject();
									obj.put("id", contact.getFbId());
									obj.put("name", contact.getFullName());
									obj.put("gender", contact.getSex());
									obj.put("picture", contact.getAvatarSmall());
									arr.put(obj);
								} catch (Exception ex) {
								}
							}
							Utils.sendContactList(arr);
							Utils.sendContactDone();
						}
					} else {
						// With no installed friends, nothing is sent and the empty state is shown
						// right away, because no suggestion broadcast will come to end the loading
						// state.
						prLoading.setVisibility(View.GONE);
						tvNoFriend.setVisibility(View.VISIBLE);						
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					prLoading.setVisibility(View.GONE);
					tvNoFriend.setVisibility(View.VISIBLE);
				}
			}
		});
		friendsRequest.executeAsync();
	}	
}
