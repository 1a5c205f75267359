// Stand-in for the Facebook SDK 3.x com.facebook.widget.FacebookDialog. The Messenger app is never
// present, so a message dialog cannot be presented.
package com.facebook.widget;

import android.app.Activity;

public class FacebookDialog {

	FacebookDialog() {
	}

	public PendingCall present() {
		return new PendingCall();
	}

	public static class PendingCall {
		PendingCall() {
		}
	}

	public static class MessageDialogBuilder {
		public MessageDialogBuilder(Activity activity) {
		}

		public MessageDialogBuilder setLink(String link) {
			return this;
		}

		public MessageDialogBuilder setName(String name) {
			return this;
		}

		public MessageDialogBuilder setPicture(String picture) {
			return this;
		}

		public MessageDialogBuilder setDescription(String description) {
			return this;
		}

		public boolean canPresent() {
			return false;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}
}
