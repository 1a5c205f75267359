/*
 * Fills a grid of stickers, loading each sticker's path through LocalImageLoader into a recycled
 * cell. A tapped sticker is reported to the EmotionClickListener given at construction.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evriza.R;
import com.zalbetia.common.LocalImageLoader;
import com.zalbetia.database.model.Sticker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class StickerAdapter extends BaseAdapter {

	/**
	 * Receives the tapped cell's Sticker object, not its position.
	 */
	public static interface EmotionClickListener {
		public void onEmotionSelect(Sticker emotion);
	}

	private List<Sticker> lstStickers;
	private LayoutInflater mInflater;

	private EmotionClickListener mListener;
	
	/**
	 * resetViewBeforeLoading clears a recycled cell's old image before the new path loads, so a
	 * reused cell does not briefly show another sticker. Images are cached in memory only, with no
	 * disk cache.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.showImageForEmptyUri(R.drawable.sticker_emoticon)
			.showImageOnFail(R.drawable.sticker_emoticon) 
			.showImageOnLoading(R.drawable.sticker_emoticon)
			.cacheInMemory(true)
			.build();

	public StickerAdapter(Context ctx, List<Sticker> listStickers, EmotionClickListener listener) {

		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.lstStickers = listStickers;
		mListener = listener;
	}

	@Override
	public int getCount() {
		return lstStickers.size();
	}

	@Override
	public Object getItem(int position) {
		return lstStickers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Same lookup as getItem, but typed, so callers need no cast.
	 */
	public Sticker getSticker(int position) {
		return lstStickers.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.sticker_cell, null);
			holder = new ViewHolder();
			holder.imSticker = (ImageView) convertView.findViewById(R.id.im_sticker);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Sticker sticker = lstStickers.get(position);
		LocalImageLoader.getInstance_2().displayImage(sticker.getPath(), holder.imSticker, options);
		// Rebound on every call so the listener captures the sticker for the current position.
		// mListener is called without a null check, so a null listener fails on tap.
		convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.onEmotionSelect(sticker);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		ImageView imSticker;
	}

}
