/*
 * Lists the user's scheduled messages page by page. Each page is requested with a packet through
 * PacketSenderThread, and the list is filled when a local broadcast returns the result.
 * Pull-to-refresh reloads page 1, and scrolling to the end requests the next page after one
 * second. The add button reloads from page 1 when the add screen returns OK. A context-menu delete
 * sends a delete packet; its result broadcast removes the row from the list and the database, then
 * a DataHandler task updates or removes that recipient's conversation. The listeners and receivers
 * share page, isLoadMore and isLoadComplete.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.adapter.ScheduleMessageAdapter;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.handler.MessageHandler;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScheduleMessageActivity extends CusActionbarActivity implements
		CallBack {

	private ActionBar mActionBar;
	private ProgressBar prLoading;

	// variable for load more
	private boolean isLoadMore = false;
	/**
	 * Loading row appended while the next page is fetched. It is removed when a page-2+ reply
	 * arrives, or when a page-1 reply contains items.
	 */
	private View footerView;
	private Handler handler = new Handler();
	/**
	 * The page last requested. The receiver reads this field, not the reply's page, to decide
	 * whether to clear the list first.
	 */
	private int page = 1;

	private List<IMMessage> lstMessages = new ArrayList<IMMessage>();
	private PullToRefreshListView lvMessages;
	private ScheduleMessageAdapter adapter;
	private BroadcastReceiver getScheduleMessageReceiver;
	private BroadcastReceiver delMessageReceiver;
	
	private TextView tvNoMessage;

	/**
	 * Request code for the add screen, matched in onActivityResult.
	 */
	private final int ACTION_ADD_SCHEDULE_MSG = 1;
	
	/**
	 * Recipient of the last deleted message, read later by doWork; -1 when no matching message was
	 * found.
	 */
	private int toUserId = -1;
	 /**
	  * Signal passed to DataHandler and compared in doWork.
	  */
	 private final String UPDATE_CONVERSATION = "update_conversation";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_message);

		initActionbar();
		setComponentView();
		setListenerView();
		registerReciver();

		// Requested only after registerReciver, so the receiver for the reply is already in place.
		getScheduleMessage(page);
	}

	@SuppressWarnings("deprecation")
	private void initActionbar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.schedule_message);

		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ImageButton btnAddScheduleMessage = (ImageButton) findViewById(R.id.btn_menu_right);
		btnAddScheduleMessage.setImageResource(R.drawable.ic_add);
		btnAddScheduleMessage.setVisibility(View.VISIBLE);
		btnAddScheduleMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ScheduleMessageActivity.this,
						AddScheduleMessageActivity.class);
				startActivityForResult(intent, ACTION_ADD_SCHEDULE_MSG);
			}
		});
	}

	private void setComponentView() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = layoutInflater.inflate(R.layout.loading_footer, null);
		lvMessages = (PullToRefreshListView) findViewById(R.id.lv_messages);
		adapter = new ScheduleMessageAdapter(this, lstMessages);
		lvMessages.setAdapter(adapter);
		// The context menu is registered on the inner ListView, so a long press there opens the
		// delete menu.
		registerForContextMenu(lvMessages.getRefreshableView());
		prLoading = (ProgressBar) findViewById(R.id.pr_loading);
		tvNoMessage = (TextView) findViewById(R.id.tv_no_message);
	}

	/**
	 * Stays false until the first list reply arrives; pull-to-refresh does nothing before then.
	 */
	boolean isLoadComplete = false;
	
	private void setListenerView() {
		lvMessages.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The code treats list positions as one ahead of lstMessages: position 1 maps to
				// lstMessages[0].
				IMMessage message = lstMessages.get(position - 1);
				
				Intent intent = new Intent(ScheduleMessageActivity.this, ScheduleMessageDetailActivity.class);
				// These extra keys are the ones ScheduleMessageDetailActivity reads.
				intent.putExtra("fullname", message.getFullname());
				intent.putExtra("text", message.getText());
				intent.putExtra("is_sent", message.isSent());
				intent.putExtra("date", message.getStrDate());
				intent.putExtra("hour", message.getStrHour());
				
				startActivity(intent);
			}
			
		});
		
		lvMessages
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (isLoadComplete) {
							Log.i("TAG", "pull to refresh");
							// Resetting page to 1 makes the receiver clear the list before adding
							// the reply, so the list is replaced rather than appended to.
							page = 1;
							getScheduleMessage(page);
						}
					}
				});
		lvMessages.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView paramAbsListView,
					int paramInt) {
			}

			@Override
			public void onScroll(AbsListView paramAbsListView,
					int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the list is scrolled off the top, the last item is visible and no
				// load is running. For example, first 5, visible 6, total 11 gives 11 >= 11, so it
				// loads. Setting isLoadMore blocks repeat triggers until the receiver resets it.
				if (firstVisibleItem > 0
						&& (firstVisibleItem + visibleItemCount >= totalItemCount)
						&& !isLoadMore) {
					isLoadMore = true;
					lvMessages.getRefreshableView()
							.addFooterView(footerView);

					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// page is incremented before the request, so the reply is appended
							// instead of clearing the list.
							getScheduleMessage(++page);
						}
					}, 1000);

				}

			}

		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The receivers are also unregistered in onDestroy.
		unregisterReceiver();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getSupportMenuInflater().inflate(R.menu.context_menu_delete, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		IMMessage message;

		switch (item.getItemId()) {
		case R.id.menu_delete:
			// Same one-position offset as in the item click handler.
			message = lstMessages.get(info.position -1);
			// The delete receiver dismisses this dialog whatever the result.
			showProgressDialog(R.string.loading);
			deleteMessage(message.getMsgId());

			return super.onContextItemSelected(item);
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled add screen leaves the list as it is.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case ACTION_ADD_SCHEDULE_MSG:
			page = 1;
			// Clearing right away keeps stale rows off screen until the reloaded first page
			// arrives.
			lstMessages.clear();
			adapter.notifyDataSetChanged();
			getScheduleMessage(page);
			break;

		default:
			break;
		}
	}

	private void registerReciver() {
		IntentFilter getScheduleFilter = new IntentFilter(
				Notify.GET_SCHEDULE_MESSAGE.getValue());
		getScheduleMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context arg0, Intent intent) {

				if (page == 1) {
					lstMessages.clear();
				}

				prLoading.setVisibility(View.GONE);
				lvMessages.onRefreshComplete();
				// Lets the scroll listener start the next page load.
				isLoadMore = false;

				int resultCode = intent.getIntExtra("result_code", 0);
				int pageId = intent.getIntExtra("page", 0);

				List<IMMessage> listSave = intent
						.getParcelableArrayListExtra("list_message");
				// Received items are added before the result code is checked.
				lstMessages.addAll(listSave);

				// A result code of 1 means success. The empty-state label and footer are handled
				// here only for the page-1 reply; later pages drop the footer below.
				if (resultCode == 1) {
					if (pageId == 1) {
						if (lstMessages.size() == 0) {
							tvNoMessage.setVisibility(View.VISIBLE);
						} else {
							tvNoMessage.setVisibility(View.GONE);
							lvMessages.getRefreshableView()
									.removeFooterView(footerView);
						}
					}

				} else {
					Utils.reportMessage(ScheduleMessageActivity.this,
							getString(R.string.get_schedule_msg_fail));
				}

				if (pageId > 1) {
					lvMessages.getRefreshableView()
							.removeFooterView(footerView);
				}
				adapter.notifyDataSetChanged();

				isLoadComplete = true;
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				getScheduleMessageReceiver, getScheduleFilter);

		IntentFilter deleteFilter = new IntentFilter(
				Notify.DELETE_SCHEDULE_MESSAGE.getValue());
		delMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				dismissProgressDialog();
				// Reset first, so toUserId stays -1 unless a matching message is found.
				toUserId = -1;
				int resultCode = intent.getIntExtra("result_code", 0);
				int msgId = intent.getIntExtra("message_id", 0);

				if (resultCode == 1) {
					// Linear search by msgId; only the first match is deleted from the database
					// and the list. updateConversation is started before the row is removed from
					// lstMessages.
					for (int i = 0; i < lstMessages.size(); i++) {
						if (lstMessages.get(i).getMsgId() == msgId) {
							MessageHandler dbHandler = new MessageHandler(
									context);
							dbHandler.deleteMessageByMsgId(lstMessages.get(i).getToUserId(),
									lstMessages.get(i).getMsgId());
							toUserId = lstMessages.get(i).getToUserId();
							updateConversation();
							lstMessages.remove(i);
							break;
						}
					}

					adapter.notifyDataSetChanged();
					// Shows the empty-state label once the last scheduled message is deleted.
					if (lstMessages.size() == 0) {
						tvNoMessage.setVisibility(View.VISIBLE);
					}
				} else {
					Utils.reportMessage(ScheduleMessageActivity.this,
							getString(R.string.delete_schedule_msg_fail));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				delMessageReceiver, deleteFilter);

	}

	/**
	 * Called from both onBackPressed and onDestroy.
	 */
	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				delMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				getScheduleMessageReceiver);
	}

	/**
	 * The parameter shadows the page field. The reply arrives as the GET_SCHEDULE_MESSAGE
	 * broadcast handled in registerReciver.
	 */
	private void getScheduleMessage(int page) {
		Packet packet = new Packet(ServiceType.SCHEDULE_MESSAGE_VIEW_LIST);
		packet.setField("page", page);
		PacketSenderThread.getInstance().send(packet);
	}

	/**
	 * The result comes back as the DELETE_SCHEDULE_MESSAGE broadcast, carrying result_code and
	 * message_id.
	 */
	private void deleteMessage(int messageId) {
		Packet packet = new Packet(ServiceType.SCHEDULE_MESSAGE_DELETE);
		packet.setField("msgId", messageId);
		PacketSenderThread.getInstance().send(packet);
	}

	private void updateConversation() {
		// The activity is both the context and the callback, so DataHandler calls back into doWork
		// with UPDATE_CONVERSATION as params[0].
		DataHandler dataHandler = new DataHandler(this, this);
		Object[] params = { UPDATE_CONVERSATION };
		dataHandler.execute(params);
	}

	/**
	 * The CallBack start and end hooks do nothing here.
	 */
	@Override
	public void start() {

	}

	@Override
	public void doWork(Object... params) {
		String signal = (String)params[0];
		boolean isEmptyList = false;
		if (signal.equals(UPDATE_CONVERSATION)) {
			// conversation messages are kept apart from the schedule list shown by the adapter
			List<IMMessage> messages = Common.messageDb.getMessagesByUserId(toUserId);
			Conversation conver = Common.messageDb.getConversationByUserId(toUserId);
			
			// An empty message list marks the conversation for deletion. Otherwise the list is
			// reversed and section headers are added, and its last element is used as the latest
			// message.
			if (messages.size() == 0) {
				isEmptyList = true;
			} else {
				Collections.reverse(messages);
				messages = Utils.addSectionHeader(messages);
			}
			
			boolean isExist = conver != null;
			
			// Without an existing conversation row for toUserId, nothing is changed or broadcast.
			if (isExist) {
				if (isEmptyList) {
					// The recipient has no messages left, so the conversation is deleted and
					// DELETE_CONVERSATION is broadcast with the user id.
					Common.messageDb.deleteConversationByUserId(toUserId);
					
					Intent intent = new Intent(Notify.DELETE_CONVERSATION.getValue());
					intent.putExtra("userId", toUserId);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				} else {
					IMMessage message = messages.get(messages.size() - 1);
					conver.setUserId(toUserId);
					String strMsgText = "";
					// Types come in pairs: 1–2 show the message text, 3–4 the photo label, 5–6
					// location, 7–8 voice, 9–10 emotion. Any other type leaves the text empty.
					switch(message.getType()){
						case 1:
						case 2:
							strMsgText = message.getText();
							break;
							
						case 3:
						case 4:
							strMsgText = getString(R.string.photo_message);
							break;
							
						case 5:
						case 6:
							strMsgText = getString(R.string.location_msg);
							break;
							
						case 7:
						case 8:
							strMsgText = getString(R.string.voice_msg);
							break;
							
						case 9:
						case 10:
							strMsgText = getString(R.string.emotion);
							break;
					}
					conver.setText(strMsgText);
					conver.setDatetime(message.getDatetime());
					conver.setType(message.getType());
					conver.setChatType(1);
					conver.setMsgId(message.getMsgId());
					conver.setMsgType(1);
					conver.setShortDate(Utils.getConversationTime(
									message.getDatetime(),  this));
					conver.setState(message.getState());
					if (isExist) {
						Common.messageDb.updateConversation(conver);

						// Sent after the database update, so listeners reading the conversation
						// see the new values.
						Intent intent = new Intent(
								Notify.UPDATE_CONVERSATION.getValue());
						LocalBroadcastManager.getInstance(this).sendBroadcast(
								intent);
					} 
				}
			}
		}
	}

	@Override
	public void end(Object[] result) {

	}
}
