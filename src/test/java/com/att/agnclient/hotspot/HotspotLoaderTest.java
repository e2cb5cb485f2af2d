/*
 * Reads hotspots through HotspotLoader.loadInBackground from two regions that setup downloads from
 * a local HotspotDirServer. Without bounds, the loader takes a square around the given location,
 * sized by the pref_range preference, and lists the nearest first. With bounds and no location, it
 * keeps directory order across regions. A region file holding invalid bytes yields an empty list
 * and a local broadcast.
 */
package com.att.agnclient.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.att.agnclient.databases.DBDownloadManager;
import com.att.agnclient.databases.DBManager;
import com.att.wificlient.AppRun;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.HotspotDirServer;

/** HotspotLoader's query over the installed directories. */
@RunWith(RobolectricTestRunner.class)
public class HotspotLoaderTest {
	private HotspotDirServer server;
	private final Context app = RuntimeEnvironment.getApplication();
	private final Location here = new Location("");

	@Before
	public void setUp() throws Exception {
		server = new HotspotDirServer(0);
		// Unlike DirServerRun, this points the download URL at the server root and sets no probe
		// URL, because only downloads are made here.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_hotspot_dir_url", "http://127.0.0.1:" + server.port() + "/").commit();
		assertTrue(new DBDownloadManager(app).download(new DBManager.DBLabel[]{DBManager.DBLabel.EUROPE_MIDDLE_EAST_AFRICA,
				DBManager.DBLabel.NORTH_AMERICA}, new Handler(Looper.getMainLooper())));
		// The location that every unbounded query is centred on.
		here.setLatitude(51.5080);
		here.setLongitude(-0.1281);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static List<String> names(List<Hotspot> hotspots) {
		List<String> names = new ArrayList<>();
		for (Hotspot h : hotspots) names.add(h.getVenueName());
		return names;
	}

	@Test
	public void withoutBoundsLoadsTheRangeSquareAroundTheLocationNearestFirst() {
		// pref_range is stored as a string. At 5 two hotspots fall inside the square; at 12 a
		// third is added.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_range", "5").commit();
		assertEquals(List.of("Strand Coffee", "Covent Garden Hotel"), names(new HotspotLoader(app, null, here).loadInBackground()));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_range", "12").commit();
		ArrayList<Hotspot> found = new HotspotLoader(app, null, here).loadInBackground();
		assertEquals(List.of("Strand Coffee", "Covent Garden Hotel", "Loughton Tea Room"), names(found));
		// The third hotspot lies 18380 m away, about 11.4 miles, which is over 5 and under 12, so
		// only the wider range includes it. The delta allows 100 m.
		assertEquals(18380, found.get(2).getRelativeDistance(), 100); // metres: 11.4 miles, within the range
	}

	@Test
	public void givenBoundsSelectAcrossInstalledRegions() {
		// The bounds run from (40, -80) to (54, -2), taking in hotspots from both installed
		// regions.
		LatLngBounds atlantic = new LatLngBounds(new LatLng(40, -80), new LatLng(54, -2));
		assertEquals(List.of("Bryant Park Cafe", "Union Station Hotel", "Piccadilly Station Cafe"), // directory order: no location
				names(new HotspotLoader(app, atlantic, null).loadInBackground()));
	}

	@Test
	public void unreadableDirectoryIsReportedByBroadcast() throws Exception {
		// Writes bytes that are not a database at the Asia Pacific region's file path, so opening
		// that file fails.
		try (FileOutputStream out = new FileOutputStream(DBManager.db_path + DBManager.DBLabel.ASIA_PACIFIC.db_name)) {
			out.write("not a database".getBytes());
		}
		// A one-element array lets the anonymous receiver set a flag that the test can read
		// afterwards.
		boolean[] told = new boolean[1];
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told[0] = true;
			}
		}, new IntentFilter(NearbyHotspotActivity.BROADCAST_ON_EXCEPTION));
		assertTrue(new HotspotLoader(app, null, here).loadInBackground().isEmpty());
		// Local broadcasts are delivered through the main looper, so idling delivers this one
		// before the flag is checked.
		AppRun.idle();
		assertTrue(told[0]);
	}
}
