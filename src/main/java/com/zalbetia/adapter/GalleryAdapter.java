/*
 * Pages through an array of photo paths, creating a new PhotoFragment for each position with the
 * path as its photo_path argument.
 */
package com.zalbetia.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalbetia.fragment.PhotoFragment;

/**
 * One zoomable PhotoFragment per photo URI of the gallery viewer.
 */
public class GalleryAdapter extends FragmentStatePagerAdapter {
	private String[] photos;

	public GalleryAdapter(FragmentManager fm, String[] photos) {
		super(fm);
		this.photos = photos;
	}

	@Override
	public Fragment getItem(int position) {
		PhotoFragment fragment = new PhotoFragment();
		Bundle args = new Bundle();
		// The state pager adapter can drop off-screen fragments and recreate them, so the path
		// travels in the arguments.
		args.putString("photo_path", photos[position]);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return photos.length;
	}
}
