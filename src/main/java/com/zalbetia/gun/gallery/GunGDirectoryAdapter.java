/*
 * Shows one grid cell per image folder, reading each GunGDirectory's name, image count, picked
 * count and first image from the list given to the constructor. The list is kept by reference, not
 * copied, so edits made elsewhere to those folder objects appear after the next
 * notifyDataSetChanged().
 */
package com.zalbetia.gun.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.common.Common;

import java.util.ArrayList;

/**
 * Grid of image folders: the newest image as cover, the folder name, its image count and how many
 * of them are picked.
 */
public class GunGDirectoryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<GunGDirectory> directories;

	public GunGDirectoryAdapter(Context context, ArrayList<GunGDirectory> directories) {
		this.inflater = LayoutInflater.from(context);
		this.directories = directories;
	}

	/**
	 * A null list gives a count of 0, so the grid never calls getItem or getView, which do not
	 * check for null.
	 */
	@Override
	public int getCount() {
		// The gallery screen passes null when the media provider gave no cursor.
		return directories == null ? 0 : directories.size();
	}

	@Override
	public Object getItem(int position) {
		return directories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it no longer matches the same folder if the list is
		// reordered.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell still holds the previous folder's values, so every field below is set
		// again on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gung_directory_item, null);
		}
		ImageView imvCover = (ImageView) convertView.findViewById(R.id.imv_cover);
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_directory_name);
		TextView tvCount = (TextView) convertView.findViewById(R.id.tv_num_image);
		TextView tvSelected = (TextView) convertView.findViewById(R.id.tv_num_selected);

		GunGDirectory directory = directories.get(position);
		tvName.setText(directory.getName());
		tvCount.setText(String.valueOf(directory.getListImage().size()));
		if (directory.getNumImageSelected() > 0) {
			tvSelected.setVisibility(View.VISIBLE);
			tvSelected.setText(String.valueOf(directory.getNumImageSelected()));
		} else {
			tvSelected.setVisibility(View.GONE);
		}
		if (directory.getListImage().size() > 0) {
			Common.imageLoader.displayImage("file://" + directory.getPathImage(0), imvCover);
		}
		return convertView;
	}
}
