/*
 * Runs the background update job by hand, as the job scheduler would, after a launcher start has
 * scheduled it under id 1. The server is set to a later publication date, so the job posts a
 * notification. Sending the notification's content intent starts ItemDetailActivity, whose status
 * line must name the newer directory.
 */
package com.att.agnclient.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.att.agnclient.databases.DirServerRun;
import com.att.agnclient.support.ItemDetailActivity;
import com.att.wificlient.AppRun;
import com.att.wificlient.AppStartTest;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

import standin.HotspotDirServer;

/** The background update check, run as the job scheduler runs the job the app scheduled at its start. */
@RunWith(RobolectricTestRunner.class)
public class HotspotUpdateJobServiceTest {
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
	public void newerDirectoryOnServerIsNotifiedAndTheTapOpensTheUpdateScreen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppStartTest.startFromLauncher(true);
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		// Ties pending job id 1, scheduled at app start, to HotspotUpdateJobService.
		assertEquals(HotspotUpdateJobService.class.getName(), scheduler.getPendingJob(1).getService().getClassName());
		server.date = "2031-01-01 00:00:00";

		HotspotUpdateJobService job = Robolectric.setupService(HotspotUpdateJobService.class);
		// Only job id 1 is given; the other JobParameters arguments are null, empty, zero or
		// false. onStartJob returning true means the work goes on asynchronously and ends with a
		// later jobFinished call.
		assertTrue(job.onStartJob(new JobParameters(null, null, 1, new PersistableBundle(), null, null, 0, false, false, false, null, null, null)));
		// Wait for that jobFinished call.
		assertTrue(AppRun.waitFor(() -> shadowOf(job).getIsJobFinished(), 10000));
		// false means the job finished without asking the scheduler to run it again.
		assertEquals(false, shadowOf(job).getIsRescheduleNeeded());
		// The job also leaves a pending job under id 2.
		assertNotNull(scheduler.getPendingJob(2));
		// The parse throws ParseException unless preference str holds a timestamp in Date.toString
		// form, so the empty default would fail the test.
		new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy").parse(PreferenceManager.getDefaultSharedPreferences(app).getString("str", ""));

		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(HotspotUpdateJobService.HOTSPOT_UPDATE_NOTIFICATION_ID);
		assertEquals("A new version of the Hotspot Directory is available for download.", shadowOf(n).getContentText());
		// send() fires the PendingIntent. The activity it starts is then built from that same
		// intent.
		n.contentIntent.send();
		Activity update = Robolectric.buildActivity(ItemDetailActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		assertTrue(AppRun.waitFor(() -> ((TextView) update.findViewById(R.id.text_database_status)).getText().toString().startsWith("A newer Hotspot Directory, published 2031-01-01"), 10000));
	}
}
