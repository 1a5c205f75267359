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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.adapter.RequestReceivedAdapter;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.gun.popupmenu.AddClearAllPopupWindow;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.service.Notification;
import com.zalbetia.service.NotifyService;
import com.zalbetia.view.dialog.MDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestReceivedActivity extends CusActionbarActivity implements RequestReceivedAdapter.OnAcceptRequest, AddClearAllPopupWindow.ItemPostPopupWindowListener {

	private List<Contact> lstUsers = new ArrayList<Contact>();
	private RequestReceivedAdapter adapter;
	private PullToRefreshListView lvRequests;
	private View footerView;
	private int page = 1;
	private boolean isLoadMore = false, isNoMore;
	private ProgressBar prLoading;
	private TextView tvNoRequest;

	private BroadcastReceiver friendRequestReceiver, makeFriendReceiver;

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_request_received);	
		
		
		Common.numFriendRequest = 0;			
		NotifyService.notifyNotification(0, Common.numFriendSuggest);
		Notification.clearBadgeNumber();
		
		initActionbar();
		setComponentView();
		setListenerView();
		
		registerReceiver();
		
		loadRequest(page, 0);
	}

	private void initActionbar() {
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.friend_req_receive);
		
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		final ImageView btnMore = (ImageView) findViewById(R.id.btn_menu_right);
		btnMore.setVisibility(View.VISIBLE);
		btnMore.setImageResource(R.drawable.ic_menu_more);
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AddClearAllPopupWindow popupWindow = new AddClearAllPopupWindow(FriendRequestReceivedActivity.this, FriendRequestReceivedActivity.this);
			    popupWindow.show(btnMore);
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
				if (position < 1 || position > lstUsers.size()) {
					return;
				}
				Contact user =lstUsers.get(position-1);
				Intent intent = new Intent(FriendRequestReceivedActivity.this, FriendInfoActivity.class);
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
								loadRequest(page, 0);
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
				loadRequest(page, 0);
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
				if (type == 0) {
					if (page == 1) {
						prLoading.setVisibility(View.GONE);

						lstUsers = data.getParcelableArrayListExtra("users");
						adapter = new RequestReceivedAdapter(FriendRequestReceivedActivity.this, lstUsers);
						lvRequests.setAdapter(adapter);
						if(lstUsers.size() == 0){
							tvNoRequest.setVisibility(View.VISIBLE);
						} else {
							tvNoRequest.setVisibility(View.GONE);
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

		IntentFilter mFilter1 = new IntentFilter(Notify.MAKE_FRIEND_RESPONSE.getValue());
		makeFriendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent data) {
				dismissProgressDialog();
				int r = data.getIntExtra("result_code", -1);
				if (r == 1) {
					int userId = data.getIntExtra("userId", 0);
					for (int i = 0; i < lstUsers.size(); i++) {
						if (lstUsers.get(i).getUserId() == userId) {
							Contact contact = lstUsers.get(i);
							lstUsers.remove(i);
							int type = data.getIntExtra("type", -1);
							
							if (type == 1) {
								contact.setRel(2);
								UserManager.getInstance().addContact(contact);
								LocalBroadcastManager.getInstance(FriendRequestReceivedActivity.this).sendBroadcast(
										new Intent(Notify.LOAD_FRIEND.getValue()));
							}
							break;
						}
					}
					adapter.notifyDataSetChanged();
					if (lstUsers.size() == 0) {
						tvNoRequest.setVisibility(View.VISIBLE);
					}
				} else {
					Utils.reportMessage(FriendRequestReceivedActivity.this, getString(R.string.make_friend_fail));
				}

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(makeFriendReceiver, mFilter1);
	}

	/**
	 * - Unregister receiver khi đóng màn hình
	 */
	private void unRegisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(friendRequestReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(makeFriendReceiver);
	}

	public static void loadRequest(int page, int type) {
		Packet p = new Packet(ServiceType.VIEW_PENDDING_FRIEND);
		p.setField("page", page); // Trang bat dau = 1
		p.setField("requestType", type); //(1-Gui; 0-Nhan)
		PacketSenderThread.getInstance().send(p);
	}

	// ------------------------------------------------------------------ //

	@Override
	public void onAcceptRequest(int position, int type) {
		showProgressDialog(R.string.loading);
		Contact mUser = lstUsers.get(position);
		Packet packet = new Packet(ServiceType.MAKE_FRIEND_RESPONSE);
		packet.setField("res", type);// 0:Khong dong y / 1:Dong y ket ban
		packet.setField("username", "");// Dua chuoi rong
		packet.setField("userId", mUser.getUserId());
		PacketSenderThread.getInstance().send(packet);
	}

	@Override
	public void onItemPostPopupWindowAddAllClick() {
		try {
			if (lstUsers.size() > 0) {
				showProgressDialog(R.string.loading);
				for (Contact contact : lstUsers) {
					Packet packet = new Packet(ServiceType.MAKE_FRIEND_RESPONSE);
					packet.setField("res", 1);// 0:Khong dong y / 1:Dong y ket ban
					packet.setField("username", "");// Dua chuoi rong
					packet.setField("userId", contact.getUserId());
					PacketSenderThread.getInstance().send(packet);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemPostPopupWindowClearAllClick() {
		String message = getString(R.string.delete_friend_suggestion);
		MDialog mDialog = new MDialog(this, getString(R.string.warning));
		mDialog.setContent(message);
		mDialog.setNegative(getString(R.string.cancel), null);
		mDialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

			@Override
			public void onClick() {
				try {
					if (lstUsers.size() > 0) {
						showProgressDialog(R.string.loading);
						for (Contact contact : lstUsers) {
							Packet packet = new Packet(ServiceType.MAKE_FRIEND_RESPONSE);
							packet.setField("res", 0); // 0:Khong dong y / 1:Dong y ket ban
							packet.setField("username", "");// Dua chuoi rong
							packet.setField("userId", contact.getUserId());
							PacketSenderThread.getInstance().send(packet);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
	}

}
