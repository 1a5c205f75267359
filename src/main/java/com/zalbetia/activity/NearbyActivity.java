/*
 * Keeps a paged list of nearby users filled from server replies. The first GPS fix triggers the
 * first search, scrolling to the end asks for the next page, and each DONE_GET_NEARBY_USERS
 * broadcast replaces or extends the rows. searchUsers stores the requested page in the page field,
 * and the reply receiver reads that field to decide whether to clear the list first. The
 * isLoadMore and isNoMore flags allow at most one further page request at a time, and none once
 * the server reports no more. Sex filter changes are saved to preferences and restart at page 1,
 * while clearing the location waits for CLEAR_LOCATION before closing the screen.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.adapter.NearbyAdapter;
import com.zalbetia.common.Common;
import com.zalbetia.common.Constant;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.gun.popupmenu.NearbyFriendPopupWindow;
import com.zalbetia.listener.GPSTrackerListener;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.service.GPSTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * People near the user's location, nearest first, page by page. The menu filters by sex,
 * sends the location again or clears it from the server (which also ends the consent).
 */
public class NearbyActivity extends CusActionbarActivity implements GPSTrackerListener,
		NearbyFriendPopupWindow.ItemPostPopupWindowListener {

	private ListView lvUsers;
	private ProgressBar prLoading;
	private TextView tvNoResult;
	private View footerView;
	private NearbyAdapter adapter;
	/**
	 * The adapter is built over this same list object, so rows added here appear after
	 * notifyDataSetChanged.
	 */
	private List<Contact> lstUsers = new ArrayList<Contact>();
	private BroadcastReceiver nearbyUsersReceiver;
	private BroadcastReceiver clearLocationReceiver;
	private SharedPreferences preferences;

	/**
	 * Null until the first fix, and searchUsers reads its coordinates, so every search path checks
	 * it first.
	 */
	private Location mLocation;
	private GPSTracker gpsTracker;
	private int sex;
	/**
	 * Page of the latest request, starting at 1. It is set by searchUsers before sending and read
	 * by the reply receiver.
	 */
	private int page = 1;
	/**
	 * True while a next-page request is pending and the loading footer is attached; the reply
	 * clears it.
	 */
	private boolean isLoadMore = false;
	/**
	 * Taken from each reply's is_nomore extra, so a reply without that extra counts as the last
	 * page.
	 */
	private boolean isNoMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		preferences = getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		// Restores the last chosen filter, or SEX_ALL if none was ever saved.
		sex = preferences.getInt(Constant.PREF_SEX_FILTER, Constant.SEX_ALL);
		initActionbar();

		prLoading = (ProgressBar) findViewById(R.id.pr_loading);
		tvNoResult = (TextView) findViewById(R.id.tv_no_result);
		// Inflated once and reused: it is added when a page request starts and removed when the
		// reply arrives.
		footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.loading_footer, null);
		lvUsers = (ListView) findViewById(R.id.lv_users);
		adapter = new NearbyAdapter(this, lstUsers);
		lvUsers.setAdapter(adapter);
		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the list size are ignored, which covers a tap on the
				// loading footer that sits after the rows.
				if (position >= lstUsers.size()) {
					return;
				}
				Contact user = lstUsers.get(position);
				// Tapping your own entry opens your own profile instead of the friend screen.
				if (user.getUserId() != Common.userId) {
					Intent intent = new Intent(NearbyActivity.this, FriendInfoActivity.class);
					intent.putExtra("userId", user.getUserId());
					startActivity(intent);
				} else {
					startActivity(new Intent(NearbyActivity.this, InfoActivity.class));
				}
			}
		});
		lvUsers.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// One request at a time, and only after a page said there is more.
				if (firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& !isLoadMore && !isNoMore && mLocation != null) {
					isLoadMore = true;
					lvUsers.addFooterView(footerView);
					// Example: with 20 rows, first visible 12 and 8 visible gives 12 + 8 >= 20, so
					// page+1 is requested. The firstVisibleItem > 0 test keeps a list that fits on
					// one screen from paging.
					searchUsers(page + 1);
				}
			}
		});

		registerReceivers();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is asked for once the first fix arrives.
		if (mLocation == null && gpsTracker == null) {
			// Created once; the tracker reports each fix through onUpdateLocation.
			gpsTracker = new GPSTracker(getBaseContext(), this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (gpsTracker != null) {
			gpsTracker.stopUsingGPS();
		}
		// Both receivers were registered in onCreate through LocalBroadcastManager and must be
		// removed the same way.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(nearbyUsersReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(clearLocationReceiver);
	}

	private void initActionbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.nearby);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		final ImageView btnMenu = (ImageView) findViewById(R.id.btn_menu_right);
		btnMenu.setVisibility(View.VISIBLE);
		btnMenu.setImageResource(R.drawable.ic_menu_more);
		btnMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new NearbyFriendPopupWindow(NearbyActivity.this, NearbyActivity.this).show(btnMenu);
			}
		});
	}

	/**
	 * Location in degrees, sex filter (Constant.SEX_*) and 1-based page. The reply arrives as
	 * DONE_GET_NEARBY_USERS.
	 */
	private void searchUsers(int page) {
		// Recorded before sending so the reply receiver knows whether this reply is page 1.
		this.page = page;
		Packet packet = new Packet(ServiceType.SEARCH_USER_BY_LOCATION);
		packet.setField("lat", mLocation.getLatitude());
		packet.setField("long", mLocation.getLongitude());
		packet.setField("sex", sex);
		packet.setField("page", page);
		PacketSenderThread.getInstance().send(packet);
	}

	/**
	 * Restarts at page 1 with the spinner shown; before the first fix it does nothing.
	 */
	private void reload() {
		if (mLocation != null) {
			prLoading.setVisibility(View.VISIBLE);
			tvNoResult.setVisibility(View.GONE);
			searchUsers(1);
		}
	}

	private void registerReceivers() {
		nearbyUsersReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				prLoading.setVisibility(View.GONE);
				if (isLoadMore) {
					lvUsers.removeFooterView(footerView);
					isLoadMore = false;
				}
				// Page 1 replaces the rows and later pages append. For example, after a filter
				// change, reload sets page to 1, so the old rows are cleared when the reply comes.
				if (page == 1) {
					lstUsers.clear();
				}
				List<Contact> users = intent.getParcelableArrayListExtra("users");
				if (users != null) {
					lstUsers.addAll(users);
				}
				isNoMore = intent.getBooleanExtra("is_nomore", true);
				adapter.notifyDataSetChanged();
				// The empty message follows the list after merging, so an empty later page keeps
				// earlier rows visible.
				tvNoResult.setVisibility(lstUsers.isEmpty() ? View.VISIBLE : View.GONE);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(nearbyUsersReceiver,
				new IntentFilter(Notify.DONE_GET_NEARBY_USERS.getValue()));

		// DeleteLocation has already withdrawn the nearby consent when result_code is 1.
		clearLocationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any result other than 1 keeps the screen open and shows a generic error.
				dismissProgressDialog();
				if (intent.getIntExtra("result_code", 0) == 1) {
					finish();
				} else {
					Utils.reportMessage(NearbyActivity.this, getString(R.string.error_occured));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(clearLocationReceiver,
				new IntentFilter(Notify.CLEAR_LOCATION.getValue()));
	}

	@Override
	public void onUpdateLocation(Location location) {
		// Only the first fix starts a search. Later fixes just replace mLocation, which the next
		// reload or page request uses.
		boolean isFirstFix = mLocation == null;
		mLocation = location;
		if (isFirstFix && !isFinishing()) {
			searchUsers(1);
		}
	}

	private void setSexFilter(int sex) {
		this.sex = sex;
		// Saved so the filter is restored in onCreate next time.
		preferences.edit().putInt(Constant.PREF_SEX_FILTER, sex).commit();
		reload();
	}

	@Override
	public void onItemPostPopupWindowAllClick() {
		setSexFilter(Constant.SEX_ALL);
	}

	@Override
	public void onItemPostPopupWindowFemaleClick() {
		setSexFilter(Constant.SEX_FEMALE);
	}

	@Override
	public void onItemPostPopupWindowMaleClick() {
		setSexFilter(Constant.SEX_MALE);
	}

	@Override
	public void onItemPostPopupWindowUpdateLocationClick() {
		reload();
	}

	@Override
	public void onItemPostPopupWindowClearLocationClick() {
		showProgressDialog(R.string.loading);
		// The reply arrives as CLEAR_LOCATION and is handled by clearLocationReceiver.
		PacketSenderThread.getInstance().send(new Packet(ServiceType.DELETE_LOCATION));
	}
}
