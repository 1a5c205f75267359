/*
 * Builds the four-tab home screen, keeps the tab badges in step with the database and with
 * broadcasts, and ends the session when told to. The tabs and the pager are linked both ways. A
 * tab tap moves the pager through onTabSelected, and a page change records Common.currentPosition,
 * broadcasts TAB_CHANGE and rebuilds the menu. Six local receivers, registered in onCreate and
 * removed in onDestroy, drive the badges, the connecting subtitle and logout. The unread count
 * goes through the CallBack methods: doWork writes its total into the params array and end reads
 * it back from the same slot.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.evriza.R;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.NetworkCommon;
import com.zalbetia.common.Notify;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.fragment.ConnectFragment;
import com.zalbetia.fragment.ContactFragment;
import com.zalbetia.fragment.ConversationFragment;
import com.zalbetia.fragment.MoreFragment;
import com.zalbetia.network.connect.CheckTimeOutThread;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.network.connect.SlaveIoHandler;
import com.zalbetia.service.Notification;
import com.zalbetia.view.CusViewPager;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

/**
 * Home screen after sign-in: tabs over a pager with chats (0), contacts (1), connect (2) and
 * more (3). It owns the options menu the fragments adjust, the tab badges and the end of a
 * session (logout or login from another device).
 */
public class HomeActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener, CallBack {

	/**
	 * Page indexes; they follow the order in which addTab and addActionbarTab are called.
	 */
	private static final int TAB_CHATS = 0;
	private static final int TAB_CONTACTS = 1;

	private CusViewPager mViewPager;
	private ActionBar mActionBar;
	private TextView tvBadgeChats;
	private TextView tvBadgeContacts;

	private BroadcastReceiver updateNotifyReceiver;
	private BroadcastReceiver newFriendReceiver;
	private BroadcastReceiver updateNewFriendReceiver;
	private BroadcastReceiver connectedReceiver;
	private BroadcastReceiver loginOtherDeviceReceiver;
	private BroadcastReceiver unregisterServerReceiver;

	/**
	 * Action key that countUnread, doWork and end must all agree on.
	 */
	private final String COUNT_UNREAD = "count_unread";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// The pager must exist before the first tab is added, because adding it selects it.
		mViewPager = (CusViewPager) findViewById(R.id.pager);
		// All four pages stay alive: their receivers live from onCreate to onDestroy.
		mViewPager.setOffscreenPageLimit(3);
		enableSwitchPager(true);
		// The chats page is the first shown, and onPrepareOptionsMenu reads this value before any
		// page change.
		Common.currentPosition = TAB_CHATS;

		initActionBar();

