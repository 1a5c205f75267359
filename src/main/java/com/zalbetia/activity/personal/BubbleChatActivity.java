/*
 * Lets the user page through bubble styles and save one as the send or the to bubble, depending on
 * the mode extra. The mode decides several things: the title, which pair of Constant.BubbleId
 * arrays feeds the adapter, and which preference key holds the saved page index. Pressing select
 * stores the current page index and asks ThemeCommon to refresh. It then disables the button until
 * a different page is shown. The next and preview buttons step the pager one page at a time and
 * are hidden at either end.
 */
package com.zalbetia.activity.personal;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.adapter.BubbleChatAdapter;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Constant;
import com.zalbetia.common.PrefUtils;
import com.zalbetia.common.ThemeCommon;
import com.zalbetia.view.CusViewPager;

public class BubbleChatActivity extends CusActionbarActivity implements CallBack{
	
	private CusViewPager mViewPager;
	private BubbleChatAdapter mAdapter;
	private View vNext,vPreview,vSelect;
	/**
	 * Mode values compared with the mode extra; without extras mode keeps the send default, and a
	 * bundle lacking the key also gives 0.
	 */
	public static int MODE_SELECT_BUBBLE_CHAT_SEND = 0;
	public static int MODE_SELECT_BUBBLE_CHAT_TO = 1;
	private int mode = MODE_SELECT_BUBBLE_CHAT_SEND;
	/**
	 * Page index last saved to preferences; select is enabled only while another page is showing.
	 */
	private int currentIndexSelected = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bubble_chat);
		
		Bundle bundle= getIntent().getExtras();
		if(bundle != null){
			mode = bundle.getInt("mode");
		}
		
		// Order matters: views are looked up before listeners are attached, and initData needs
		// both the views and the mode.
		initActionBar();
		initComponentView();
		initListenerView();
		initData();
	}
	
	private void initActionBar() {
		ActionBar mActionBar = this.getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		if(mode == MODE_SELECT_BUBBLE_CHAT_SEND){
			tvTitle.setText(R.string.bubble_send_setting_title);
		}else if(mode == MODE_SELECT_BUBBLE_CHAT_TO){
			tvTitle.setText(R.string.bubble_to_setting_title);
		}
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}
	
	private void initComponentView(){
		mViewPager = (CusViewPager) findViewById(R.id.pager);
		vSelect = findViewById(R.id.btn_select);
		vNext = findViewById(R.id.btn_next);
		vPreview = findViewById(R.id.btn_preview);
	}
	
	private void initListenerView(){
		vSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Saves under the key of the current mode; any mode other than send writes the to
				// key.
				currentIndexSelected = mViewPager.getCurrentItem();
				if(mode == MODE_SELECT_BUBBLE_CHAT_SEND){
					PrefUtils.putInt("com.evriza.bubble_send_id", currentIndexSelected);
					refeshBubbleData();
				}else{
					PrefUtils.putInt("com.evriza.bubble_to_id", currentIndexSelected);
					refeshBubbleData();
				}
				
				// Disabled because the shown page is now the saved one; onPageSelected turns it
				// back on when another page is reached.
				vSelect.setEnabled(false);
			}
		});
		
		vNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Moves forward only below the last index, getCount() - 1, so repeated presses
				// stop at the end.
				if(mViewPager.getCurrentItem() < mAdapter.getCount() - 1){
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
				}
			}
		});
		
		vPreview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(mViewPager.getCurrentItem() > 0){
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
				}
			}
		});
	}
	
	private void initData(){
		if(mode == MODE_SELECT_BUBBLE_CHAT_SEND){
			mAdapter = new BubbleChatAdapter(getBaseContext(), Constant.BubbleId.send1, Constant.BubbleId.send2);
			mViewPager.setAdapter(mAdapter);
			// Restores the saved index, 0 when none was saved, as the starting page.
			currentIndexSelected = PrefUtils.getInt("com.evriza.bubble_send_id", 0);
			mViewPager.setCurrentItem(currentIndexSelected);
		}else if(mode == MODE_SELECT_BUBBLE_CHAT_TO){
			mAdapter = new BubbleChatAdapter(getBaseContext(), Constant.BubbleId.to1, Constant.BubbleId.to2);
			mViewPager.setAdapter(mAdapter);
			currentIndexSelected = PrefUtils.getInt("com.evriza.bubble_to_id", 0);
			mViewPager.setCurrentItem(currentIndexSelected);
		}
		
		// Sets the initial arrow state directly, since the page listener is attached only after
		// setCurrentItem. With 5 pages: page 0 hides preview, page 4 hides next, and page 2 shows
		// both.
		if(mViewPager.getCurrentItem() == 0){
			vNext.setVisibility(View.VISIBLE);
			vPreview.setVisibility(View.GONE);
		}else if(mViewPager.getCurrentItem() == mAdapter.getCount() - 1){
			vNext.setVisibility(View.GONE);
			vPreview.setVisibility(View.VISIBLE);
		}else{
			vNext.setVisibility(View.VISIBLE);
			vPreview.setVisibility(View.VISIBLE);
		}
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				// Select stays disabled on the page that is already saved.
				if(currentIndexSelected == index){
					vSelect.setEnabled(false);
				}else{
					vSelect.setEnabled(true);
				}
				if(index == 0){
					vNext.setVisibility(View.VISIBLE);
					vPreview.setVisibility(View.GONE);
				}else if(index == mAdapter.getCount()- 1){
					vNext.setVisibility(View.GONE);
					vPreview.setVisibility(View.VISIBLE);
				}else{
					vNext.setVisibility(View.VISIBLE);
					vPreview.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	/**
	 * Called after each save so ThemeCommon can reload its bubble data.
	 */
	private void refeshBubbleData(){
		ThemeCommon.refeshData();
	}
}
