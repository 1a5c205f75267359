/*
 * Lists sticker sets with a mini cover, a name and a download button whose look depends on
 * isDownloaded. Tapping the row always opens StickerDetailActivity with the StickerSet as the
 * "sticker_set" extra. Tapping the button does the same only for sets not yet downloaded, so the
 * button itself starts no download.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.activity.StickerDetailActivity;
import com.zalbetia.database.model.StickerSet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class StickerSetAdapter extends BaseAdapter {

	private List<StickerSet> data;
	private LayoutInflater mInflater;
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.sticker_emoticon)
			.showImageForEmptyUri(R.drawable.sticker_emoticon)
			.showImageOnFail(R.drawable.sticker_emoticon).cacheInMemory(true)
			.cacheOnDisk(true).build();

	private Context mContext;

	public StickerSetAdapter(Context cxt, List<StickerSet> lstSet) {
		mInflater = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = lstSet;
		// Kept so the click listeners can start StickerDetailActivity.
		mContext = cxt;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup arg2) {

		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = mInflater.inflate(R.layout.sticker_set_row, null);

			holder.imMiniCover = (ImageView) v.findViewById(R.id.im_mini_cover);
			holder.tvName = (TextView) v.findViewById(R.id.et_name);
			holder.btnDownload = (Button) v.findViewById(R.id.btn_download);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Set data
		final StickerSet stickerSet = data.get(position);

		String miniCover = stickerSet.getMiniCover();
		// A null cover skips the image load, and a null name below skips setText, leaving those
		// views as they were.
		if (miniCover != null) {
			ImageLoader.getInstance().displayImage(miniCover,
					holder.imMiniCover, options);
		}

		String name = stickerSet.getName();
		if (name != null) {
			holder.tvName.setText(name);
		}

		// Both branches set the background, text and text colour, so a recycled button never keeps
		// part of the other state.
		if (stickerSet.isDownloaded()) {
			holder.btnDownload.setBackgroundResource(R.drawable.grey_round_corner);
			holder.btnDownload.setText(R.string.downloaded);
			holder.btnDownload.setTextColor(Color.parseColor("#AAAAAA"));
		} else {
			holder.btnDownload.setBackgroundResource(R.drawable.grey_download);
			holder.btnDownload.setText(R.string.download);
			holder.btnDownload.setTextColor(Color.BLACK);
		}

		holder.btnDownload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is checked at tap time rather than bind time, so the set's current
				// downloaded state decides.
				if (!stickerSet.isDownloaded()) {
					gotoStickerDetail(mContext, stickerSet);
				}
			}
		});
		
		// The whole row opens the detail screen whether or not the set is downloaded.
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoStickerDetail(mContext, stickerSet);
			}
		});
		return v;
	}
	
	/**
	 * Go to sticker detail
	 */
	private void gotoStickerDetail(Context ctx, StickerSet stickerSet) {
		Intent intent = new Intent(ctx, StickerDetailActivity.class);
		// putExtra with an object requires StickerSet to be Serializable or Parcelable. The
		// receiving activity must read it under this same key.
		intent.putExtra("sticker_set", stickerSet);
		ctx.startActivity(intent);
	}

	private class ViewHolder {
		ImageView imMiniCover;
		TextView tvName;
		Button btnDownload;
	}

}
