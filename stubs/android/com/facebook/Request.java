// Stand-in for the Facebook SDK 3.x com.facebook.Request. The Graph service cannot be reached, so a
// request never succeeds: it completes, on the main thread, with a response that holds no data.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	private Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		Request request = new Request();
		request.setCallback(new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted(null, response);
				}
			}
		});
		return request;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		Request request = new Request();
		request.setCallback(callback);
		return request;
	}

	public final void setParameters(Bundle parameters) {
	}

	public final void setCallback(Callback callback) {
		this.callback = callback;
	}

	public final void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(new Response());
				}
			}
		});
	}
}
