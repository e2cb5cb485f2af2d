/*
 * Drives the Wi-Fi hotspot directory settings screen under Robolectric the way a user does. The
 * open helper walks from the home screen through Settings to that screen, and draw feeds a single
 * finger stroke to the screen's gesture overlay. One test checks that the Regions and Update
 * entries each start a screen with its expected view. The other draws a triangle to reveal a
 * hidden entry and fills in an unpublished hotspot there. It then scans two networks and checks
 * that only the configured SSID becomes a preferred partner hotspot.
 */
package com.att.agnclient.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.database.HotspotRegionsAct;
import com.att.agnclient.database.UpdateHotspotDirAct;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.hotspot.hotspotCategory;
import com.att.agnclient.wifiConnection.UnpublishedHotspotAct;
import com.att.agnclient.wifinetwork.DeviceNet;
import com.att.agnclient.wispr.HotspotProtocol;
import com.att.wificlient.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HotspotDirSettingsActTest {

	/** Home, Settings, Wi-Fi Hotspot Directory Settings. */
	private static Activity open() {
		// Each step taps an entry and builds the activity from the intent the previous screen
		// started, so the home activity from AppRun.home() must exist first.
		return PrefScreens.open(PrefScreens.settings(AppRun.home().get()), "pref_hotspot_dir_settings", HotspotDirSettingsAct.class);
	}

	/** Draws one stroke through the corners over the screen, as a finger does, and lets the overlay finish the gesture. */
	private static void draw(Activity a, float[][] corners) {
		// The overlay is taken as the first child of the content frame, so the screen's layout
		// must have the GestureOverlayView at its root; any other first child makes this cast
		// fail.
		GestureOverlayView overlay = (GestureOverlayView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// All events share one down time so the overlay sees them as one gesture; t then advances
		// 10 ms per event, which gives the stroke a real duration.
		long down = SystemClock.uptimeMillis(), t = down;
		overlay.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, corners[0][0], corners[0][1], 0));
		for (int c = 1; c < corners.length; c++) {
			// Each edge is split into 20 moves. For the edge from (160,60) to (290,300), step 10
			// gives x = 160 + 130*10/20 = 225 and y = 60 + 240*10/20 = 180. The step count starts
			// at 1 because the down event or the previous edge already placed the corner.
			for (int s = 1; s <= 20; s++) {
				float x = corners[c - 1][0] + (corners[c][0] - corners[c - 1][0]) * s / 20;
				float y = corners[c - 1][1] + (corners[c][1] - corners[c - 1][1]) * s / 20;
				overlay.dispatchTouchEvent(MotionEvent.obtain(down, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
			}
		}
		float[] end = corners[corners.length - 1];
		// The up event lands on the last corner 10 ms after the last move; for a closed shape that
		// is the starting point again.
		overlay.dispatchTouchEvent(MotionEvent.obtain(down, t + 10, MotionEvent.ACTION_UP, end[0], end[1], 0));
		// Idling the main looper for two seconds lets the overlay finish the gesture and run its
		// listener before the test checks the toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void regionsAndUpdateEntriesOpenTheirScreens() {
		// Sets the probe URL to port 9 on the loopback address before any screen opens, so a probe
		// these screens start stays on this machine.
		AppSettings.getSharedPreferences().edit().putString("pref_probe_url", "http://127.0.0.1:9/").commit();
		Activity dir = open();
		assertNotNull(PrefScreens.open(dir, "pref_hotspot_region", HotspotRegionsAct.class).findViewById(com.att.wificlient.R.id.listView1));
		assertNotNull(PrefScreens.open(dir, "pref_update_hotspot_directory", UpdateHotspotDirAct.class).findViewById(com.att.wificlient.R.id.download_button));
	}

	/** A triangle drawn over the list reveals the unpublished hotspot entry; the SSID set up there becomes a partner hotspot. */
	@Test
	public void triangleRevealsUnpublishedHotspotWhoseSsidBecomesAKnownHotspot() {
		Activity dir = open();
		// Before the gesture the hidden entry is not in the list, so find returns null.
		assertNull(PrefScreens.find(dir, "pref_unpublished_wifi_hotspots"));
		// The stroke starts at the top middle, goes to the lower right, across to the lower left
		// and back to the start: a closed triangle of three edges and 60 move events.
		draw(dir, new float[][]{{160, 60}, {290, 300}, {30, 300}, {160, 60}});
		assertEquals("Easter Egg cracked!", ShadowToast.getTextOfLatestToast());

		Activity unpublished = PrefScreens.open(dir, "pref_unpublished_wifi_hotspots", UnpublishedHotspotAct.class);
		PrefScreens.tap(unpublished, "pref_unpublished_wifi_enabled");
		// type returns the entry's summary after OK, so this equality shows the value was both
		// stored and displayed.
		assertEquals("CoffeeNet", PrefScreens.type(unpublished, "pref_unpublished_ssid", "CoffeeNet"));
		assertEquals("WISPR", PrefScreens.type(unpublished, "pref_unpublished_method", "WISPR"));
		assertEquals("CAFE/%ACCOUNT%", PrefScreens.type(unpublished, "pref_unpublished_login_template", "CAFE/%ACCOUNT%"));

		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The two scan results have equal signal strength, so the SSID is the only difference
		// between the resulting access points.
		shadowOf(wifi).setScanResults(Arrays.asList(DeviceNet.scan("CoffeeNet", -50), DeviceNet.scan("Other", -50)));
		ArrayList<AccessPoint> list = Controller.getInstance().getCurrentAccessPointList();
		// The list order is not fixed, so the CoffeeNet entry is picked by SSID. Index ^ 1 turns 0
		// into 1 and 1 into 0 to reach the other entry, which holds only while the list has
		// exactly these two.
		AccessPoint cafe = list.get(list.get(0).getSSID().equals("CoffeeNet") ? 0 : 1), other = list.get(list.indexOf(cafe) ^ 1);
		// The matching SSID takes its category, preferred flag, method and login template from the
		// unpublished settings; the other network stays ThirdParty and is not preferred.
		assertEquals(hotspotCategory.Partner, cafe.getCategory());
		assertTrue(cafe.isPreferred());
		assertEquals(HotspotProtocol.WISPR, cafe.getMethod());
		assertEquals("CAFE/%ACCOUNT%", cafe.getLoginTemplate());
		assertEquals(hotspotCategory.ThirdParty, other.getCategory());
		assertFalse(other.isPreferred());
	}
}
