// Stand-in for the Facebook SDK 3.x com.facebook.widget.WebDialog. Its web page cannot be reached,
// so showing it reports an error to the listener instead of showing anything.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	private final OnCompleteListener onCompleteListener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Context context, OnCompleteListener listener) {
		super(context);
		onCompleteListener = listener;
	}

	@Override
	public void show() {
		if (onCompleteListener != null) {
			onCompleteListener.onComplete(null, new FacebookException("The dialog could not be loaded."));
		}
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, listener);
		}
	}
}
