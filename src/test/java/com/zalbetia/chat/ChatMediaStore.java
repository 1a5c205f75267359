package com.zalbetia.chat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The phone's media store as the app's era knew it: pictures listed by file path, and new ones
 * added with their path (the SDK 35 store Robolectric brings refuses paths).
 */
public class ChatMediaStore extends ContentProvider {

	static final List<String> paths = new ArrayList<String>();

	/** Puts this store in place on the phone, holding the given pictures. */
	static void install(String... pictures) {
		paths.clear();
		for (String p : pictures) {
			paths.add(p);
		}
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(ChatMediaStore.class).create(info);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED });
		for (int i = 0; i < paths.size(); i++) {
			cursor.addRow(new Object[] { new File(paths.get(i)).getName(), paths.get(i), i + 1, "1700000000" });
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		paths.add(values.getAsString(MediaStore.Images.Media.DATA));
		return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
