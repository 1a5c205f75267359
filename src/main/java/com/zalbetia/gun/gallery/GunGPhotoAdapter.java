package com.zalbetia.gun.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.evriza.R;
import com.zalbetia.common.Common;

import java.util.ArrayList;

/**
 * Grid of the images of one folder, each with a check box. A tap on the image or on the box goes
 * to the listener, which decides and calls selectImage().
 */
public class GunGPhotoAdapter extends BaseAdapter {

	public interface GunGPhotoAdapterListener {
		void onContentClick(int position);

		void onCheckboxClick(int position);
	}

	private LayoutInflater inflater;
	private ArrayList<GunGPhoto> photos;
	private GunGPhotoAdapterListener listener;

	public GunGPhotoAdapter(Context context, ArrayList<GunGPhoto> photos, GunGPhotoAdapterListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.photos = photos;
		this.listener = listener;
	}

	public boolean isSelected(int position) {
		return photos.get(position).isSelected();
	}

	/**
	 * Flips the image's selection and keeps the shared count of picked images in step.
	 */
	public void selectImage(int position) {
		GunGPhoto photo = photos.get(position);
		photo.setSelected(!photo.isSelected());
		GunGCommon.numSelected += photo.isSelected() ? 1 : -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gung_photo_item, null);
		}
		ImageView imvPhoto = (ImageView) convertView.findViewById(R.id.imv_photo);
		CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);

		cbSelect.setChecked(photos.get(position).isSelected());
		Common.imageLoader.displayImage("file://" + photos.get(position).getPath(), imvPhoto);
		imvPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onContentClick(position);
			}
		});
		cbSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCheckboxClick(position);
				// The box shows the model, also when the listener refused the change.
				((CheckBox) v).setChecked(photos.get(position).isSelected());
			}
		});
		return convertView;
	}
}
