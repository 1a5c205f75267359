/*
 * Reads a photo path in onCreate and loads it through the shared ImageLoader into a touch-zoom
 * view fitted to the screen. A single tap calls hideBottom when the host is a ViewGalleryActivity.
 */
package com.zalbetia.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evriza.R;
import com.zalbetia.activity.ViewGalleryActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * Shows a single zoomable photo of the gallery.
 */
public class PhotoFragment extends Fragment {

	/**
	 * Holds "" until onCreate runs; a bundle without "photo_path" sets it to null.
	 */
	private String filePath = "";
	private ImageViewTouch imPhoto;

	/**
	 * RGB_565 uses two bytes per pixel instead of four, halving bitmap memory at the cost of alpha
	 * and colour depth.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).build();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Arguments win; saved state is read only when there are no arguments at all.
		if (args != null) {
			filePath = args.getString("photo_path");
		} else if (savedInstanceState != null) {
			filePath = savedInstanceState.getString("photo_path");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.view_photo, container, false);
		imPhoto = (ImageViewTouch) layout.findViewById(R.id.im_photo);
		imPhoto.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		imPhoto.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {

			@Override
			public void onSingleTapConfirmed() {
				// Any other host gets no reaction to the tap.
				if (getActivity() != null && getActivity() instanceof ViewGalleryActivity) {
					((ViewGalleryActivity) getActivity()).hideBottom();
				}
			}
		});
		ImageLoader.getInstance().displayImage(filePath, imPhoto, options);
		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written under the same key that onCreate reads, so the path survives re-creation.
		outState.putString("photo_path", filePath);
	}

}