		// The anonymous subclass adds onTabChanged to the adapter's own page handling.
		StartIntroduceActivity.TabsAdapter tabsAdapter = new StartIntroduceActivity.TabsAdapter(
				this, mActionBar, mViewPager) {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				onTabChanged(position);
			}
		};
		// Pages are added in the same order as the tabs in initActionBar, so tab position and page
		// position line up.
		tabsAdapter.addTab(ConversationFragment.class, null);
		tabsAdapter.addTab(ContactFragment.class, null);
		tabsAdapter.addTab(ConnectFragment.class, null);
		tabsAdapter.addTab(MoreFragment.class, null);

		registerReceivers();
		registerPush();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Common.isMainScreen = true;
		CheckTimeOutThread.checkNetwork();
		// The subtitle is cleared later by the CONNECTED receiver.
		if (!ConnectionManager.loggedInSlaveServer) {
			mActionBar.setSubtitle(R.string.connecting);
		}
		// Both badges are recomputed each time the screen comes back.
		updateNewFriendBadge();
		countUnread();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Common.isMainScreen = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
	}

	private void initActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Only the chats and contacts badges are kept; the other two tabs never show a number.
		tvBadgeChats = addActionbarTab(R.drawable.tab_chat, R.string.tab_chats);
		tvBadgeContacts = addActionbarTab(R.drawable.tab_contacts, R.string.tab_contacts);
		addActionbarTab(R.drawable.tab_connect, R.string.tab_connect);
		addActionbarTab(R.drawable.tab_more, R.string.tab_more);
	}

	/**
	 * Adds a tab with an icon, a label and a hidden badge, and returns the badge.
	 */
	private TextView addActionbarTab(int icon, int title) {
		ActionBar.Tab tab = mActionBar.newTab();
		View tabView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.home_tab, null);
		((ImageView) tabView.findViewById(R.id.tab_icon)).setImageResource(icon);
		((TextView) tabView.findViewById(R.id.tv_tab_title)).setText(title);
		tab.setCustomView(tabView);
		tab.setTabListener(this);
		mActionBar.addTab(tab);
		return (TextView) tabView.findViewById(R.id.tv_badge);
	}

	/**
	 * Enable or disable page swiping (off while a fragment searches)
	 */
	public void enableSwitchPager(boolean isEnable) {
		mViewPager.setPagingEnabled(isEnable);
	}

	private void onTabChanged(int position) {
		// Stored before the broadcast and the menu rebuild, because both read it.
		Common.currentPosition = position;
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(Notify.TAB_CHANGE.getValue()));
		// Leads to onPrepareOptionsMenu for the new page.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	/**
	 * Shows the items of the current page. The page's fragment is asked after this and may change
	 * them (search, delete mode, mini tabs).
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int page = Common.currentPosition;
		// Page 0 shows chat, group chat and search; page 1 shows group chat, add contact and
		// search; pages 2 and 3 show only chat.
		menu.findItem(R.id.menu_chat).setVisible(page != TAB_CONTACTS);
		menu.findItem(R.id.menu_group_chat).setVisible(page == TAB_CHATS || page == TAB_CONTACTS);
		menu.findItem(R.id.menu_add_contact).setVisible(page == TAB_CONTACTS);
		menu.findItem(R.id.menu_search).setVisible(page == TAB_CHATS || page == TAB_CONTACTS);
		menu.findItem(R.id.menu_delete).setVisible(false);
		menu.findItem(R.id.menu_cancel).setVisible(false);
		return true;
	}

	private void registerPush() {
		// An empty id means the device never registered. GCMIntentService.onRegistered passes the
		// new id on to the server; the sender id is the one GCMIntentService names.
		if (GCMRegistrar.getRegistrationId(this).length() == 0) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
	}

	private void registerReceivers() {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);

		updateNotifyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				countUnread();
			}
		};
		manager.registerReceiver(updateNotifyReceiver,
				new IntentFilter(Notify.UPDATE_NOTIFY.getValue()));

		newFriendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The total arrives as an extra; a missing extra sets 0, which hides the badge.
				Common.newFriend = intent.getIntExtra("total", 0);
				updateNewFriendBadge();
			}
		};
		manager.registerReceiver(newFriendReceiver,
				new IntentFilter(Notify.NEW_FRIEND.getValue()));

		// One new friend has been seen (FriendInfoActivity cleared its flag).
		updateNewFriendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The count never goes below zero. Example: from 2, two broadcasts reach 0 and
				// clear the stored flag, and a third keeps it at 0 and writes the flag again.
				if (Common.newFriend > 0) {
					Common.newFriend--;
				}
				if (Common.newFriend == 0) {
					getSharedPreferences("com.evriza.preference", MODE_PRIVATE).edit()
							.putBoolean("com.evriza.is_new_friend", false).commit();
				}
				updateNewFriendBadge();
			}
		};
		manager.registerReceiver(updateNewFriendReceiver,
				new IntentFilter(Notify.UPDATE_NEW_FRIEND.getValue()));

		connectedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Clearing the subtitle removes the "connecting" text that onResume set.
				mActionBar.setSubtitle(null);
			}
		};
		manager.registerReceiver(connectedReceiver,
				new IntentFilter(Notify.CONNECTED.getValue()));

		// The worker has already disconnected without reconnecting.
		loginOtherDeviceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Toast.makeText(HomeActivity.this, R.string.login_other_device,
						Toast.LENGTH_LONG).show();
				logout();
			}
		};
		manager.registerReceiver(loginOtherDeviceReceiver,
				new IntentFilter(Notify.LOGIN_OTHER_DEVICE.getValue()));

		// Last step of the logout MoreFragment and CreatePasswordActivity start.
		unregisterServerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				logout();
			}
		};
		manager.registerReceiver(unregisterServerReceiver,
				new IntentFilter(Notify.UNREGISTER_SERVER.getValue()));
	}

	/**
	 * Removes exactly the six receivers that registerReceivers added.
	 */
	private void unregisterReceivers() {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.unregisterReceiver(updateNotifyReceiver);
		manager.unregisterReceiver(newFriendReceiver);
		manager.unregisterReceiver(updateNewFriendReceiver);
		manager.unregisterReceiver(connectedReceiver);
		manager.unregisterReceiver(loginOtherDeviceReceiver);
		manager.unregisterReceiver(unregisterServerReceiver);
	}

	/**
	 * Forgets the account on this device and goes back to phone number entry. The number stays,
	 * so the entry screen shows it again.
	 */
	private void logout() {
		SharedPreferences.Editor editor = getSharedPreferences("com.evriza.preference",
				MODE_PRIVATE).edit();
		editor.putBoolean("com.evriza.login", false);
		editor.remove("com.evriza.userid");
		editor.remove("com.evriza.password");
		editor.remove("com.evriza.phone_token");
		editor.remove("com.evriza.phone_number_extra");
		editor.remove("com.evriza.is_update_name");
		editor.remove("com.evriza.is_reset_password");
		editor.remove("com.evriza.current_password");
		editor.commit();

		// The in-memory session values are reset to match the cleared preferences.
		Common.userId = 0;
		Common.newFriend = 0;
		Common.numMessageUnread = 0;
		NetworkCommon.password = "";
		NetworkCommon.phoneToken = "";
		// The logout path taken after a failed login reaches here still connecting.
		if (ConnectionManager.slaveClient != null) {
			((SlaveIoHandler) ConnectionManager.slaveClient.getHandler()).setNeedReconnect(false);
			ConnectionManager.slaveClient.disconnect();
		}
		ConnectionManager.loggedInSlaveServer = false;
		// Called after numMessageUnread is zeroed, so the app badge drops to nothing.
		Notification.updateBadgeNumber();

		Intent intent = new Intent(this, StartEnterPhoneNumberActivity.class);
		// NEW_TASK with CLEAR_TASK removes every activity of the task, so Back from the entry
		// screen can't return to a signed-in screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void updateNewFriendBadge() {
		boolean isNewFriend = getSharedPreferences("com.evriza.preference", MODE_PRIVATE)
				.getBoolean("com.evriza.is_new_friend", false);
		// The contacts badge shows Common.newFriend only while the stored flag is true. For
		// example, a count of 3 with the flag false shows nothing.
		setBadge(tvBadgeContacts, isNewFriend ? Common.newFriend : 0);
	}

	private void setBadge(TextView tvBadge, int number) {
		// Zero or a negative number hides the badge.
		if (number > 0) {
			tvBadge.setText(String.valueOf(number));
			tvBadge.setVisibility(View.VISIBLE);
		} else {
			tvBadge.setVisibility(View.GONE);
		}
	}

	private void countUnread() {
		// Slot 1 starts at 0 and is overwritten by doWork with the total.
		Object[] params = new Object[] { COUNT_UNREAD, 0 };
		new DataHandler(this, this).execute(params);
	}

	@Override
	public void start() {
	}

	@Override
	public void doWork(Object... params) {
		String action = (String) params[0];
		if (action.equals(COUNT_UNREAD)) {
			int total = 0;
			// A null list leaves the total at 0.
			List<Conversation> conversations = Common.messageDb.getListChat();
			if (conversations != null) {
				for (Conversation conversation : conversations) {
					total += conversation.getTotalUnread();
				}
			}
			// The total is written back into the shared array, where end picks it up.
			params[1] = total;
		}
	}

	@Override
	public void end(Object[] params) {
		String action = (String) params[0];
		if (action.equals(COUNT_UNREAD)) {
			// The boxed total from doWork is unboxed here.
			Common.numMessageUnread = (Integer) params[1];
			setBadge(tvBadgeChats, Common.numMessageUnread);
			// Runs after the field is updated, because the app badge is taken from
			// numMessageUnread.
			Notification.updateBadgeNumber();
		}
	}
}
