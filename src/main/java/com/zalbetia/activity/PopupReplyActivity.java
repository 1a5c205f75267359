/*
 * Shows a reply popup that can wake the screen and appear above the lock screen, with a view pager
 * of per-user pages and a circle indicator under it. onCreate sets the window flags, inflates the
 * layout, and reads a user id from the extras into listUserId. It then binds the views and builds
 * a PopupReplyAdapter from that list, attaching it to the pager and indicator. Listener setup and
 * the lifecycle overrides add no behaviour.
 */
package com.zalbetia.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evriza.R;
import com.zalbetia.adapter.PopupReplyAdapter;
import com.zalbetia.view.CusViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class PopupReplyActivity extends SherlockFragmentActivity {
	
	private ImageButton btnSend;
	private ImageButton btnClose;
	private ImageButton btnGotoDetail;
	private EditText etChat;
	private ImageView imvAvatar;
	private TextView tvName;
	private TextView tvState;
	private CusViewPager mViewPager;
	private PopupReplyAdapter mAdapter;
	private CirclePageIndicator mIndicator;
	
	/**
	 * Ids handed to the adapter. onCreate adds at most one id, so the list is empty when the
	 * intent carries no extras.
	 */
	private List<Integer> listUserId;
	
	private Window win;
	private boolean bg_transparent = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		win = getWindow();
		// Together these flags turn the display on, show the window above the keyguard and keep
		// the screen on while it is visible.
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		win.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		// The layout has to be inflated here, before the no-argument setContentView() below looks
		// up views in it.
		setContentView(R.layout.popup_reply_activity);
		
		listUserId = new ArrayList<Integer>();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is absent, so a missing id still adds an entry
			// of 0.
			int userId = extras.getInt("userId");
			listUserId.add(userId);
			// Bundle.getBoolean returns false for a missing key. bg_transparent therefore stays
			// true only when there are no extras at all.
			bg_transparent = extras.getBoolean("bg_transparent");
		}

		// This is the private no-argument overload that binds the view fields. It must run before
		// initConversationView, which uses mViewPager and mIndicator.
		setContentView();
		setViewListener();
		initConversationView();
	}
	
	
	/**
	 * Set up the components in layout
	 */
	private void setContentView() {
		btnSend = (ImageButton)findViewById(R.id.btn_send);
		btnClose = (ImageButton)findViewById(R.id.btn_close);
		btnGotoDetail = (ImageButton)findViewById(R.id.btn_goto_detail);
		etChat = (EditText)findViewById(R.id.txt_chat);
		imvAvatar = (ImageView)findViewById(R.id.im_avatar);
		tvName = (TextView)findViewById(R.id.et_name);
		tvState = (TextView)findViewById(R.id.tv_state);
		mViewPager = (CusViewPager)findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
	}

	
	private void setViewListener() {
		
	}
	

	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	


	@Override
	public void onPause() {
		super.onPause();
	}

	private void initConversationView() {
		mAdapter = new PopupReplyAdapter(getSupportFragmentManager(), listUserId);
		// The adapter is set on the pager first, because the indicator reads the pager's adapter
		// when it is attached.
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}
}
