/*
 * Shows the message history for one user id in a list and reloads it each time the fragment
 * resumes. getMessage hands the GET_MESSAGE action to a DataHandler with this fragment as its
 * CallBack. doWork and end each match that action: the first reads and shapes the messages into
 * lstMessages, and the second binds them to a new adapter. The loading view is shown while reading
 * and hidden once the list is bound, and the two steps share data only through lstMessages.
 */
package com.zalbetia.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evriza.R;
import com.zalbetia.adapter.MessageAdapter;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.view.CusListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagePopupFragment extends MFragment implements CallBack {

	private Context context;
	private MessageAdapter adapter;
	private Conversation mConversation;
	/**
	 * Action key passed as the first handler parameter and compared in doWork and end; any other
	 * action is ignored by both.
	 */
	private final String GET_MESSAGE = "get_message";
	private List<IMMessage> lstMessages = new ArrayList<IMMessage>();
	private CusListView mListMessage;
	private View vLoading;
	private int mUserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.message_popup_fragment, container, false);
		mListMessage = (CusListView) v.findViewById(R.id.lv_message);
		vLoading = v.findViewById(R.id.v_loading);
		Bundle bundle = this.getArguments();
		if(bundle != null){
			// A missing key gives 0, so messages are then read for user id 0.
			mUserId = bundle.getInt("userId");
		}
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		getMessage();
	}

	private void getMessage() {
		Object[] params = new Object[] { GET_MESSAGE };
		DataHandler dataHandler = new DataHandler(context, MessagePopupFragment.this);
		dataHandler.execute(params);
	}

	private void doGetMessage() {
		vLoading.setVisibility(View.VISIBLE);
		// Resolved once and kept in Common, so later loads reuse the same sticker directory path.
		if (Common.stickerPath == null) {
			final File stickerDir = Utils.getAppSubDirectory(context, ".sticker");
			Common.stickerPath = stickerDir.getAbsolutePath();
		}
		lstMessages = Common.messageDb.getMessagesByUserId(mUserId);
		// The database order is reversed before section headers are inserted, so the headers are
		// placed against the final display order.
		Collections.reverse(lstMessages);
		lstMessages = Utils.addSectionHeader(lstMessages);
	}

	private void doneGetMessage() {
		adapter = new MessageAdapter(context, lstMessages);
		mListMessage.setAdapter(adapter);
		// Selecting the row count as the position scrolls the list to its last row.
		mListMessage.setSelection(mListMessage.getCount());
		mListMessage.setVisibility(View.VISIBLE);
		vLoading.setVisibility(View.GONE);
	}

	@Override
	public void start() {
	}

	@Override
	public void doWork(Object... params) {
		// The action is always the first parameter; anything other than a String there fails the
		// cast.
		String action = (String) params[0];
		if (action.equals(GET_MESSAGE)) {
			doGetMessage();
		}
	}

	@Override
	public void end(Object[] params) {
		String action = (String) params[0];
		if (action.equals(GET_MESSAGE)) {
			doneGetMessage();
		}
	}
}
