package com.zalbetia.friends;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.common.Utils;

/**
 * Friends jobs: me signed in to the app, other accounts on the stand-in server or speaking the protocol
 * as second clients. Screens started here are closed after the test.
 */
public abstract class FriendsTestBase extends AppTestBase {

	protected static final String ME = "84900000100";
	protected int me;

	@Before
	public void account() throws Exception {
		me = server.addUser(ME, "secret", "Me Myself");
	}

	protected void signIn() {
		login(ME, Utils.md5("secret"));
	}

	/** Another account, signed in over the protocol. */
	protected TestClient client(String phone, String name) throws Exception {
		server.addUser(phone, "secret", name);
		return client(phone);
	}

	/** Starts a screen with int extras (name, value, ...) as its caller passes them; closed after the test. */
	protected <T extends Activity> T start(Class<T> type, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		for (int i = 0; i + 1 < extras.length; i += 2) {
			intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
		}
		return start(type, intent);
	}

	/** Waits for the activity to start the given screen, and returns that intent. */
	protected static Intent started(Activity from, Class<?> type) {
		return started(from, type.getName());
	}

	/** Waits for the activity to start a screen of this class name or intent action, and returns that intent. */
	protected static Intent started(final Activity from, final String what) {
		final Intent[] found = new Intent[1];
		waitFor(new Condition() {
			public boolean holds() {
				Intent next = shadowOf(from).getNextStartedActivity();
				if (next != null && (what.equals(next.getAction())
						|| next.getComponent() != null && next.getComponent().getClassName().equals(what))) {
					found[0] = next;
				}
				return found[0] != null;
			}
		});
		if (found[0] == null) {
			throw new AssertionError("not started: " + what);
		}
		return found[0];
	}

	/** The rows a list shows for its data (its headers and footers left out), as its adapter makes them. */
	protected static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Taps OK on the confirmation dialog on screen. */
	protected static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
	}

	/** Taps the item with this text in the popup menu the screen shows. */
	protected static void tapPopupItem(Activity screen, String item) {
		ShadowWindowManagerImpl windows = Shadow.extract(screen.getWindowManager());
		List<View> views = windows.getViews();
		View found = find(views.get(views.size() - 1), item);
		if (found == null) {
			throw new AssertionError("no popup item " + item);
		}
		found.performClick();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static boolean toastShown(final String text) {
		return waitFor(new Condition() {
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Whether the server got a packet of this service from the user whose payload holds the text. */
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
