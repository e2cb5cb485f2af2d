package com.att.wificlient;

import androidx.work.impl.WorkManagerImpl;

import java.io.File;

/** The app as Robolectric runs it: each test starts a new app, so WorkManager's process-wide instance is dropped first. */
public class TestAGNCApp extends AGNCApp {
	@Override
	public void onCreate() {
		WorkManagerImpl.setDelegate(null);
		// The folders a device gives the app, where HelpDeskData and EventLog keep their files
		new File("/data/data/com.att.wificlient/databases").mkdirs();
		new File("/data/data/com.att.wificlient/logs").mkdirs();
		super.onCreate();
	}
}
