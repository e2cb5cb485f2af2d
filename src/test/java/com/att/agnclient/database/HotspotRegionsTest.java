/*
 * Installs and deletes hotspot directory regions on the region list against a local
 * HotspotDirServer, reaching the list from the first-start prompt and from Settings. The static
 * helpers open, click and fromSettings turn Robolectric's record of started intents into running
 * activities, so a test moves screen by screen; HotspotDirUpdateTest reuses them. Each case checks
 * both the row widgets and DBManager's record of which regions are installed.
 */
package com.att.agnclient.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.att.agnclient.databases.DBDownloadManager;
import com.att.agnclient.databases.DBManager;
import com.att.agnclient.databases.DirServerRun;
import com.att.agnclient.home.NDHomeActivity;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HotspotDirServer;

/** Regions of the hotspot directory installed and deleted from the stand-in download server, as a user does. */
@RunWith(RobolectricTestRunner.class)
public class HotspotRegionsTest {
	private HotspotDirServer server;

	@Before
	public void setUp() throws Exception {
		server = DirServerRun.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The screen the activity started last, created as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Activity from) {
		// Idling first runs any posted work, so the click's startActivity has already happened
		// when the queue is read.
		AppRun.idle();
		Intent next;
		// Skips intents with no component until one names an activity class. If none is queued,
		// getNextStartedActivity returns null and the getComponent call throws
		// NullPointerException.
		do {
			next = shadowOf(from).getNextStartedActivity();
		} while (next.getComponent() == null);
		try {
			// setup() takes the activity through create, start, postCreate, resume and visible, so
			// its views exist and can be clicked.
			return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		} catch (ClassNotFoundException e) {
			// A class named in the intent but absent from the classpath fails the test as an
			// assertion, not as a checked exception.
			throw new AssertionError(e);
		}
	}

	/** Settings -> Wi-Fi Hotspot Directory, then the entry with this title. */
	static Activity fromSettings(NDHomeActivity home, String entry) {
		// Drawer item 1 is Settings. Each open call then picks up the screen that the previous
		// click started.
		shadowOf((ListView) home.findViewById(R.id.nav_drawer)).performItemClick(1);
		Activity settings = open(home);
		click(settings, "Wi-Fi Hotspot Directory");
		Activity dir = open(settings);
		click(dir, entry);
		return open(dir);
	}

	/** Taps the preference whose title starts with the text. */
	public static void click(Activity a, String title) {
		ListView list = a.findViewById(android.R.id.list);
		// populateItems makes the ListView create its rows, which Robolectric otherwise leaves
		// unattached because no layout pass runs.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches on a prefix because a preference's toString holds its title followed by its
			// summary.
			if (list.getAdapter().getItem(i).toString().startsWith(title)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		// Fails with the title when no row matches.
		throw new AssertionError("no " + title);
	}

	static View row(Activity regions, int i) {
		ListView list = regions.findViewById(R.id.listView1);
		shadowOf(list).populateItems();
		// getChildAt counts attached rows, not adapter positions.
		return list.getChildAt(i);
	}

	@Test
	public void startPromptInstallsTickedRegion() {
		NDHomeActivity home = AppRun.home().get();
		// Drawer item 0 raises the alert whose positive button leads to the regions screen.
		shadowOf((ListView) home.findViewById(R.id.nav_drawer)).performItemClick(0);
		AppRun.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity regions = open(home);
		Button download = regions.findViewById(R.id.btnAdd);
		// The button shows this label once the region list is loaded. Waiting for it keeps the
		// click from landing on a row that is not there yet.
		assertTrue(AppRun.waitFor(() -> download.getText().toString().equals("Download selected regions"), 10000));
		row(regions, 2).findViewById(R.id.regions_Chbox).performClick(); // Europe, Middle East and Africa
		assertTrue(download.isEnabled());
		download.performClick();
		// The delete button on row 2 becomes visible once the install finishes. The checkbox is
		// hidden at the same time, as the next assertion checks.
		assertTrue(AppRun.waitFor(() -> row(regions, 2).findViewById(R.id.region_delete_btn).getVisibility() == View.VISIBLE, 10000));
		AppRun.show("regions", regions);
		assertEquals(View.GONE, row(regions, 2).findViewById(R.id.regions_Chbox).getVisibility());
		assertTrue(AGNCApp.getInstance().getDBManager().isDBInstalled(DBManager.DBLabel.EUROPE_MIDDLE_EAST_AFRICA.db_name));
		// Only the ticked region is installed. An unticked region, such as Asia Pacific, stays
		// absent.
		assertFalse(AGNCApp.getInstance().getDBManager().isDBInstalled(DBManager.DBLabel.ASIA_PACIFIC.db_name));
	}

	@Test
	public void regionsScreenSaysWhenThereIsNoNetwork() {
		// With the server stopped, requests to the probe URL set by DirServerRun fail, so the
		// screen reports that there is no Internet.
		server.stop();
		Activity regions = fromSettings(AppRun.home().get(), "Wi-Fi Hotspot Directory Regions");
		Button download = regions.findViewById(R.id.btnAdd);
		assertTrue(AppRun.waitFor(() -> download.getText().toString().equals("Not connected to the Internet"), 10000));
		assertFalse(download.isEnabled());
	}

	@Test
	public void deleteButtonRemovesInstalledRegion() {
		DBManager.DBLabel emea = DBManager.DBLabel.EUROPE_MIDDLE_EAST_AFRICA;
		// Installs the region directly through DBDownloadManager, so its row opens in the
		// installed state.
		assertTrue(new DBDownloadManager(RuntimeEnvironment.getApplication()).download(new DBManager.DBLabel[]{emea}, new Handler(Looper.getMainLooper())));
		// The query with bounds 51, -1, 52, 1 finds three hotspots from this region; after the
		// delete the same query must find none.
		assertEquals(3, AGNCApp.getInstance().getDBManager().getHotspots(51, -1, 52, 1).size());
		Activity regions = fromSettings(AppRun.home().get(), "Wi-Fi Hotspot Directory Regions");
		row(regions, 2).findViewById(R.id.region_delete_btn).performClick();
		// The delete asks for confirmation, and BUTTON_POSITIVE confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The checkbox showing again marks the delete as done.
		assertTrue(AppRun.waitFor(() -> row(regions, 2).findViewById(R.id.regions_Chbox).getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.GONE, row(regions, 2).findViewById(R.id.region_delete_btn).getVisibility());
		assertFalse(AGNCApp.getInstance().getDBManager().isDBInstalled(emea.db_name));
		assertEquals(0, AGNCApp.getInstance().getDBManager().getHotspots(51, -1, 52, 1).size());
	}
}
