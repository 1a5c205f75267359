/*
 * Drives a strip of sticker-set icons in which one entry is highlighted. The parallel boolean
 * array selected marks the highlight and must stay as long as lstIcons, because getView and
 * isSelected index it by position. Tapping an unselected icon only reports its index to
 * OnStickerChangeListener. Moving the highlight is left to setSelected.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evriza.R;
import com.zalbetia.common.LocalImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Arrays;
import java.util.List;

public class StickerIconAdapter extends BaseAdapter {

	public static interface OnStickerChangeListener {
		public void onStickerChange(int index);
	}

	private List<String> lstIcons;
	private boolean[] selected;
	private LayoutInflater mInflater;

	private OnStickerChangeListener mListener;
	
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.sticker_emoticon)
			.showImageForEmptyUri(R.drawable.sticker_emoticon)
			.showImageOnFail(R.drawable.sticker_emoticon)
			.cacheInMemory(true)
			.build();

	public StickerIconAdapter(Context ctx, List<String> listIcons, OnStickerChangeListener listener) {

		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.lstIcons = listIcons;
		
		// Starts with only the first icon highlighted. The list must hold at least one icon for
		// selected[0] to exist.
		selected = new boolean[lstIcons.size()];
		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
		}
		
		selected[0] = true;
		
		mListener = listener;
	}
	
	/**
	 * selected is resized here to the new list's size, and getView indexes that array by position.
	 */
	public void setIcons(List<String> listIcons) {
		this.lstIcons = listIcons;
		// Arrays.copyOf keeps the flags for positions still in range and fills any added slots
		// with false. If the list shrinks below the highlighted index, no icon stays highlighted.
		selected = Arrays.copyOf(selected, lstIcons.size());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lstIcons.size();
	}

	@Override
	public Object getItem(int position) {
		return lstIcons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Clears every flag and then sets one, so exactly one icon is highlighted afterwards. It does
	 * not call notifyDataSetChanged, so rows change colour only on their next getView. A position
	 * outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public void setSelected(int position) {
		
		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
		}
		
		selected[position] = true;
		
	}
	
	public boolean isSelected(int position) {
		return selected[position];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.sticker_column, null);
			holder = new ViewHolder();
			holder.imSticker = (ImageView) convertView.findViewById(R.id.im_sticker_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String url = lstIcons.get(position);
		
		LocalImageLoader.getInstance_2().displayImage(url, holder.imSticker, options);
		
		// The background is set in both branches because the cell may be recycled from a
		// previously highlighted position.
		if (selected[position]) {
			convertView.setBackgroundResource(R.color.item_selected);
		} else {
			convertView.setBackgroundResource(android.R.color.transparent);
		}
		
		convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps on the icon that is already highlighted are ignored.
				if (!isSelected(position)) {
					mListener.onStickerChange(position);
				}
			}
		});
		
		return convertView;
	}

	private class ViewHolder {
		ImageView imSticker;
	}

}
