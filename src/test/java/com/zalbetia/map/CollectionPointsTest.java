/*
 * Checks the collection-point screen: with GPS enabled and a simulated fix, it must list the
 * points nearest that fix and filter them by a typed name. The test waits until the list is
 * visible and has an adapter, then reads its count and first entry. Search text is then set
 * straight on the search field.
 */
package com.zalbetia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.activity.DiaChiThuCuocActivity;
import com.zalbetia.database.model.DiaChiThuCuoc;
import com.zalbetia.adapter.DiaChiThuCuocAdapter;

/** The nearest collection points to the phone's position, as a list to search by name. */
public class CollectionPointsTest extends AppTestBase {

	@Test
	public void nearestPointsAroundMyPositionAndSearchByName() {
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// The provider is enabled before the screen is built, so GPS is already on when the screen
		// starts.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		DiaChiThuCuocActivity screen = Robolectric.buildActivity(DiaChiThuCuocActivity.class).setup().get();

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(21.036);
		here.setLongitude(105.783);
		here.setTime(System.currentTimeMillis());
		gps.simulateLocation(here);

		final ListView points = (ListView) screen.findViewById(R.id.lv_location);
		// The list is read only after it is visible and has an adapter.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return points.getVisibility() == View.VISIBLE && points.getAdapter() != null;
			}
		}));
		assertEquals(5, points.getAdapter().getCount());
		DiaChiThuCuoc nearest = ((DiaChiThuCuocAdapter) points.getAdapter()).getDiaChiThuCuoc(0);
		// Entry 0 is expected to be the point nearest the simulated position.
		assertEquals("Collection point Cau Giay", nearest.getName());

		((EditText) screen.findViewById(R.id.et_search)).setText("Ba Dinh");
		// Asserted straight after setText with no wait, so the test expects the filter to apply as
		// the text changes.
		assertEquals(1, points.getAdapter().getCount());
		((EditText) screen.findViewById(R.id.et_search)).setText("nowhere");
		// A name that matches no point must show the no-result view.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_result).getVisibility());
	}
}
