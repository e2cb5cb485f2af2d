/*
 * Runs the app's scheduled auto-reconnect by hand: waits for the alarm, sends its PendingIntent,
 * idles the looper, then runs AutoReconnectJobIntentService.onHandleWork with the alarm's saved
 * extras on a worker thread until it finishes. These are the same steps AutoReconnectTest takes
 * inline, shared here for tests such as the access-point change in NetworkConnectionReceiverTest.
 */
package com.att.agnclient.vpnConnection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.att.wificlient.AppRun;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The auto-reconnect the app scheduled, run as the system does: its alarm fires, and the job it enqueues runs its work. */
public final class ReconnectRun {
	private ReconnectRun() {
	}

	/**
	 * Fails if no alarm is scheduled within 15 s or the work takes over 60 s; the pending job
	 * itself is not checked.
	 */
	public static void scheduledAndRun() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(AppRun.waitFor(() -> shadowOf(am).peekNextScheduledAlarm() != null, 15000));
		PendingIntent alarm = shadowOf(am).getNextScheduledAlarm().operation;
		alarm.send();
		AppRun.idle();
		// The work intent targets AutoReconnectIntentService but is handed straight to the job
		// service's onHandleWork.
		Intent work = new Intent(app, AutoReconnectIntentService.class).putExtras(shadowOf(alarm).getSavedIntent());
		AutoReconnectJobIntentService job = Robolectric.buildService(AutoReconnectJobIntentService.class).create().get();
		Thread worker = new Thread(() -> job.onHandleWork(work));
		worker.start();
		assertTrue(AppRun.waitFor(() -> !worker.isAlive(), 60000));
	}
}
