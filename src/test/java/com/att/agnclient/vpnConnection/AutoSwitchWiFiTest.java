/*
 * Robolectric tests that drive the auto-switch from mobile data to a hotspot. vpnUp writes the
 * auto-switch settings and connects over mobile data. hotspotAppears starts a local hotspot server
 * and reports a scan that finds it. serviceStarted passes each start of the scheduler service to a
 * single ServiceController. The tests move the main looper forward by the configured interval to
 * reach the rescan. The fields share the hotspot, the VPN run and the service controller across
 * these helpers, and tearDown releases whichever of them a test created.
 */
package com.att.agnclient.vpnConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.att.agnclient.NativeVpn.VpnRun;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.wifinetwork.DeviceNet;
import com.att.agnclient.wifinetwork.ShadowSignalLevel;
import com.att.agnclient.wifinetwork.WifiNetworkModel;
import com.att.wificlient.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import standin.HotspotServer;

/** On mobile data with the VPN up, a known hotspot comes in range: the app switches to it, as its auto-switch settings say. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignalLevel.class)
public class AutoSwitchWiFiTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HotspotServer hotspot;
	private VpnRun run;
	/**
	 * Created on the first serviceStarted and reused afterwards, so every later start reaches the
	 * same scheduler instance as another onStartCommand.
	 */
	private ServiceController<AutoSwitchWiFiScheduler> asw;

	@Before
	public void setUp() {
		// each test is a new app: the Wi-Fi model registers its receiver with it again, as in a new process
		ReflectionHelpers.setField(WifiNetworkModel.getInstance(), "mInitialized", false);
	}

	@After
	public void tearDown() throws Exception {
		// Releases in reverse order of creation (service, then VPN, then hotspot), each only if
		// the test got far enough to create it.
		if (asw != null) asw.destroy();
		if (run != null) run.stop();
		if (hotspot != null) hotspot.stop();
	}

	/** The service the app started, as the system runs it (the first start creates it). */
	private void serviceStarted() {
		// Started services are queued in order; the loop skips starts of other services until it
		// reaches the scheduler's intent.
		Intent i;
		do i = shadowOf(app).getNextStartedService();
		while (!i.getComponent().getClassName().equals(AutoSwitchWiFiScheduler.class.getName()));
		if (asw == null) asw = Robolectric.buildService(AutoSwitchWiFiScheduler.class, i).create();
		// Every start uses flags 0 and start id 1.
		asw.withIntent(i).startCommand(0, 1);
	}

	/** The service manager turns auto-switch on (prompt Y or N, this interval in seconds); the VPN is up over mobile data. */
	private void vpnUp(String prompt, int interval) throws Exception {
		DeviceNet.onMobileData();
		run = new VpnRun("127.0.0.1");
		// The interval is cast to a byte, which keeps only its low 8 bits; the 30 and 60 used here
		// fit unchanged.
		run.smx.settings.text(0x3B, "Y").text(0x3C, prompt).item(0x3F, (byte) 0, (byte) interval);
		run.connect();
		assertTrue(AppRun.waitFor(VpnRun::connected, 30000));
	}

	/** With the VPN up, the hotspot comes in range and is scanned again after the interval. */
	private void hotspotAppears(String prompt) throws Exception {
		hotspot = new HotspotServer(0);
		hotspot.accounts.put(VpnRun.ACCT + "." + VpnRun.USER, 50);
		// The probe URL points at the local hotspot server, so the app's connectivity probe is
		// answered by it.
		AppSettings.getSharedPreferences().edit().putString("pref_probe_url", hotspot.base() + "/agnc/probe.html").commit();
		// An interval of 60 is what getAutoSwitchWiFiInterval returns below, so the looper is
		// idled exactly up to the scheduled rescan.
		vpnUp(prompt, 60);
		DeviceNet.scanFinds(DeviceNet.scan("attwifi", -50));
		// The first start follows the scan that finds the hotspot at -50; the second start, after
		// the idle, is the rescan.
		serviceStarted();
		// after the interval the app asks for a scan, and the device reports its results
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppSettings.getAutoSwitchWiFiInterval()));
		serviceStarted();
	}

	private AlertDialog dialog() {
		DialogFragment f = (DialogFragment) run.activity().getFragmentManager().findFragmentByTag(AutoSwitchWiFiDlgFrag.TAG);
		assertNotNull(f);
		return (AlertDialog) f.getDialog();
	}

	/** The VPN goes down, the device joins the hotspot, and the reconnect the app schedules logs in there and brings the VPN up over Wi-Fi. */
	private void switchesOverWiFi() throws Exception {
		// the app has the device associate with the hotspot (the host's Wi-Fi names it at once), then the device reports it joined
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// WifiInfo returns the SSID wrapped in quotes, hence the escaped quotes; the wait allows
		// up to 30 s.
		assertTrue(AppRun.waitFor(() -> "\"attwifi\"".equals(wm.getConnectionInfo().getSSID()), 30000));
		assertTrue(WifiNetworkModel.isDoingSelectForAutoSwitchWiFi());
		assertFalse(VpnRun.connected());
		DeviceNet.joins("attwifi");
		ReconnectRun.scheduledAndRun();
		assertTrue(VpnRun.connected());
		assertTrue(hotspot.online);
		// One login from the original connection over mobile data and one from the reconnect
		// through the hotspot.
		assertEquals(2, run.gateway.logins.size());
	}

	@Test
	public void yesSwitchesToTheHotspot() throws Exception {
		hotspotAppears("Y");
		// the prompt waits for an answer: the back key leaves it up
		dialog().onBackPressed();
		// Running pending work after the back key shows the dialog fragment is still there when it
		// is looked up again.
		AppRun.idle();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		switchesOverWiFi();
	}

	@Test
	public void noCancelsTheSwitch() throws Exception {
		hotspotAppears("Y");
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.idle();
		assertFalse(Controller.getInstance().isAutoSwitchWiFiScheduled());
		assertTrue(shadowOf(asw.get()).isStoppedBySelf());
		// Pausing and resuming the home activity checks that the declined prompt is not shown
		// again.
		run.home.pause().resume();
		assertNull(run.activity().getFragmentManager().findFragmentByTag(AutoSwitchWiFiDlgFrag.TAG));
		assertTrue(VpnRun.connected());
	}

	/**
	 * The scheduler scans again only when the interval (here 30 s) is over; the hotspot it was started for having faded under
	 * the threshold by then (another one in range still brings it the scan), it cancels.
	 */
	@Test
	public void rescanAfterTheIntervalCancelsForAFadedHotspot() throws Exception {
		vpnUp("Y", 30);
		DeviceNet.scanFinds(DeviceNet.scan("attwifi", -50));
		serviceStarted();
		// These scan results are what the rescan sees: the original hotspot has dropped to -80,
		// and a different network at -50 keeps the scan non-empty.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(
				Arrays.asList(DeviceNet.scan("attwifi", -80), DeviceNet.scan("AT&T Wi-Fi", -50)));
		// One second short of the 30 s interval, nothing has been started yet; the next second
		// brings the rescan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertNull(shadowOf(app).peekNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		serviceStarted();
		assertFalse(Controller.getInstance().isAutoSwitchWiFiScheduled());
		assertTrue(shadowOf(asw.get()).isStoppedBySelf());
	}

	@Test
	public void withoutPromptSwitchesAtOnce() throws Exception {
		hotspotAppears("N");
		assertNull(run.activity().getFragmentManager().findFragmentByTag(AutoSwitchWiFiDlgFrag.TAG));
		switchesOverWiFi();
	}
}
