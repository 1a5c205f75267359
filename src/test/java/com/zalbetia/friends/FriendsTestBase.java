package com.zalbetia.friends;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;

import com.zalbetia.AppTestBase;
import com.zalbetia.common.Utils;

/** Signs in a fresh account and starts screens the way their callers do. */
public abstract class FriendsTestBase extends AppTestBase {

	protected int me;

	protected int signIn() {
		me = server.addUser("84900000100", "secret", "Me Myself");
		login("84900000100", Utils.md5("secret"));
		return me;
	}

	protected static <T extends Activity> T start(Class<T> type, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		for (int i = 0; i + 1 < extras.length; i += 2) {
			intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the given activity to start the named screen, and returns that intent. */
	protected static Intent started(final Activity from, final Class<?> type) {
		final Intent[] found = new Intent[1];
		waitFor(new Condition() {
			public boolean holds() {
				Intent next = shadowOf(from).getNextStartedActivity();
				if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
					found[0] = next;
				}
				return found[0] != null;
			}
		});
		if (found[0] == null) {
			throw new AssertionError("not started: " + type.getSimpleName());
		}
		return found[0];
	}

	protected static boolean toastShown(final String text) {
		return waitFor(new Condition() {
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Whether the server got a packet of this service from the given user whose payload holds the text. */
	protected boolean serverGot(final int service, final int from, final String part) {
		return waitFor(new Condition() {
			public boolean holds() {
				for (String line : server.received()) {
					if (line.startsWith(service + " " + from + " ") && line.contains(part)) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
