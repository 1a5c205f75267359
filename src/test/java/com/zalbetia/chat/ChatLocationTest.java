/*
 * Checks location sharing in both directions in the chat against the test server. For an outgoing
 * location, the chat starts SendLocationActivity for a result, and the test enables GPS and feeds
 * two fixes through the shadow LocationManager. The Streets geocoder shadow answers each fix with
 * the address that fix stored under its latitude. The activity's result is handed back to the
 * chat, which must send Binh a location packet with the later fix. For an incoming location,
 * Binh's packet adds a row whose tap opens ShowLocationActivity with its map camera on the
 * received latitude.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.SendLocationActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.activity.solo.ShowLocationActivity;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Registers Streets for every test in the class, so the app's Geocoder calls reach the map that
 * fix fills.
 */
@Config(shadows = ChatLocationTest.Streets.class)
public class ChatLocationTest extends AppTestBase {

	/** My position goes out through SendLocationActivity; a received location opens on the map. */
	@Test
	public void sharesAndShowsLocations() throws Exception {
		final int a = server.addUser("84900000041", "secret", "An");
		final int b = server.addUser("84900000042", "secret", "Binh");
		server.makeFriends(a, b);
		TestClient binh = new TestClient("84900000042", Utils.md5("secret"));
		login("84900000041", Utils.md5("secret"));

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", b).putExtra("fullname", "Binh")).setup().get();
		chat.findViewById(R.id.btn_attach_location).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(SendLocationActivity.class.getName(), pick.getComponent().getClassName());

		LocationManager lm = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before SendLocationActivity is set up, so the provider already reads as
		// enabled when the activity starts.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final SendLocationActivity send = Robolectric.buildActivity(SendLocationActivity.class, pick).setup().get();
		// a fix in Hanoi, then one in Ho Chi Minh City: the second one's address goes out with it
		fix(lm, send, 21.03, 105.85, "Hoan Kiem, Hanoi");
		fix(lm, send, 10.78, 106.70, "Ben Nghe, Ho Chi Minh City");
		send.findViewById(R.id.btn_send).performClick();
		assertTrue(send.isFinishing());
		// The two activities are built separately, so the chat sees the result only when the test
		// passes it through receiveResult with the same pick intent.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(send).getResultIntent());

		Packet location = binh.await(ServiceType.SEND_LOCATION);
		assertNotNull(location);
		assertEquals(a, location.getFieldInt("from"));
		// lat travels as a string, so it is parsed and compared within 1e-6; 10.78 is the second
		// fix, not the first at 21.03.
		assertEquals(10.78, Double.parseDouble(location.getFieldString("lat")), 1e-6);
		assertEquals("Ben Nghe, Ho Chi Minh City", location.getFieldString("addr"));

		binh.send(ServiceType.SEND_LOCATION, "to", a, "id", 601, "lat", 10.77, "long", 106.7, "addr", "Ben Thanh");
		final ListView list = (ListView) chat.findViewById(R.id.lv_message);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// Only the last row is checked, and the condition holds once its type turns 6.
				IMMessage last = (IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
				return last.getType() == 6;
			}
		}));
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.v_content).performClick();
		Intent show = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShowLocationActivity.class.getName(), show.getComponent().getClassName());
		ShowLocationActivity map = Robolectric.buildActivity(ShowLocationActivity.class, show).setup().get();
		SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentByTag("map");
		// The camera target's latitude, 10.77, matches the packet Binh sent, not either fix An
		// shared.
		assertEquals(10.77, fragment.getMap().getCameraPosition().target.latitude, 1e-6);
		binh.close();
	}

	/** The phone's geocoder, which knows the street of each fix in this test by its latitude. */
	@Implements(Geocoder.class)
	public static class Streets {
		/**
		 * Keyed by the boxed latitude, so a lookup hits only for a latitude equal to one that fix
		 * stored; any other latitude gives a null address line.
		 */
		static final Map<Double, String> byLatitude = new HashMap<Double, String>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address street = new Address(Locale.getDefault());
			// Each call returns exactly one address, whose first line is the stored text, whatever
			// max asks for.
			street.setAddressLine(0, byLatitude.get(lat));
			return Collections.singletonList(street);
		}
	}

	/** The phone gets a fix whose street the geocoder knows; the screen shows that address. */
	private static void fix(LocationManager lm, final SendLocationActivity send, double lat, double lng,
			final String address) {
		// The address is stored before the fix is simulated, so the geocoder already knows it when
		// the app asks.
		Streets.byLatitude.put(lat, address);
		// fixes come at least 10 s apart, as GPSTracker asks
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		// Built after the clock advance, so both timestamps set below are read after it.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(here);
		// Waits until the address view shows this fix's address, so the app has handled this fix
		// before the next one is simulated.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return address.equals(((TextView) send.findViewById(R.id.tv_address)).getText().toString());
			}
		}));
	}
}
