/*
 * Drives the nearby-hotspot screen under Robolectric. Before each test, a local directory server
 * is started, one region's hotspot database is installed from it, and location permissions plus
 * the GPS provider are switched on. Helpers reach the list through the home screen's nav drawer,
 * feed GPS fixes through the shadow LocationManager, and read back either venue names from the
 * list adapter or marker titles from the map. The map helper builds on the list helper, so the fix
 * near Trafalgar Square is the point every expected hotspot name is measured from. A shadow
 * Geocoder answers map searches from a map that each test fills.
 */
package com.att.agnclient.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.att.agnclient.database.HotspotRegionsTest;
import com.att.agnclient.databases.DBDownloadManager;
import com.att.agnclient.databases.DBManager;
import com.att.agnclient.databases.DirServerRun;
import com.att.agnclient.home.NDHomeActivity;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.HotspotDirServer;

/** Nearby hotspots of an installed region, in list and map mode, with the device's location. */
@RunWith(RobolectricTestRunner.class)
public class NearbyHotspotActivityTest {
	private HotspotDirServer server;
	private NearbyHotspotActivity nearby;

	@Before
	public void setUp() throws Exception {
		// The region download below fetches from this server, so it must already be running.
		server = DirServerRun.start();
		Context app = RuntimeEnvironment.getApplication();
		// The download must report success, otherwise every later list and map would have no
		// hotspots to show.
		assertTrue(new DBDownloadManager(app).download(new DBManager.DBLabel[]{DBManager.DBLabel.EUROPE_MIDDLE_EAST_AFRICA},
				new Handler(Looper.getMainLooper())));
		// Granted before any activity starts, so the screens can request GPS updates as soon as
		// they open.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The device reports a fix at this place. */
	static void fix(double lat, double lon) {
		// The fix carries both the current wall-clock time and the current elapsed-realtime clock
		// before the shadow LocationManager delivers it.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
	}

	static List<String> listed(Activity a) {
		ListView list = a.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		// The adapter stays null until the screen has handled a fix; the loop then yields an empty
		// list, which the waitFor polls treat as not ready yet.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((Hotspot) list.getAdapter().getItem(i)).getVenueName());
		}
		return names;
	}

