package com.zalbetia.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.activity.StartEnterPhoneNumberActivity;

/** Shared steps of the onboarding and account tests. */
abstract class OnboardingBase extends AppTestBase {

	/** The screens of this test; the system destroys those that finish. */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Waits until the activity starts another one and returns its intent. */
	Intent next(final Activity activity) {
		assertTrue("no screen started", waitFor(new Condition() {
			public boolean holds() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		}));
		for (ActivityController<?> screen : screens) {
			if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts the screen the intent names, as the system would. */
	<T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/** Starts a screen the way its caller does with no extras. */
	<T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Waits until the view shows the given string resource. */
	static void waitForText(final Activity activity, final int id, final int string) {
		assertTrue(activity.getString(string) + " not shown", waitFor(new Condition() {
			public boolean holds() {
				return text(activity, id).equals(activity.getString(string));
			}
		}));
	}

	/** The phone-number screen on a phone in a Vietnamese network, with the number typed and Next tapped. */
	StartEnterPhoneNumberActivity enterPhone(String tel) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso("vn");
		final StartEnterPhoneNumberActivity screen = open(StartEnterPhoneNumberActivity.class);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return text(screen, R.id.tv_country_code).contains("84");
			}
		}));
		((CheckBox) screen.findViewById(R.id.chk_agree)).setChecked(true);
		type(screen, R.id.txt_tel, tel);
		screen.findViewById(R.id.btn_next).performClick();
		return screen;
	}
}
