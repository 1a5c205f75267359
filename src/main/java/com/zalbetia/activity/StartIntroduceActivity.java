/*
 * Shows six introduction pages in a swipeable pager with a dot indicator, then hands off to
 * phone-number entry. A hidden action bar holds six tabs that mirror the pager position. When a
 * page is selected its index is stored and the icon fades out; when the fade ends, the icon,
 * background and button text are swapped for that page. The pager is kept in a static field so the
 * static TabListener can move it; onDestroy clears it. The button opens
 * StartEnterPhoneNumberActivity and finishes this screen.
 */
package com.zalbetia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evriza.R;
import com.zalbetia.fragment.IntroduceSumaryFragment;
import com.zalbetia.view.CusViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Introduction pages shown before entering the phone number
 */
public class StartIntroduceActivity extends SherlockFragmentActivity {

	private TextView btnNext;
	/**
	 * Page chosen last, read when the fade ends.
	 */
	private int currentPage = 0;
	private ImageView imIcon;
	private ImageView imBackground;
	private Animation fadeOutAnimation;

	/**
	 * View pager (view all tab actionbar)
	 */
	private static CusViewPager mViewPager;

	/**
	 * Actionbar
	 */
	private ActionBar mActionBar;

	/**
	 * Tabs adapter (attache with view pager)
	 */
	private TabsAdapter mTabsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard stays hidden on these pages.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		// Set layout
		setContentView(R.layout.activity_introduce);

		imBackground = (ImageView) findViewById(R.id.im_background);
		btnNext = (TextView) findViewById(R.id.btn_next);
		imIcon = (ImageView) findViewById(R.id.imv_icon);

