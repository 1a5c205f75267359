package com.zalbetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.view.Menu;
import android.view.Window;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.evriza.R;
import com.zalbetia.TestClient;
import com.zalbetia.activity.HomeActivity;

/** E1: my contacts on the home screen, with who is online, and the search over them. */
public class FriendContactsTest extends FriendsTestBase {

	/** The contact rows the list shows: name, then "online" or the last-seen text. */
	static List<String> contacts(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (View row : rows(list)) {
			if (row.findViewById(R.id.v_contact_row).getVisibility() == View.VISIBLE) {
				String name = text(row, R.id.contactName);
				boolean online = row.findViewById(R.id.im_status).getVisibility() == View.VISIBLE;
				rows.add(name + (online ? " online" : " offline"));
			}
		}
		return rows;
	}

	/** The options menu the window made for the action bar. */
	static Menu optionsMenu(Activity activity) throws Exception {
		activity.invalidateOptionsMenu();
		ShadowLooper.idleMainLooper();
		Method panel = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		panel.setAccessible(true);
		Object state = panel.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
		Field menu = state.getClass().getDeclaredField("menu");
		menu.setAccessible(true);
		return (Menu) menu.get(state);
	}

	@Test
	public void myContactsShowWhoIsOnlineAndCanBeSearched() throws Exception {
		TestClient lan = client("84900000201", "Lan Tran");
		int binh = server.addUser("84900000202", "secret", "Binh Le");
		server.makeFriends(me, lan.userId);
		server.makeFriends(me, binh);
		signIn();
		HomeActivity home = start(HomeActivity.class);
		final ListView list = (ListView) home.findViewById(R.id.contacts);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return contacts(list).size() == 2;
			}
		}));
		assertEquals("[Binh Le offline, Lan Tran online]", contacts(list).toString());

		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		// the window holds the search view in a collapsible wrapper
		ViewGroup wrapper = (ViewGroup) optionsMenu(home).findItem(R.id.menu_search).getActionView();
		SearchView search = (SearchView) wrapper.getChildAt(0);
		search.setQuery("lan", false);
		assertEquals("[Lan Tran online]", contacts(list).toString());
	}
}
