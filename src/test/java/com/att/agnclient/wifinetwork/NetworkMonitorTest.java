package com.att.agnclient.wifinetwork;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

import java.util.Collections;

/** The monitors log the network and its signal: the network callback the app registers at start, and the periodic worker the home screen enqueues. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignalLevel.class)
public class NetworkMonitorTest {
	private final Context app = AGNCApp.getInstance();

	/** The app's event log from a line written now on. */
	private static String logFrom(String mark) {
		String log = EventLog.getInstance().readContents(null);
		// If the mark is not found, indexOf gives -1 and the whole log is returned.
		return log.substring(Math.max(0, log.indexOf(mark)));
	}

	@Test
	public void networkCallbackRecordsTheWiFiSignal() throws Exception {
		// A name unique to this run, so lines that earlier tests left in the shared log cannot
		// match.
		String ssid = "Net" + System.nanoTime();
		DeviceNet.joins(ssid);
		// Written before the callbacks run, so logFrom returns only what they log.
		EventLog.getInstance().writeLn(ssid);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The app registers the callback at start; the test only invokes what is already
		// registered.
		assertTrue(shadowOf(cm).getNetworkCallbacks().stream().anyMatch(c -> c instanceof ConnectionStateMonitor));
		// Every registered callback is invoked by hand, as the platform would on a new network.
		for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onAvailable(cm.getActiveNetwork());
		String log = logFrom(ssid);
		assertTrue(log, log.contains("RSSI :-60, Quality : 60%"));
		// 3 of 5 is the framework's level for -60 dBm; without ShadowSignalLevel the level would
		// be fixed.
		assertTrue(log, log.contains("onAvailable \"" + ssid + "\" : 3/5"));
	}

	/** The job scheduler runs the enqueued work when its period comes, as WorkManager's schedulers start it: the cell's signal is logged. */
	@Test
	public void workerRecordsTheCellSignal() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A registered LTE cell at -97 dBm RSRP, which the worker logs as Good.
		shadowOf(tm).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
				.setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).build()).build()));
		AppRun.home();
		// The home screen enqueues one work item, tagged with the monitor's class name.
		WorkInfo work = WorkManager.getInstance(app).getWorkInfosByTag(CellularConnectionStateMonitor.class.getName()).get().get(0);
		String mark = "worker " + System.nanoTime();
		EventLog.getInstance().writeLn(mark);
		// Started directly by its id at generation 0, standing in for the scheduler's period; the
		// result arrives asynchronously, hence waitFor.
		WorkManagerImpl.getInstance(app).startWork(new StartStopToken(new WorkGenerationalId(work.getId().toString(), 0)));
		assertTrue(AppRun.waitFor(() -> logFrom(mark).contains("Good : LTE : -97"), 10000));
	}
}