		initActionBar();
		initViewPager();
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartIntroduceActivity.this,
						StartEnterPhoneNumberActivity.class);
				startActivity(intent);
				// Finished so that back from phone entry does not return to the introduction.
				StartIntroduceActivity.this.finish();
			}
		});
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The content swap waits for the fade, so the old icon fades before the new one
				// appears.
				setViewChange(currentPage);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The back transition is set after super so it applies to this closing activity.
		overridePendingTransition(R.anim.back_in, R.anim.back_out);
	}

	@Override
	protected void onDestroy() {
		// Clears the shared static only when it still points at this activity's pager, so one held
		// by another instance is kept.
		if (mViewPager == findViewById(R.id.pager))
			mViewPager = null;
		super.onDestroy();
	}

	/**
	 * Init actionbar
	 */
	private void initActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// The bar is hidden, so its tabs only track the pager position.
		mActionBar.hide();
	}

	/**
	 * Init view pager and it's action
	 */
	private void initViewPager() {
		// Add tabs
		addActionbarTab(R.drawable.tab_chat);
		// Each of the six tabs uses the same icon.
		addActionbarTab(R.drawable.tab_chat);
		addActionbarTab(R.drawable.tab_chat);
		addActionbarTab(R.drawable.tab_chat);
		addActionbarTab(R.drawable.tab_chat);
		addActionbarTab(R.drawable.tab_chat);
		mViewPager = (CusViewPager) findViewById(R.id.pager);
		// A limit of 6 covers all five neighbours of any page, so the six pages stay alive.
		mViewPager.setOffscreenPageLimit(6);
		// Must follow the assignment above, since enableSwitchPager calls mViewPager directly.
		enableSwitchPager(true);
		// The constructor makes the adapter both the pager's adapter and its page listener.
		mTabsAdapter = new TabsAdapter(this, mActionBar, mViewPager);

		Bundle bundle = null;

		
		bundle = new Bundle();
		// "pos" is the only argument that tells the fragments of the shared class apart.
		bundle.putInt("pos", 0);
		mTabsAdapter.addTab(IntroduceSumaryFragment.class, bundle);
		
		bundle = new Bundle();
		bundle.putInt("pos", 1);
		mTabsAdapter.addTab(IntroduceSumaryFragment.class, bundle);
		
		bundle = new Bundle();
		bundle.putInt("pos", 2);
		mTabsAdapter.addTab(IntroduceSumaryFragment.class, bundle);
		
		bundle = new Bundle();
		bundle.putInt("pos", 3);
		mTabsAdapter.addTab(IntroduceSumaryFragment.class, bundle);
		
		bundle = new Bundle();
		bundle.putInt("pos", 4);
		mTabsAdapter.addTab(IntroduceSumaryFragment.class, bundle);
		
		bundle = new Bundle();
		bundle.putInt("pos", 5);
		mTabsAdapter.addTab(IntroduceSumaryFragment.class, bundle);

		// On page change listener
		ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int pos) {
				// Stored before the fade so onAnimationEnd shows this page; during quick swipes
				// the latest page wins.
				currentPage = pos;
				imIcon.startAnimation(fadeOutAnimation);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		};

		// Page index
		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circle);
		circlePageIndicator.setViewPager(mViewPager);
		// The page listener goes to the indicator, not the pager, which keeps only one listener
		// set this way.
		circlePageIndicator.setOnPageChangeListener(mPageChangeListener);

	}

	/**
	 * Add Tabs for actionbar mActionBar
	 * 
	 * @param icon
	 *            (id of drawable)
	 */
	private void addActionbarTab(int icon) {
		ActionBar.Tab tab = mActionBar.newTab();
		// Inflated without a parent; the view becomes the tab's custom view.
		View tabView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tab, null);
		ImageView imIcon = (ImageView) tabView.findViewById(R.id.tab_icon);
		imIcon.setImageResource(icon);
		tab.setCustomView(tabView);
		tab.setTabListener(new TabListener());
		mActionBar.addTab(tab);
	}

	private void setViewChange(int pos) {
		// Positions outside 0 to 5 change nothing; only page 5 changes the button to continue
		// text.
		switch(pos) {
		case 0:
			imIcon.setImageDrawable(getResources().getDrawable(R.drawable.introduce_app));
			btnNext.setText(R.string.skip);
			imBackground.setImageResource(R.drawable.background_introduce_0);
			break;
		case 1:
			imIcon.setImageDrawable(getResources().getDrawable(R.drawable.introduce_free));
			btnNext.setText(R.string.skip);
			imBackground.setImageResource(R.drawable.background_introduce_1);
			break;
		case 2:
			imIcon.setImageDrawable(getResources().getDrawable(R.drawable.introduce_fast));
			btnNext.setText(R.string.skip);
			imBackground.setImageResource(R.drawable.background_introduce_2);
			break;
		case 3:
			imIcon.setImageDrawable(getResources().getDrawable(R.drawable.introduce_power_full));
			btnNext.setText(R.string.skip);
			imBackground.setImageResource(R.drawable.background_introduce_3);
			break;
		case 4:
			imIcon.setImageDrawable(getResources().getDrawable(R.drawable.introduce_secure));
			btnNext.setText(R.string.skip);
			imBackground.setImageResource(R.drawable.background_introduce_4);
			break;
		case 5:
			imIcon.setImageDrawable(getResources().getDrawable(R.drawable.introduce_connect));
			btnNext.setText(R.string.continue_txt);
			imBackground.setImageResource(R.drawable.background_introduce_5);
			break;
		}		
	}
	
	/**
	 * Tab listener for mActionBar
	 * 
	 */
	public static class TabListener implements ActionBar.TabListener {

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Null once onDestroy has cleared the field, so a late tab event does nothing.
			if (mViewPager != null)
				mViewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Reselecting moves to the same position again.
			if (mViewPager != null)
				mViewPager.setCurrentItem(tab.getPosition());

		}
	}
	
	/**
	 * Enable or disable page swiping
	 * 
	 * @param isEnable
	 *            true to allow swiping between pages
	 */
	public void enableSwitchPager(boolean isEnable) {
		// mViewPager must already be set.
		mViewPager.setPagingEnabled(isEnable);
	}

	/**
	 * Adapter host fragment
	 * 
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {
		private final Context mContext;
		private ActionBar mActionBar;
		private final ViewPager mViewPager;
		/**
		 * Ordered as added; position i in the pager maps to mTabs.get(i).
		 */
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		static final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}

		public TabsAdapter(FragmentActivity activity, ActionBar actionBar,
				ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mActionBar = actionBar;
			mViewPager = pager;
			// Installing itself here lets addTab only append and notify.
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(clss, args);
			mTabs.add(info);
			// Notified after each add so the pager count follows mTabs.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Builds a new fragment from the stored class name with that tab's arguments.
			Fragment fragment = Fragment.instantiate(mContext,
					info.clss.getName(), info.args);
			return fragment;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the hidden tab selection in step with the pager.
			mActionBar.setSelectedNavigationItem(position);
			switch (position) {
			
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
}
