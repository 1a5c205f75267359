/*
 * Supplies one PopupReplyFragment page for each user id in mListUserId, a list kept by reference,
 * not copied.
 */
package com.zalbetia.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalbetia.fragment.PopupReplyFragment;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class PopupReplyAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    public List<Integer> mListUserId;
	public PopupReplyAdapter(FragmentManager fm,List<Integer> listUserId) {
		super(fm);		
		mListUserId = listUserId;
	}

	@Override
	public int getIconResId(int index) {		
		// Returns 0 for every page, so no page has an icon.
		return 0;
	}

	@Override
	public Fragment getItem(int position) {
        // The modulo keeps the index inside the list. Positions below getCount pass through
        // unchanged.
        return PopupReplyFragment.newInstance(mListUserId.get(position % mListUserId.size()));
	}

	@Override
	public int getCount() {
		return mListUserId.size();
	}	
}
