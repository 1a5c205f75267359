// Stand-in for the Facebook SDK 3.x com.facebook.Session. The sign-in service cannot be reached, so
// a session never opens: every login attempt ends in CLOSED_LOGIN_FAILED, reported to its callback.
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;

public class Session {

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			List<String> permissions, StatusCallback callback) {
		Session session = new Session(activity);
		if (allowLoginUI) {
			setActiveSession(session);
			session.openForRead(new OpenRequest(activity).setPermissions(permissions)
					.setCallback(callback));
			return session;
		}
		return null;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	/**
	 * Unlike the SDK, which starts a login, this fails at once and calls the callback before
	 * openActiveSession returns.
	 */
	public final void openForRead(OpenRequest openRequest) {
		state = SessionState.CLOSED_LOGIN_FAILED;
		if (openRequest != null && openRequest.callback != null) {
			openRequest.callback.call(this, state, new FacebookException("Log in attempt failed."));
		}
	}

	public final void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	/**
	 * The permissions granted to the session: none, as it never opens.
	 */
	public final List<String> getPermissions() {
		return Collections.emptyList();
	}

	public final void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
		throw new UnsupportedOperationException(
				"Session: an attempt was made to request new permissions for a session that is not currently open.");
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/**
		 * The list is dropped here; the SDK keeps it for the login request.
		 */
		public final OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public final OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}
	}
}
