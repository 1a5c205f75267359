/*
 * Asks the server for the sticker sets as soon as the screen is created, and fills the list when
 * the answer comes back as a LIST_STICKER broadcast. lstStickerSets is the same list object the
 * adapter shows, so both receivers change it in place and then notify the adapter instead of
 * replacing it. The receivers are registered before the request goes out and removed in onDestroy.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.adapter.StickerSetAdapter;
import com.zalbetia.common.Notify;
import com.zalbetia.database.model.StickerSet;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Sticker store: the sets the server offers, each marked downloaded or not. A row opens
 * StickerDetailActivity, whose download and delete results update the marks here.
 */
public class ListStickerActivity extends CusActionbarActivity {

	private ProgressBar prLoading;
	private TextView tvNoResult;
	/**
	 * Shared with the adapter by reference; it must be changed in place and never reassigned.
	 */
	private List<StickerSet> lstStickerSets = new ArrayList<StickerSet>();
	private StickerSetAdapter adapter;

	private BroadcastReceiver listStickerReceiver;
	private BroadcastReceiver stickerChangedReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_sticker);
		initActionbar();

		prLoading = (ProgressBar) findViewById(R.id.pr_loading);
		tvNoResult = (TextView) findViewById(R.id.tv_no_result);
		ListView lvStickers = (ListView) findViewById(R.id.lv_sticker);
		adapter = new StickerSetAdapter(this, lstStickerSets);
		lvStickers.setAdapter(adapter);

		// Registered before the request is sent, so even a fast reply is caught.
		registerReceivers();
		PacketSenderThread.getInstance().send(new Packet(ServiceType.LIST_STICKER_PACKET));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(listStickerReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stickerChangedReceiver);
	}

	private void initActionbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.sticker_store);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void registerReceivers() {
		listStickerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The spinner hides on any answer, including an empty one.
				prLoading.setVisibility(View.GONE);
				List<StickerSet> sets = intent.getParcelableArrayListExtra("list_sticker");
				// The list is replaced as a whole; a null extra leaves it empty and shows the
				// no-result label.
				lstStickerSets.clear();
				if (sets != null) {
					lstStickerSets.addAll(sets);
				}
				adapter.notifyDataSetChanged();
				tvNoResult.setVisibility(lstStickerSets.isEmpty() ? View.VISIBLE : View.GONE);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(listStickerReceiver,
				new IntentFilter(Notify.LIST_STICKER.getValue()));

		// "id" is the set that StickerDetailActivity downloaded or deleted.
		stickerChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int id = intent.getIntExtra("id", -1);
				// One receiver serves both actions: DONE_LOAD_STICKER marks the set downloaded,
				// and the only other filtered action, DONE_DELETE_STICKER, marks it not
				// downloaded.
				boolean isDownloaded = Notify.DONE_LOAD_STICKER.getValue().equals(intent.getAction());
				for (StickerSet stickerSet : lstStickerSets) {
					// A missing id is read as -1, which matches no set unless one actually has id
					// -1.
					if (stickerSet.getId() == id) {
						stickerSet.setDownloaded(isDownloaded);
					}
				}
				adapter.notifyDataSetChanged();
			}
		};
		IntentFilter filter = new IntentFilter(Notify.DONE_LOAD_STICKER.getValue());
		filter.addAction(Notify.DONE_DELETE_STICKER.getValue());
		LocalBroadcastManager.getInstance(this).registerReceiver(stickerChangedReceiver, filter);
	}
}
