/*
 * Drives the directory update screen against a local HotspotDirServer, opened from Settings and
 * from the Support entry of the navigation drawer. Setup starts the server through DirServerRun,
 * which points the app's download and probe preferences at it. Setup also reports a connected
 * Wi-Fi network as the active one, and teardown stops the server. One case makes the server
 * publish a later date and downloads the directory. The other leaves the date as it is and expects
 * an up-to-date status with the download button disabled.
 */
package com.att.agnclient.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.att.agnclient.databases.DBManager;
import com.att.agnclient.databases.DirServerRun;
import com.att.agnclient.home.NDHomeActivity;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;
import com.att.wificlient.AppStartTest;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.HotspotDirServer;

/** Update Wi-Fi Hotspot Directory against the stand-in download server, from Settings and from the Support list. */
@RunWith(RobolectricTestRunner.class)
public class HotspotDirUpdateTest {
	private HotspotDirServer server;

	@Before
	public void setUp() throws Exception {
		server = DirServerRun.start();
		Context app = RuntimeEnvironment.getApplication();
		// ShadowNetworkInfo sets the active network to a connected Wi-Fi, so the app's
		// connectivity query reports that it is online.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsUpdateFindsNewerDirectoryAndDownloadsIt() throws Exception {
		// The server now reports a publication date later than the one installed at start, so the
		// screen has to offer the download.
		server.date = "2031-01-01 00:00:00";
		// A HEAD request reads the Content-Length the server sends for the gzipped directory, so
		// the expected size follows the file and is not fixed. Integer division rounds down: 5000
		// bytes gives 4 KB.
		HttpURLConnection head = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/lapd-access.db.gz").openConnection();
		head.setRequestMethod("HEAD");
		int kb = head.getContentLength() / 1024;
		Activity update = HotspotRegionsTest.fromSettings(AppStartTest.startFromLauncher(true), "Update Wi-Fi Hotspot Directory");
		assertEquals("Publication date: 2024-01-15 00:00:00", text(update, R.id.text_database_publication_date));
		// The check runs in the background. Waiting for the button to be enabled keeps the status
		// assertion from running before the check is done.
		assertTrue(AppRun.waitFor(() -> update.findViewById(R.id.download_button).isEnabled(), 10000));
		assertEquals("A newer Hotspot Directory, published 2031-01-01 00:00:00, is available (" + kb + " KB).",
				text(update, R.id.text_database_status));
		update.findViewById(R.id.download_button).performClick();
		assertTrue(AppRun.waitFor(() -> text(update, R.id.text_database_status).equals("The Hotspot Directory has been updated."), 10000));
		AppRun.show("update", update);
		assertEquals("Publication date: 2031-01-01 00:00:00", text(update, R.id.text_database_publication_date));
		// Reads the stored version of the ACCESS directory, so the download is confirmed in the
		// database as well as on screen.
		assertEquals("2031-01-01 00:00:00", AGNCApp.getInstance().getDBManager().getVersionFromLocal(DBManager.DBLabel.ACCESS));
	}

	@Test
	public void supportEntrySaysUpToDate() {
		NDHomeActivity home = AppStartTest.startFromLauncher(true);
		// Drawer item 2 opens the Support list, where the update entry is picked by its title.
		shadowOf((ListView) home.findViewById(R.id.nav_drawer)).performItemClick(2);
		Activity support = HotspotRegionsTest.open(home);
		HotspotRegionsTest.click(support, "Update Wi-Fi Hotspot Directory");
		Activity update = HotspotRegionsTest.open(support);
		assertTrue(AppRun.waitFor(() -> text(update, R.id.text_database_status).equals("The Hotspot Directory is up to date."), 10000));
		// With no newer date on the server there is nothing to download, so the button stays off.
		assertFalse(update.findViewById(R.id.download_button).isEnabled());
	}
}
