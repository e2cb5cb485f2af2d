/*
 * Connects a VPN, sends the app to the background and has the gateway drop the tunnel. It then
 * checks that a reconnect alarm and a notification appear, fires the alarm, and runs the enqueued
 * job's work on its own thread. It ends by checking that the gateway saw a second login while the
 * session token stayed the one first issued. The alarm, the job id 2 and notification id 1 are
 * read from Robolectric's shadows.
 */
package com.att.agnclient.vpnConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.att.agnclient.NativeVpn.NativeVpnEvent;
import com.att.agnclient.NativeVpn.VpnRun;
import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tunnel dropped by the gateway while the app is in the background is connected again with the session token. */
@RunWith(RobolectricTestRunner.class)
public class AutoReconnectTest {
	private VpnRun run;

	@After
	public void tearDown() throws Exception {
		if (run != null) run.stop();
	}

	@Test
	public void droppedTunnelIsReconnectedWithTheStoredSessionToken() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		run = new VpnRun("127.0.0.1");
		run.connect();
		assertTrue(AppRun.waitFor(VpnRun::connected, 30000));
		String token = AppSettings.getSessionInfo().getSession_token();
		// Pausing and stopping the home activity puts the app in the background before the drop.
		run.home.pause().stop();
		// The value 339 passed with the drop reappears at the end of the notification text checked
		// below.
		run.gateway.drop(339);

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// A reconnect alarm must be scheduled within 15 s, and the tunnel must still be down at
		// that point.
		assertTrue(AppRun.waitFor(() -> shadowOf(am).peekNextScheduledAlarm() != null, 15000));
		assertFalse(VpnRun.connected());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(NativeVpnEvent.VPN_EVENT_SSL_SERVER_DISCONNECTED.toString() + 339, shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

		// The alarm fires: its broadcast reaches AutoReconnectReciever, which enqueues the job; the host runs its work.
		PendingIntent alarm = shadowOf(am).getNextScheduledAlarm().operation;
		alarm.send();
		AppRun.idle();
		JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// A pending job with id 2 shows the alarm's receiver enqueued the reconnect job.
		assertNotNull(js.getPendingJob(2));
		// The work intent carries the extras of the alarm's saved intent; onHandleWork runs on a
		// separate thread while the test thread polls for up to 60 s.
		Intent work = new Intent(app, AutoReconnectIntentService.class).putExtras(shadowOf(alarm).getSavedIntent());
		AutoReconnectJobIntentService job = Robolectric.buildService(AutoReconnectJobIntentService.class).create().get();
		Thread worker = new Thread(() -> job.onHandleWork(work));
		worker.start();
		assertTrue(AppRun.waitFor(() -> !worker.isAlive(), 60000));

		assertTrue(VpnRun.connected());
		// The second gateway login is the same account, the token is unchanged and the server
		// issued only one token, so the reconnect reused the session instead of signing in again.
		assertEquals(2, run.gateway.logins.size());
		assertEquals("127.0.0.1 acme.alice 0", run.gateway.logins.get(1));
		assertEquals(token, AppSettings.getSessionInfo().getSession_token());
		assertEquals(1, run.smx.tokens.size());
	}
}
