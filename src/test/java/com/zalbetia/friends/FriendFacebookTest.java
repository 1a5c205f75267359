/*
 * Exercises the Facebook entry on the home screen in both states, keyed by the com.evriza.fb_name
 * preference. Unset shows the default prompt and leads to the connect screen; set shows the stored
 * name and leads to the friends screen. Because sign-in never succeeds, the first test checks that
 * nothing changes after a connect attempt. The second checks that logging out clears the
 * preference and resets the home prompt.
 */
package com.zalbetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.evriza.R;
import com.zalbetia.activity.ConnectFbActivity;
import com.zalbetia.activity.FriendFacebookActivity;
import com.zalbetia.activity.HomeActivity;

/** Connect Facebook and Facebook friends, with a Facebook whose sign-in never succeeds. */
public class FriendFacebookTest extends FriendsTestBase {

	@Test
	public void aFailedFacebookSignInLeavesMeOnTheConnectScreen() throws Exception {
		signIn();
		HomeActivity home = start(HomeActivity.class);
		assertEquals("Use Facebook to find your friends", text(home, R.id.tv_fb_text));
		home.findViewById(R.id.v_fb_friend).performClick();
		ConnectFbActivity connect = start(ConnectFbActivity.class, started(home, ConnectFbActivity.class));
		connect.findViewById(R.id.btn_connect).performClick();
		// Runs queued main-thread tasks, so any screen the failed sign-in started would already be
		// recorded.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(connect).getNextStartedActivity());
		assertFalse(connect.isFinishing());
		assertNull(prefs().getString("com.evriza.fb_name", null));
	}

	@Test
	public void facebookFriendsWaitForASignInAndFacebookCanBeDisconnected() throws Exception {
		// Storing a name before the home screen starts is enough to take the connected path
		// without a real sign-in.
		prefs().edit().putString("com.evriza.fb_name", "Me On Facebook").commit();
		signIn();
		HomeActivity home = start(HomeActivity.class);
		assertEquals("Me On Facebook", text(home, R.id.tv_fb_text));
		home.findViewById(R.id.v_fb_friend).performClick();
		FriendFacebookActivity friends = start(FriendFacebookActivity.class, started(home, FriendFacebookActivity.class));
		// The spinner stays visible because the friends only load after a Facebook sign-in, which
		// never completes here.
		assertEquals(View.VISIBLE, friends.findViewById(R.id.pr_loading).getVisibility());

		// Delivers the logout item the way the options panel would.
		friends.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(friends).findItem(R.id.menu_logout));
		confirm();
		started(friends, ConnectFbActivity.class);
		assertTrue(friends.isFinishing());
		assertNull(prefs().getString("com.evriza.fb_name", null));
		// The home screen, still alive under the friends screen, is expected to show the default
		// prompt again.
		assertEquals("Use Facebook to find your friends", text(home, R.id.tv_fb_text));
	}
}
