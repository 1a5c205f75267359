package com.zalbetia.common;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a CallBack off the UI thread: start() before, doWork(params) in the background, then
 * end(params) back on the UI thread. doWork passes results to end through the same array.
 */
public class DataHandler extends AsyncTask<Object, Void, Object[]> {

	private Context context;
	private CallBack callBack;

	public DataHandler(Context context, CallBack callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	@Override
	protected void onPreExecute() {
		callBack.start();
	}

	@Override
	protected Object[] doInBackground(Object... params) {
		callBack.doWork(params);
		return params;
	}

	@Override
	protected void onPostExecute(Object[] params) {
		callBack.end(params);
	}
}
