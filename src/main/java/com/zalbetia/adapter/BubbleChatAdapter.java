package com.zalbetia.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Pages of the bubble style picker: page i previews bubble style i with its two drawables, one
 * above the other. The page index is what the screen saves as the chosen style.
 */
public class BubbleChatAdapter extends PagerAdapter {
	private Context mContext;
	private int[] bubbles1;
	private int[] bubbles2;

	public BubbleChatAdapter(Context context, int[] bubbles1, int[] bubbles2) {
		this.mContext = context;
		this.bubbles1 = bubbles1;
		this.bubbles2 = bubbles2;
	}

	@Override
	public int getCount() {
		return bubbles1.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		float density = mContext.getResources().getDisplayMetrics().density;
		LinearLayout page = new LinearLayout(mContext);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setGravity(Gravity.CENTER);
		int[][] styles = { bubbles1, bubbles2 };
		for (int[] style : styles) {
			View bubble = new View(mContext);
			bubble.setBackgroundResource(style[position]);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (180 * density), (int) (56 * density));
			params.setMargins(0, (int) (8 * density), 0, (int) (8 * density));
			page.addView(bubble, params);
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
