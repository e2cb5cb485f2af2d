/*
 * Checks that updateDB replaces the installed ACCESS directory only when the server's publication
 * date is strictly later than the installed one. The asset install sets the starting version. The
 * server then reports one second earlier, the same second, and one second later, in that order.
 */
package com.att.agnclient.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.att.wificlient.AGNCApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HotspotDirServer;

/** The publication-date comparison that decides whether an installed directory is replaced. */
@RunWith(RobolectricTestRunner.class)
public class DBDownloadManagerTest {
	private HotspotDirServer server;

	@Before
	public void setUp() throws Exception {
		server = DirServerRun.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void onlyALaterServerDateReplacesTheInstalledDirectory() {
		DBManager db = AGNCApp.getInstance().getDBManager();
		assertTrue(db.initDBFromAssets()); // as the splash installs it: published 2024-01-15 00:00:00
		DBDownloadManager downloads = new DBDownloadManager(RuntimeEnvironment.getApplication());
		Handler handler = new Handler(Looper.getMainLooper());
		// A date one second before the installed one and a date equal to it both leave the
		// installed version in place, though updateDB still returns true.
		for (String older : new String[]{"2023-12-31 23:59:59", "2024-01-15 00:00:00"}) {
			server.date = older;
			assertTrue(downloads.updateDB(handler));
			assertEquals("2024-01-15 00:00:00", db.getVersionFromLocal(DBManager.DBLabel.ACCESS));
		}
		// One second later is enough to replace it, so the comparison counts seconds.
		server.date = "2024-01-15 00:00:01";
		assertTrue(downloads.updateDB(handler));
		assertEquals("2024-01-15 00:00:01", db.getVersionFromLocal(DBManager.DBLabel.ACCESS));
	}
}
