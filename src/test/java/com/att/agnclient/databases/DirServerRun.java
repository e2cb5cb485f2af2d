package com.att.agnclient.databases;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import standin.HotspotDirServer;

/** Starts the download server stand-in and points the app's download and probe settings at it. */
public final class DirServerRun {
	private DirServerRun() {
	}

	public static HotspotDirServer start() throws Exception {
		// Port 0 lets the system pick a free port, which port() then reports.
		HotspotDirServer server = new HotspotDirServer(0);
		// commit writes synchronously, so the app reads the new URLs from its first request.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_hotspot_dir_url", "http://127.0.0.1:" + server.port() + "/files/apd/")
				.putString("pref_probe_url", "http://127.0.0.1:" + server.port() + "/probe.html").commit();
		return server;
	}
}
