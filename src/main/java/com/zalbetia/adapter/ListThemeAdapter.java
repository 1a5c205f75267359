/*
 * Lists theme image paths, loading each into its row through LocalImageLoader with in-memory
 * caching, and highlights one selected row. Clicking a row hands its theme string to the
 * ThemeClickListener and then marks that row selected. Marking it redraws the list, so the
 * highlight moves to the clicked row.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evriza.R;
import com.zalbetia.common.LocalImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class ListThemeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ThemeClickListener mListener;
	private ArrayList<String> themeList;
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.ARGB_8888)
			.cacheInMemory(true).build();

	public ListThemeAdapter(Context context, List<String> themeList,
			ThemeClickListener listener) {

		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The caller must pass an ArrayList; any other List implementation throws
		// ClassCastException here.
		this.themeList = (ArrayList<String>) themeList;
		this.mListener = listener;

	}

	public interface ThemeClickListener {
		void onThemeSelect(String theme);
	}

	@Override
	public int getCount() {
		return themeList.size();
	}

	@Override
	public Object getItem(int pos) {
		return themeList.get(pos);
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}
	
	/**
	 * Position of the highlighted row. It starts at 0, so the first theme is highlighted until
	 * another is picked.
	 */
	private int index;
	
	public void setItemSelected(int index) {
		this.index = index;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		convertView = mInflater.inflate(R.layout.theme_item, parent, false);
		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.imvTheme = (ImageView) convertView
				.findViewById(R.id.imv_theme);
		
		final String theme = themeList.get(pos);
		LocalImageLoader.getInstance_2().displayImage(theme,
				viewHolder.imvTheme, options);

		// Both backgrounds are set explicitly because each row is inflated fresh. For example,
		// with index 2, only the row at position 2 gets the threadlist shape.
		if (index == pos) {
			convertView
			.findViewById(R.id.v_theme_item)
			.setBackgroundResource(R.drawable.shape_background_items_threadlist);
		} else {
			convertView
			.findViewById(R.id.v_theme_item)
			.setBackgroundResource(R.drawable.shape_background);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener runs first. setItemSelected then calls notifyDataSetChanged, which
				// rebuilds every row with the new highlight.
				mListener.onThemeSelect(theme);
				setItemSelected(pos);
			}
		});

		return convertView;
	}

	private static class ViewHolder {
		ImageView imvTheme;
	}

}