	static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<>();
		// Titles keep the order getMarkers reports, and tests compare them as an ordered list.
		for (Marker m : map.getMarkers()) titles.add(m.getTitle());
		return titles;
	}

	/** The hotspot list, reached from the nav drawer once a region is installed, with the device at Trafalgar Square. */
	static NearbyHotspotActivity nearbyList() {
		NDHomeActivity home = AppRun.home().get();
		shadowOf((ListView) home.findViewById(R.id.nav_drawer)).performItemClick(0);
		NearbyHotspotActivity list = HotspotRegionsTest.open(home);
		// The list fills only after a fix arrives, so the wait below gives it up to 10 s.
		fix(51.5080, -0.1281);
		assertTrue(AppRun.waitFor(() -> !listed(list).isEmpty(), 10000));
		return list;
	}

	@Test
	public void listShowsInstalledRegionsHotspotsNearestFirst() {
		NearbyHotspotActivity list = nearbyList();
		AppRun.show("list", list);
		// as on the map: Loughton, in the searched square's corner 11.4 miles away, lies beyond the range
		assertEquals(List.of("Strand Coffee", "Covent Garden Hotel"), listed(list));
		// No range is saved in this test, so the message reports the default range with one
		// decimal place.
		assertEquals("Hotspots within 10.0 miles, nearest first", ((TextView) list.findViewById(R.id.message_text)).getText().toString());
	}

	/** The hotspot map, opened from the list, once the device's fix at Trafalgar Square has placed its markers. */
	GoogleMap nearbyMap() {
		NearbyHotspotActivity list = nearbyList();
		shadowOf(list).clickMenuItem(R.id.menu_hotspot_mapview);
		nearby = HotspotRegionsTest.open(list);
		// A one-element array lets the async callback store the map, since a lambda may only
		// capture effectively final locals.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) nearby.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		// Running the main looper delivers getMapAsync's callback, so map[0] is set before the
		// marker wait reads it.
		AppRun.idle();
		// The map screen is a new activity, and its markers are awaited only after it has received
		// a fix of its own.
		fix(51.5080, -0.1281);
		assertTrue(AppRun.waitFor(() -> !map[0].getMarkers().isEmpty(), 10000));
		return map[0];
	}

	/** Types a place into the map's search field. */
	void search(String place) {
		((SearchView) shadowOf(nearby).getOptionsMenu().findItem(R.id.menu_hotspot_search).getActionView()).setQuery(place, false);
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void mapMarksHotspotsWithinRangeAndSearchMovesTheCentre() {
		GoogleMap map = nearbyMap();
		// only hotspots within the range circle are marked
		assertEquals(List.of("Strand Coffee", "Covent Garden Hotel"), titles(map));
		// The last camera update is a bounds update whose box must span the device's latitude.
		LatLngBounds shown = map.getLastCameraUpdate().getBounds();
		assertTrue(shown.southwest.latitude < 51.5080 && 51.5080 < shown.northeast.latitude);

		Address manchester = new Address(Locale.UK);
		manchester.setLatitude(53.4808);
		manchester.setLongitude(-2.2426);
		PlaceGeocoder.places.put("Manchester", manchester);
		search("Manchester");
		// The camera target moves to the found place as soon as the search runs, before any new
		// fix arrives.
		assertEquals(-2.2426, map.getLastCameraUpdate().getTarget().longitude, 1e-9);
		// Markers then come from around the searched centre rather than the device: the Manchester
		// cafe and a marker titled with the place both appear, though the fix is still in London.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		fix(51.5083, -0.1281); // the device's next fix, 11 s and 33 m on
		assertTrue(AppRun.waitFor(() -> titles(map).contains("Piccadilly Station Cafe"), 10000));
		assertTrue(titles(map).contains("Manchester"));
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void directionsStartAtTheLastPlaceAfterASearchFindsNothing() {
		GoogleMap map = nearbyMap();
		// Atlantis is not in places, so the geocoder answers an empty list and the centre stays at
		// the device's fix.
		search("Atlantis");
		Marker strand = map.getMarkers().get(0);
		// The directions intent's saddr is that last centre; 51.5080 prints as 51.508 because
		// Double.toString drops the trailing zero.
		map.getOnInfoWindowClickListener().onInfoWindowClick(strand);
		assertEquals("http://maps.google.com/maps?saddr=51.508,-0.1281&daddr=" + strand.getPosition().latitude + ","
				+ strand.getPosition().longitude, shadowOf(nearby).getNextStartedActivity().getDataString());
	}

	/** Enters a range in the preference's dialog and presses OK; returns the message shown, if any. */
	static String enterRange(Activity pref, String miles) {
		// Resetting first means a null result shows that this entry raised no toast.
		ShadowToast.reset();
		HotspotRegionsTest.click(pref, "Search range");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(miles);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void rangeOptionRejectsValuesOutside0002To100MilesAndNarrowsTheList() {
		NearbyHotspotActivity list = nearbyList();
		shadowOf(list).clickMenuItem(R.id.menu_hotspot_options);
		Activity pref = HotspotRegionsTest.open(list);
		// Both bounds are inclusive: 100.1 and 0.0019 each get their own message, while 100 and
		// 0.002 pass silently. The value 1 is entered last, so it is the range the list uses next.
		assertEquals("The range cannot be more than 100 miles.", enterRange(pref, "100.1"));
		assertEquals("The range must be at least 0.002 miles.", enterRange(pref, "0.0019"));
		assertNull(enterRange(pref, "100"));
		assertNull(enterRange(pref, "0.002"));
		assertNull(enterRange(pref, "1"));
		// Going up returns to a new list activity, which needs a fresh fix before it fills.
		shadowOf(pref).clickMenuItem(android.R.id.home);
		NearbyHotspotActivity narrower = HotspotRegionsTest.open(pref);
		fix(51.5080, -0.1281);
		assertTrue(AppRun.waitFor(() -> !listed(narrower).isEmpty(), 10000));
		// Both London hotspots lie within 1 mile, so narrowing from 10 to 1 keeps the same names
		// and only the message changes.
		assertEquals(List.of("Strand Coffee", "Covent Garden Hotel"), listed(narrower));
		assertEquals("Hotspots within 1.0 miles, nearest first", ((TextView) narrower.findViewById(R.id.message_text)).getText().toString());
	}

	/** The device's geocoding service, fed by the run: place name -> address. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		static final Map<String, Address> places = new HashMap<>();

		@Implementation
		protected void getFromLocationName(String name, int max, double s, double w, double n, double e, Geocoder.GeocodeListener listener) {
			// Only the listener-taking overload with bounds is shadowed. It ignores max and the
			// bounds, and answers a one-element list for a known name and an empty list otherwise.
			listener.onGeocode(places.containsKey(name) ? List.of(places.get(name)) : List.of());
		}
	}
}
