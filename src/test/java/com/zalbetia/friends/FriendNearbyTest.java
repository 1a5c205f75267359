/*
 * Covers the same-Wi-Fi list and the nearby-people screen. Device state is set through Robolectric
 * shadows before each screen starts: an active connected Wi-Fi network with an SSID, granted
 * location permissions, an enabled GPS provider and a simulated fix. Other users join by sending
 * the matching request from their own TestClient and awaiting the reply, so the server holds them
 * before this client signs in. lists polls until the row names, read by names, equal an expected
 * string, which also fixes the order of rows.
 */
package com.zalbetia.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import com.evriza.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalbetia.TestClient;
import com.zalbetia.activity.FriendWifiActivity;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.NearbyActivity;
import com.zalbetia.network.packet.ServiceType;

/** People on the same Wi-Fi, and people nearby. */
public class FriendNearbyTest extends FriendsTestBase {

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (View row : rows(list)) {
			names.add(text(row, R.id.et_name));
		}
		return names;
	}

	/**
	 * Polls until the bracketed, comma-separated names equal the expected string exactly; a
	 * different order fails.
	 */
	private static boolean lists(final ListView list, final String names) {
		return waitFor(new Condition() {
			public boolean holds() {
				return names(list).toString().equals(names);
			}
		});
	}

	@Test
	public void showsPeopleOnMyWifi() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets both the Wi-Fi slot and the active network, so a check of either sees a connected
		// Wi-Fi.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Cafe Corner");
		// The SSID set here is what the screen is expected to show as its subtitle.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		TestClient lan = client("84900000201", "Lan Tran");
		lan.send(ServiceType.LIST_FRIEND_SAME_WIFI);
		assertNotNull(lan.await(ServiceType.LIST_FRIEND_SAME_WIFI));
		signIn();
		FriendWifiActivity screen = start(FriendWifiActivity.class);
		assertEquals("Cafe Corner", text(screen, R.id.tv_subtitle));
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_users)).getRefreshableView();
		assertTrue(lists(list, "[Lan Tran]"));

		TestClient binh = client("84900000202", "Binh Le");
		// A second user asking while the screen is open is expected to appear after the first
		// without a refresh.
		binh.send(ServiceType.LIST_FRIEND_SAME_WIFI);
		assertTrue(lists(list, "[Lan Tran, Binh Le]"));
		// Closing that user's connection is expected to drop them from the list again.
		binh.close();
		assertTrue(lists(list, "[Lan Tran]"));
	}

	@Test
	public void findsPeopleNearbyAndClearsMyLocation() throws Exception {
		TestClient lan = client("84900000201", "Lan Tran");
		// Only the first user gets a sex set, which the filter loop below relies on.
		lan.send(ServiceType.UPDATE_USER_INFO, "sex", 1);
		// The location search is how each user's position reaches the server here: the first at
		// latitude 21.0285, the second at 21.0400, both at longitude 105.8542.
		lan.send(ServiceType.SEARCH_USER_BY_LOCATION, "lat", 21.0285, "long", 105.8542, "sex", 0, "page", 1);
		assertNotNull(lan.await(ServiceType.SEARCH_USER_BY_LOCATION));
		TestClient binh = client("84900000202", "Binh Le");
		binh.send(ServiceType.SEARCH_USER_BY_LOCATION, "lat", 21.0400, "long", 105.8542, "sex", 0, "page", 1);
		assertNotNull(binh.await(ServiceType.SEARCH_USER_BY_LOCATION));
		signIn();
		HomeActivity home = start(HomeActivity.class);
		home.findViewById(R.id.v_nearby).performClick();
		confirm();
		// Agreeing to the nearby prompt is expected to save the allow flag before the screen
		// starts.
		assertTrue(prefs().getBoolean("vn.obberex.is_allow_nearby", false));
		Intent intent = started(home, NearbyActivity.class);

		// Permissions and the GPS provider are set before the screen starts so it can ask for
		// fixes; the fix itself is sent afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final NearbyActivity screen = start(NearbyActivity.class, intent);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(21.0300);
		here.setLongitude(105.8550);
		here.setTime(System.currentTimeMillis());
		// The fix is 0.0015 degrees north and 0.0008 degrees east of the first user, roughly 167 m
		// and 83 m, or about 186 m in all, in line with the expected 186.32 m; the second user is
		// about 1.1 km away.
		shadowOf(locations).simulateLocation(here);

		final ListView list = (ListView) screen.findViewById(R.id.lv_users);
		assertTrue(lists(list, "[Lan Tran, Binh Le]"));
		assertEquals("186.32 m", text(rows(list).get(0), R.id.tv_distance));
		// The search the screen sends carries the fix's latitude.
		assertTrue(serverGot(ServiceType.SEARCH_USER_BY_LOCATION.getValue(), me, "\"lat\":21.03"));
		// the menu's sex filter: Female (1) keeps Lan, Male (2) keeps Binh, All keeps both
		String[] filters = { "Female", "[Lan Tran]", "Male", "[Binh Le]", "All", "[Lan Tran, Binh Le]" };
		// Each pass opens the menu, taps a label and waits for that label's expected list; the
		// label doubles as the assertion message.
		for (int i = 0; i < filters.length; i += 2) {
			screen.findViewById(R.id.btn_menu_right).performClick();
			tapPopupItem(screen, filters[i]);
			assertTrue(filters[i], lists(list, filters[i + 1]));
		}

		screen.findViewById(R.id.btn_menu_right).performClick();
		tapPopupItem(screen, "Clear my location");
		// Clearing is expected to send DELETE_LOCATION with an empty JSON body, finish the screen
		// and turn the saved flag off.
		assertTrue(serverGot(ServiceType.DELETE_LOCATION.getValue(), me, "{}"));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return screen.isFinishing();
			}
		}));
		assertFalse(prefs().getBoolean("vn.obberex.is_allow_nearby", true));
		// the closed screen asks for no more fixes
		screens.remove(screens.size() - 1).pause().stop().destroy();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}
}
