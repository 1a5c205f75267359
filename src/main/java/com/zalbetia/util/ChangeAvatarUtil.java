/*
 * Crops a local picture, shrinks it to at most 640 pixels on its longer side, writes it as a JPEG
 * file, uploads that file with the user id and a hash, and returns the "data" field of the
 * server's JSON reply.
 */
package com.zalbetia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChangeAvatarUtil {
	private static final String URL_UPLOAD_AVATAR = "http://upload.example/api/uploadavatar";
	private static final int AVATAR_MAX_SIZE = 640;

	/**
	 * Crops the picture to the given rectangle (file pixels; a zero size keeps the whole
	 * picture), uploads it as the user's avatar and returns the small-avatar URL from the server,
	 * or null. Blocking: call off the UI thread.
	 */
	public static String simpleChange(int userId, String filePath, int width, int height, int x, int y) {
		File cropFile = null;
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			if (bitmap == null)
				return null;
			// The origin is clamped into the picture; on an 800x600 picture, x=900 becomes 799 and
			// y=-5 becomes 0.
			x = Math.max(0, Math.min(x, bitmap.getWidth() - 1));
			y = Math.max(0, Math.min(y, bitmap.getHeight() - 1));
			// A zero size, or one that runs past the edge, stretches to the edge; x=100 with
			// width=0 on an 800-wide picture gives width 700.
			if (width <= 0 || x + width > bitmap.getWidth())
				width = bitmap.getWidth() - x;
			if (height <= 0 || y + height > bitmap.getHeight())
				height = bitmap.getHeight() - y;
			Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
			int max = Math.max(width, height);
			if (max > AVATAR_MAX_SIZE) {
				// Both sides are scaled by the same factor, so 1000x500 becomes 640x320.
				cropped = Bitmap.createScaledBitmap(cropped, width * AVATAR_MAX_SIZE / max,
						height * AVATAR_MAX_SIZE / max, true);
			}
			cropFile = new File(Utils.getAppSubDirectory(Common.context, "picture"), "avatar_"
					+ System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(cropFile);
			try {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} finally {
				out.close();
			}

			List<Map.Entry<String, String>> files = new ArrayList<Map.Entry<String, String>>();
			// Each entry pairs a multipart field name with a local file path, the form that
			// HttpUtil.httpMultipartPost reads.
			files.add(new AbstractMap.SimpleEntry<String, String>("fileToUpload", cropFile.getPath()));
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", String.valueOf(userId));
			// For userId 7 the hashed text is "7UPLOAD_HASH_SALT7".
			params.put("hash", Utils.md5(userId + "UPLOAD_HASH_SALT" + userId));
			String result = HttpUtil.httpMultipartPost(URL_UPLOAD_AVATAR, files, params);
			Log.i("ChangeAvatarUtil", "upload avatar result: " + result);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				// A status above 0 means success; any other status falls through to the null
				// return.
				if (json.getInt("status") > 0) {
					return json.getString("data");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The JPEG is only a temporary upload file, so it is removed on success, on failure
			// and on any exception.
			if (cropFile != null)
				cropFile.delete();
		}
		return null;
	}
}
