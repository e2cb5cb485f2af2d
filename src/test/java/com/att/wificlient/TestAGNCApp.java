package com.att.wificlient;

import androidx.work.impl.WorkManagerImpl;

/** The app as Robolectric runs it: each test starts a new app, so WorkManager's process-wide instance is dropped first. */
public class TestAGNCApp extends AGNCApp {
	@Override
	public void onCreate() {
		WorkManagerImpl.setDelegate(null);
		super.onCreate();
	}
}
