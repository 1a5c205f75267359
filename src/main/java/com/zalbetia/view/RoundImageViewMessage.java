/*
 * Draws its drawable as a centre-cropped square, scaled to the view's measured width, with rounded
 * corners applied by a shared utility. The drawable must be a BitmapDrawable, since onDraw casts
 * it. Drawing is skipped while no drawable is set or the view has zero width or height.
 */
package com.zalbetia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalbetia.common.Utils;

public class RoundImageViewMessage extends ImageView {

	public RoundImageViewMessage(Context context) {
		super(context);
	}

	public RoundImageViewMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageViewMessage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas) {
		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		if (drawable == null) {
			return;
		}
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}

		Bitmap fullSizeBitmap = drawable.getBitmap();
		Bitmap bm = null;

		int scaledWidth = getMeasuredWidth();
		int scaledHeight = getMeasuredHeight();
		// crop the centre square of the source bitmap
		if (fullSizeBitmap.getWidth() < fullSizeBitmap.getHeight()) {
			// The square's side is the shorter source edge; e.g. a 200x300 source is cropped from
			// y = 150 - 100 = 50, giving a 200x200 square.
			bm = Bitmap.createBitmap(fullSizeBitmap, 0, fullSizeBitmap.getHeight() / 2 - fullSizeBitmap.getWidth() / 2,
					fullSizeBitmap.getWidth(), fullSizeBitmap.getWidth());
		} else {
			bm = Bitmap.createBitmap(fullSizeBitmap, fullSizeBitmap.getWidth() / 2 - fullSizeBitmap.getHeight() / 2, 0,
					fullSizeBitmap.getHeight(), fullSizeBitmap.getHeight());
		}

		Bitmap mScaledBitmap;
		// Scaling is skipped only when the square already matches both measured dimensions;
		// otherwise it becomes a square of side scaledWidth, so the measured height does not shape
		// the output.
		if (scaledWidth == bm.getWidth() && scaledHeight == bm.getWidth()) {
			mScaledBitmap = bm;
		} else {
			mScaledBitmap = Bitmap.createScaledBitmap(bm, scaledWidth, scaledWidth, true);
		}

		mScaledBitmap = Utils.getRoundedCornerBitmap(getContext(), mScaledBitmap, 14, scaledWidth, scaledWidth, false,
				false, false, false);
		canvas.drawBitmap(mScaledBitmap, 0, 0, null);
		// The drawn bitmap is recycled after each draw, so every onDraw repeats the crop, scale
		// and rounding.
		mScaledBitmap.recycle();
	}

}
