/*
 * Runs a VPN session and a hotspot login through the home screen against local servers and checks
 * the usage records they leave. These are the SMRS connect records and the VPN and Wi-Fi focus
 * connect and disconnect records, plus their upload to the collector on a later connection change.
 * setUp registers the test account on the hotspot server, points the probe URL and collector host
 * at the local servers, and starts a VpnRun. Each test then calls vpnConnect, wifiLogin and
 * disconnect in sequence, and each of these waits through done until the dashboard shows its state
 * and the upload activity has gone. tearDown stops the run and both servers.
 */
package com.att.agnclient.smrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;

import com.att.agnclient.NativeVpn.VpnRun;
import com.att.agnclient.focus.VpnFocusData;
import com.att.agnclient.focus.VpnFocusRecord;
import com.att.agnclient.focus.WifiFocusData;
import com.att.agnclient.focus.WifiFocusRecord;
import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.wifinetwork.DeviceNet;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.CollectorServer;
import standin.HotspotServer;

/**
 * Usage records of a VPN session and of a Wi-Fi hotspot session run from the home screen, and their upload on the
 * next connection change (the home screen's tryFocusUpload).
 */
@RunWith(RobolectricTestRunner.class)
public class UsageRecordsTest {
	/**
	 * Setting refuse to a nonzero status makes the collector reject posts; records holds the items
	 * of accepted records, keyed by item number, and lines holds the accepted focus lines, each
	 * with its type first.
	 */
	private CollectorServer collector;
	private HotspotServer hotspot;
	private VpnRun run;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		collector = new CollectorServer(0);
		hotspot = new HotspotServer(0);
		// Registers the run's account in the account.user form on the hotspot server, so wifiLogin
		// can log in there.
		hotspot.accounts.put(VpnRun.ACCT + "." + VpnRun.USER, 50);
		prefs = AppSettings.getSharedPreferences();
		// Both preferences are committed before the VpnRun is built, so the app uses the local
		// servers from its first connection.
		prefs.edit().putString("pref_probe_url", hotspot.base() + "/agnc/probe.html")
				.putString("pref_collector_host", "127.0.0.1:" + collector.port()).commit();
		run = new VpnRun(new CollectorServer.Smx(0));
	}

	@After
	public void tearDown() throws Exception {
		if (run != null) run.stop();
		collector.stop();
		hotspot.stop();
	}

	private View button() {
		return run.activity().findViewById(R.id.conn_btn);
	}

	/** Waits for the dashboard and for the upload that its connection change started. */
	private void done(BooleanSupplier dashboard) {
		// The upload runs while an active instance is registered as NDHomeActivity.uploadFocus.
		// Waiting up to 30 seconds for that lookup to return null keeps the records from changing
		// under later assertions.
		assertTrue(AppRun.waitFor(() -> dashboard.getAsBoolean() && AGNCBaseActivity.getActiveInstance("NDHomeActivity.uploadFocus") == null, 30000));
	}

	private void vpnConnect() {
		run.connect();
		done(() -> "Connected to VPN".equals(run.dashboard()));
	}

	/** The device joins the hotspot; with Internet access chosen, Connect logs in there. */
	private void wifiLogin() throws Exception {
		DeviceNet.wifi(true, DeviceNet.scan("attwifi", -50));
		AppSettings.setAccessType(AGNCApp.AccessType.INTERNET);
		run.home.pause().resume();
		// Pause and resume make the home screen pick up the new network and access type; the
		// button must be enabled and tagged connect before the login can start.
		assertTrue(AppRun.waitFor(() -> button().isEnabled() && "connect".equals(button().getTag()), 10000));
		run.login();
		done(() -> "Connected to Internet".equals(run.dashboard()));
	}

	private void disconnect() {
		button().performClick();
		// A disconnect counts as complete only when the button offers connect again, the VPN
		// gateway holds no session and the hotspot server reports offline.
		done(() -> "connect".equals(button().getTag()) && run.gateway.sessions() == 0 && !hotspot.online);
	}

	private List<String> types() {
		return collector.lines.stream().map(l -> l.get(0)).collect(Collectors.toList());
	}

	@Test
	public void vpnAndWifiSessionsEachLeaveOneCompleteRecord() throws Exception {
		collector.refuse = 503; // nothing is taken, so the records stay to be read
		vpnConnect();
		// Advancing the shadow clock five minutes between connect and disconnect makes each end
		// time later than its start; the Wi-Fi disconnect Duration of 300 seconds comes from this
		// advance.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		disconnect();
		wifiLogin();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		disconnect();

		List<SMRSRecord> records = new SMRSData().getAllConnectRecords();
		assertEquals(2, records.size());
		// Records come back newest first: the Wi-Fi record at index 0 and the VPN record at index
		// 1.
		SMRSRecord w = records.get(0), v = records.get(1);
		for (SMRSRecord r : records) {
			assertTrue(r.getStart_datetime().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d"));
			// The yyyy-MM-dd-HH:mm:ss form sorts as text in time order, so compareTo can compare
			// the two times.
			assertTrue(r.getEnd_datetime().compareTo(r.getStart_datetime()) > 0);
			assertEquals(VpnRun.ACCT, r.getAccount());
			assertEquals(VpnRun.USER, r.getUserid());
			assertEquals("0", r.getConnect_result());
		}
		assertEquals("W", w.getConnection_type());
		assertEquals("attwifi", w.getSsid());
		assertEquals("127.0.0.1", v.getVpn_server_address());

		VpnFocusRecord vcon = new VpnFocusData().getConnectRecords().get(0);
		VpnFocusRecord vdis = new VpnFocusData().getDisconnectRecords().get(0);
		assertEquals(vcon.ConId, vdis.ConId);
		assertEquals("acme alice 127.0.0.1 0", vcon.Account + " " + vcon.UserId + " " + vcon.TunnelServer + " " + vcon.ReasonCode);
		assertTrue((vdis.EndDate + vdis.EndTime).compareTo(vcon.StartDate + vcon.StartTime) > 0);
		WifiFocusRecord wcon = new WifiFocusData().getConnectRecords().get(0);
		WifiFocusRecord wdis = new WifiFocusData().getDisconnectRecords().get(0);
		assertEquals(wcon.ConId, wdis.ConId);
		assertEquals("acme alice attwifi 0", wcon.Account + " " + wcon.UserId + " " + wcon.SSID + " " + wcon.ResultCode);
		assertEquals(300, wdis.Duration);
	}

	@Test
	public void nextConnectionChangeUploadsFinishedRecordsAndKeepsThePendingOne() throws Exception {
		vpnConnect();
		assertEquals("127.0.0.1", AppSettings.getSMRSAddressList()); // the collectors the authorization reply listed
		assertTrue(collector.records.isEmpty()); // the pending record stays

		// A refusing collector leaves the finished VPN records for the next try
		collector.refuse = 503;
		// The collector refuses the upload this disconnect starts. The finished SMRS record and
		// the VPN disconnect focus record remain, and only the collector address that was tried is
		// stored, not a success address.
		disconnect();
		assertTrue(collector.records.isEmpty());
		assertEquals(1, new SMRSData().getAllConnectRecords().size());
		assertEquals(1, new VpnFocusData().getDisconnectRecords().size());
		assertNull(prefs.getString("pref_focus_success_address", null));
		assertEquals("127.0.0.1:" + collector.port(), prefs.getString("pref_focus_collector_address", null));

		// With the collector accepting again, the Wi-Fi login's connection change uploads the
		// finished VPN records. The new Wi-Fi connect record stays pending and is found by the id
		// from getPendingSMRSConId.
		collector.refuse = 0;
		wifiLogin();
		assertEquals(1, collector.records.size());
		Map<Integer, String> v = collector.records.get(0);
		// Item numbers in the uploaded record: 7 account, 8 user, 17 VPN server address and 15
		// result code.
		assertEquals("acme alice 127.0.0.1 0", v.get(7) + " " + v.get(8) + " " + v.get(17) + " " + v.get(15));
		assertEquals(List.of("VPNCON", "VPNDIS"), types());
		assertEquals("127.0.0.1:" + collector.port(), prefs.getString("pref_focus_success_address", null));
		assertTrue(new SMRSData().getAllConnectRecords().isEmpty());
		assertTrue(new VpnFocusData().getDisconnectRecords().isEmpty());
		assertNotNull(new SMRSData().retrieveConnectRecord(AppSettings.getPendingSMRSConId()));
		assertEquals(1, new WifiFocusData().getConnectRecords().size());

		disconnect();
		button().performClick(); // Connect again: the login's session token is used, no password asked
		done(() -> "Connected to Internet".equals(run.dashboard()));
		// The reconnect is another connection change, so it uploads the finished Wi-Fi record and
		// its focus pair. Only the new session's connect focus record remains, giving one connect
		// record and no disconnect record.
		assertEquals(2, collector.records.size());
		Map<Integer, String> w = collector.records.get(1);
		assertEquals("acme alice W attwifi 0", w.get(7) + " " + w.get(8) + " " + w.get(9) + " " + w.get(40) + " " + w.get(15));
		assertNull(w.get(18)); // the app knows no public address: the local one is not sent as such
		assertEquals(List.of("VPNCON", "VPNDIS", "WIFICON", "WIFIDIS"), types());
		assertEquals("acme alice attwifi", String.join(" ", collector.lines.get(2).subList(16, 18)) + " " + collector.lines.get(2).get(26));
		assertEquals(1, new WifiFocusData().getConnectRecords().size());
		assertTrue(new WifiFocusData().getDisconnectRecords().isEmpty());
	}
}
