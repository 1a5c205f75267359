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
import com.zalbetia.adapter.RequestSentAdapter;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestSentActivity extends CusActionbarActivity implements RequestSentAdapter.OnCancelRequest {

	private List<Contact> lstUsers = new ArrayList<Contact>();
	private RequestSentAdapter adapter;
	private ActionBar mActionBar;
	private PullToRefreshListView lvRequests;
	private ProgressBar prLoading;
	private View footerView;
	private TextView tvNoRequest;
	private int page = 1;
	private boolean isLoadMore = false, isNoMore;

	private Handler handler = new Handler();

	private BroadcastReceiver friendRequestReceiver, unFriendReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_request_sent);
		

		initActionbar();
		setComponentView();
		setListenerView();

		registerReceiver();
		FriendRequestReceivedActivity.loadRequest(page, 1);
	}

	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.friend_req_sent);

		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void setComponentView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.loading_footer, null);

		lvRequests = (PullToRefreshListView) findViewById(R.id.lv_requests);
		prLoading = (ProgressBar) findViewById(R.id.pr_loading);
		tvNoRequest = (TextView) findViewById(R.id.tv_no_reuqest);
	}

	private void setListenerView() {
		lvRequests.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (position - 1 >= lstUsers.size()) {
					return;
				}
				Contact user =lstUsers.get(position-1);
				Intent intent = new Intent(FriendRequestSentActivity.this, FriendInfoActivity.class);
				intent.putExtra("userId", user.getUserId());
				startActivity(intent);
			}
		});

		lvRequests.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem <= 0) {
					return;
				}

				if (firstVisibleItem+visibleItemCount >= totalItemCount) {

					if (!isLoadMore && !isNoMore) {
						isLoadMore = true;
						lvRequests.getRefreshableView().addFooterView(footerView);

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								page += 1;
								FriendRequestReceivedActivity.loadRequest(page, 1);
							}
						}, 1000);
					}
				}
			}

		});

		lvRequests.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				FriendRequestReceivedActivity.loadRequest(page, 1);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		unRegisterReceiver();
	}

	@Override
	protected void onDestroy() {
		unRegisterReceiver();
		super.onDestroy();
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
	
	// ------------------------------------------------------------------ //
	/**
	 * - Register receiver khi mo man hinh
	 */
	private void registerReceiver() {
		IntentFilter mFilter = new IntentFilter(Notify.LOAD_FRIEND_REQUEST.getValue());
		friendRequestReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent data) {
				lvRequests.onRefreshComplete();
				isLoadMore = false;
				int type = data.getIntExtra("request_type", -1);
				isNoMore = data.getBooleanExtra("is_nomore", false);
				if (type == 1) {
					if (page == 1) {
						prLoading.setVisibility(View.GONE);
						lstUsers = data.getParcelableArrayListExtra("users");
						if(lstUsers.size() == 0){
							tvNoRequest.setVisibility(View.VISIBLE);
							adapter = new RequestSentAdapter(FriendRequestSentActivity.this, lstUsers);
							lvRequests.setAdapter(adapter);
						} else {							
							tvNoRequest.setVisibility(View.GONE);
							adapter = new RequestSentAdapter(FriendRequestSentActivity.this, lstUsers);
							lvRequests.setAdapter(adapter);
						}
					} else {
						lvRequests.getRefreshableView().removeFooterView(footerView);
						List<Contact> users = data.getParcelableArrayListExtra("users");
						lstUsers.addAll(users);
						adapter.notifyDataSetChanged();
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(friendRequestReceiver, mFilter);

		IntentFilter mFilter1 = new IntentFilter(Notify.UNFRIEND.getValue());
		unFriendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent data) {
				dismissProgressDialog();
				int r = data.getIntExtra("result_code", -1);
				if (r == 1) {
					int type = data.getIntExtra("type", -1);
					int userId = data.getIntExtra("userId", -1);
					if (type == 1) {
						int size = lstUsers.size();
						for (int j = 0; j < size; j++) {
							if(userId == lstUsers.get(j).getUserId()){
								lstUsers.remove(j);
								adapter.notifyDataSetChanged();
								break;
							}
						}
					} 
					
					if(lstUsers.size() == 0){
						tvNoRequest.setVisibility(View.VISIBLE);
					}
				
				} else {
					Utils.reportMessage(FriendRequestSentActivity.this, getString(R.string.cancel_request_fail));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(unFriendReceiver, mFilter1);
	}

	/**
	 * - Unregister receiver khi đóng màn hình
	 */
	private void unRegisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(friendRequestReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(unFriendReceiver);
	}

	// ------------------------------------------------------------------ //

	@Override
	public void onCancelRequest(int position) {
		showProgressDialog(R.string.loading);
		Contact user = lstUsers.get(position);
		Utils.unFriend(user.getUserId(), 1);
	}

}
