/*
 * Supplies ViewPager pages, each a grid of stickers built from one entry of a map keyed by page
 * index. Each page gets its own StickerAdapter that shares the one click listener. getItemPosition
 * always returns POSITION_NONE, so after setEmotions the pager destroys every page and builds it
 * again from the new map.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.evriza.R;
import com.zalbetia.adapter.StickerAdapter.EmotionClickListener;
import com.zalbetia.database.model.Sticker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmoticonsPagerAdapter extends PagerAdapter {
	/**
	 * getCount is the map size and pages are looked up by position, so keys are expected to run 0
	 * to size-1; keys {0,1,2} give three pages.
	 */
	private Map<Integer, List<Sticker>> emotions = new HashMap<Integer, List<Sticker>>();
	private EmotionClickListener mListener;
	private Context mContext;
	
	
	public EmoticonsPagerAdapter(Context context, Map<Integer, List<Sticker>> emoticons, EmotionClickListener listener) {
		this.mContext = context;
		this.mListener = listener;
		emotions = emoticons;
	}

	
	/**
	 * Pages already created are rebuilt with the new grids after this
	 * call.
	 */
	public void setEmotions(Map<Integer, List<Sticker>> emotions) {
		this.emotions = emotions;
		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every existing page as gone on notifyDataSetChanged,
		// forcing instantiateItem to run again.
		return POSITION_NONE;
	}

	
	@Override
	public int getCount() {
		return emotions.size();
		
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the page's root layout itself, so identity
		// comparison is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.emotions_grid, null);
		GridView gridView = (GridView) layout.findViewById(R.id.emotions_grid);
		
		StickerAdapter adapter = new StickerAdapter(mContext, emotions.get(position), mListener);
		gridView.setAdapter(adapter);
		
		((ViewPager) collection).addView(layout);

		return layout;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

}
