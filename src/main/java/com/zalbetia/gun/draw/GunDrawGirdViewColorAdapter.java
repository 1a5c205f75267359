/*
 * Builds the color grid cells from the shared palette, each cell a square swatch sized from a
 * fifth of the screen width. A tapped color is reported to the GunDrawOnColorSelect given at
 * construction, which is the fragment itself.
 */
package com.zalbetia.gun.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evriza.R;

import java.util.List;

public class GunDrawGirdViewColorAdapter extends BaseAdapter {
	private Context mContext;
	private List<Integer> listColor = GunDrawColorConstant.listColor;

	private int width = 0;
	private RelativeLayout.LayoutParams params;

	private GunDrawOnColorSelect mListener;

	public GunDrawGirdViewColorAdapter(Context c, GunDrawOnColorSelect listener) {
		mContext = c;
		mListener = listener;

		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screenSize = getDisplaySize(display);
		int w = screenSize.x;
		int colum = 5;
		// Uses the same five-column split as the fragment's column width, so each swatch fits its
		// column.
		width = w / colum;

		// Only the width and height of these params are read, to size the swatches.
		params = new RelativeLayout.LayoutParams(width, width);
	}

	@Override
	public int getCount() {
		return listColor.size();
	}

	@Override
	public Object getItem(int position) {
		return listColor.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rt = inflater.inflate(R.layout.gun_draw_color_item, null);

		ImageView imvColor = (ImageView) rt.findViewById(R.id.imvColor);
		imvColor.setBackgroundColor(listColor.get(pos));
		RelativeLayout.LayoutParams pr = (android.widget.RelativeLayout.LayoutParams) imvColor
				.getLayoutParams();
		// The swatch takes 60% of the cell, e.g. a 216 px cell gives 216*6/10 = 129 px with
		// integer division.
		pr.width = params.width * 6 / 10;
		pr.height = params.height * 6 / 10;
		imvColor.setLayoutParams(pr);

		rt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// pos is final and captured here, so each cell reports its own palette entry.
				mListener.colorSelect(listColor.get(pos));
			}
		});
		return rt;
	}

	@SuppressLint("NewApi")
	public static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(point);
		} else {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

}
