package com.att.wificlient;

import androidx.work.impl.WorkManagerImpl;

import com.att.agnclient.NativeVpn.AdapterFactory;
import com.att.agnclient.NativeVpn.NativeVpnSupport;
import com.att.agnclient.preferences.AppSettings;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The app as Robolectric runs it: each test starts a new app, so process-wide instances are dropped first
 * (WorkManager's; the VPN adapter factory with the services it bound, and the session token).
 */
public class TestAGNCApp extends AGNCApp {
	@Override
	public void onCreate() {
		WorkManagerImpl.setDelegate(null);
		// The folders a device gives the app, where HelpDeskData and EventLog keep their files
		new File("/data/data/com.att.wificlient/databases").mkdirs();
		new File("/data/data/com.att.wificlient/logs").mkdirs();
		ReflectionHelpers.setStaticField(AdapterFactory.class, "instance", null);
		ReflectionHelpers.setStaticField(NativeVpnSupport.class, "sBoundVpnService", null);
		AppSettings.setSessionInfo(null);
		// The resets go first so that the app's own start-up code, run here, finds none of the
		// previous test's instances.
		super.onCreate();
	}
}
