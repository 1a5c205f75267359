/*
 * Shows the blocked contacts as a paged, pull-to-refresh list. Pages are requested by sending a
 * LIST_LOCKED_USER packet through the shared sender thread. Replies come back as local broadcasts,
 * which replace the list for page 1 and append to it for later pages. A second broadcast removes a
 * contact once it is unblocked. The scroll listener and the receivers share the page, isLoadMore,
 * isNoMore and lstBlock fields, all on the main thread.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.adapter.BlockUserAdapter;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage list of block user.
 */
public class FriendBlockListActivity extends CusActionbarActivity {

	private PullToRefreshListView lvUsers;
	private BlockUserAdapter adapter;
	private ProgressBar prLoading;
	private TextView tvNoBlockUser;
	private List<Contact> lstBlock = new ArrayList<Contact>();
	private ActionBar mActionBar;
	private BroadcastReceiver listBlockUserReceiver;
	private BroadcastReceiver unlockUserReceiver;
	/**
	 * Last page requested. The list receiver reads this current value to choose between replacing
	 * and appending, not the page the reply answered.
	 */
	private int page = 1;
	private View footerView;
	private boolean isNoMore;
	/**
	 * Set when the loading footer is added and cleared by any list reply, so continued scrolling
	 * sends at most one page request at a time.
	 */
	private boolean isLoadMore = false;
	private Handler handler = new Handler();

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_user_block);
		initActionbar();
		setComponentView();
		setListenerView();
		page = 1;
		// Registered before the first request so that an early reply for page 1 is not lost.
		registerReceiver();
		listBlockUsers(page);
	}

	/**
	 * Init component actionbar
	 */
	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.block_list);

		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Init list view
	 */
	private void setComponentView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.loading_footer, null);
		lvUsers = (PullToRefreshListView) findViewById(R.id.lv_block_users);
		prLoading = (ProgressBar) findViewById(R.id.pr_loading);
		tvNoBlockUser = (TextView) findViewById(R.id.tv_no_block_user);
	}

	private void setListenerView() {
		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Offset by one because the code treats position 0 as a row before the first
				// contact.
				Contact user = lstBlock.get(position - 1);
				Intent intent = new Intent(FriendBlockListActivity.this,
						FriendInfoActivity.class);
				intent.putExtra("userId", user.getUserId());
				startActivity(intent);
			}
		});

		lvUsers.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible. For example, with 10 rows, first visible 3
				// and 7 visible, 3 + 7 >= 10 triggers it. firstVisibleItem > 0 stops it from
				// firing while the list still sits at its top.
				if (firstVisibleItem > 0
						&& (firstVisibleItem + visibleItemCount) >= totalItemCount
						&& !isLoadMore && !isNoMore) {
					isLoadMore = true;
					lvUsers.getRefreshableView().addFooterView(footerView);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Increments the shared page before sending, one second after the
							// footer appears.
							listBlockUsers(++page);
						}
					}, 1000);

				}
			}
		});

		lvUsers.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting to 1 makes the receiver rebuild the list instead of appending.
				page = 1;
				listBlockUsers(page);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Drops both receivers here as well as in onDestroy.
		unregisterReceiver();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Send request to get list block user
	 * 
	 */
	private void listBlockUsers(int page) {
		Packet packet = new Packet(ServiceType.LIST_LOCKED_USER);
		// The server side is told which page to return through the "page" field.
		packet.setField("page", page);
		PacketSenderThread.getInstance().send(packet);
	}

	/**
	 * Register receiver
	 */
	private void registerReceiver() {
		// Receive list block action
		IntentFilter filter = new IntentFilter(
				Notify.LIST_BLOCK_USER.getValue());
		listBlockUserReceiver = new BroadcastReceiver() {

			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every reply ends the pull spinner and re-enables scroll loading. A true
				// "is_nomore" extra stops any further page requests.
				lvUsers.onRefreshComplete();
				isLoadMore = false;
				isNoMore = intent.getBooleanExtra("is_nomore", false);
				if (page == 1) {
					prLoading.setVisibility(View.GONE);

					lstBlock = intent.getParcelableArrayListExtra("users");
					// The empty-state label is toggled only on a first-page reply.
					if (lstBlock.size() == 0) {
						tvNoBlockUser.setVisibility(View.VISIBLE);
					} else {
						tvNoBlockUser.setVisibility(View.GONE);
					}
					// The result of Utils.softContact replaces lstBlock and is handed to a fresh
					// adapter.
					lstBlock = Utils.softContact(lstBlock);
					adapter = new BlockUserAdapter(
							FriendBlockListActivity.this, lstBlock);
					lvUsers.setAdapter(adapter);
				} else {
					// The footer is removed only for follow-up pages, since it is added only by
					// the scroll path.
					lvUsers.getRefreshableView()
							.removeFooterView(footerView);
					List<Contact> users = intent
							.getParcelableArrayListExtra("users");
					// New contacts are appended to the current list and Utils.softContact is
					// applied again before the adapter is notified.
					lstBlock.addAll(users);
					lstBlock = Utils.softContact(lstBlock);
					adapter.notifyDataSetChanged();
				}

			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(
				listBlockUserReceiver, filter);
		// Receive unblock action
		filter = new IntentFilter(Notify.UN_BLOCK_USER.getValue());
		unlockUserReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				dismissProgressDialog();
				// A missing extra yields 0. The loop removes only the first contact with a
				// matching id and shows the success message only on a match.
				int userId = intent.getIntExtra("userId", 0);

				for (int i = 0; i < lstBlock.size(); i++) {
					Contact contact = lstBlock.get(i);
					if (contact.getUserId() == userId) {
						Utils.reportMessage(FriendBlockListActivity.this,
								getString(R.string.unblock_user_success));
						lstBlock.remove(i);
						adapter.notifyDataSetChanged();
						break;
					}
				}

				// Shows the empty-state label once the last contact is removed. Nothing here hides
				// it again.
				if (lstBlock.size() == 0) {
					tvNoBlockUser.setVisibility(View.VISIBLE);
				}
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(
				unlockUserReceiver, filter);
	}

	/**
	 * Unregister receiver
	 */
	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				listBlockUserReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				unlockUserReceiver);
	}

}
