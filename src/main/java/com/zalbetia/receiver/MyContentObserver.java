package com.zalbetia.receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Watches the phone's address book. The device contacts are read fresh each time the contact
 * picker opens, so a change is only logged here.
 */
public class MyContentObserver extends ContentObserver {
	private static final String TAG = "MyContentObserver";

	private Context mContext;

	public MyContentObserver(Context context) {
		super(new Handler(Looper.getMainLooper()));
		mContext = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Log.i(TAG, "Address book changed: selfChange=" + selfChange);
	}
}
