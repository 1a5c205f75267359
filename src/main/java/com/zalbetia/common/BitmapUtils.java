package com.zalbetia.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;

public class BitmapUtils {
	/**
	 * Longest side a decoded picture is brought down to (by powers of two).
	 */
	private static final int MAX_SIZE = 1280;

	/**
	 * Decodes the picture, downsampled, and turns it upright as its EXIF orientation says. Returns
	 * null if the file is not a picture.
	 */
	public static Bitmap rotate(String path) {
		Bitmap bitmap = decodeFile(new File(path));
		if (bitmap == null)
			return null;
		int degrees = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				degrees = 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				degrees = 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				degrees = 270;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (degrees == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}

	/**
	 * Decodes the file, downsampled so that its longest side is at most MAX_SIZE * 2 - 1.
	 */
	public static Bitmap decodeFile(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize >= MAX_SIZE * 2) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
