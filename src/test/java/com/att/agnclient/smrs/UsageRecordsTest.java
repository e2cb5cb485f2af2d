package com.att.agnclient.smrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.controller.VpnConnectionController;
import com.att.agnclient.controller.WifiConnectionController;
import com.att.agnclient.focus.VpnFocusData;
import com.att.agnclient.focus.VpnFocusRecord;
import com.att.agnclient.focus.WifiFocusData;
import com.att.agnclient.focus.WifiFocusRecord;
import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnConnection.VpnConnection;
import com.att.agnclient.wifiConnection.WifiConnection;
import com.att.agnclient.wispr.HotspotProtocol;
import com.att.wificlient.AppRun;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.CollectorServer;
import standin.SmxServer;

/**
 * Usage records of a Wi-Fi hotspot session (WISPr login, service-manager authorization, logoff) and of a VPN
 * session, and their upload on the next connection change (the home screen's tryFocusUpload).
 */
@RunWith(RobolectricTestRunner.class)
public class UsageRecordsTest {
	private CollectorServer collector;
	private SmxServer smx;
	private HttpServer gateway;
	private AccessPoint hotspot;
	private Tunnel tunnel;
	private SharedPreferences prefs;

	/** Stands in for the tunnel (the adapters and the VPN gateway): the connect succeeds and is reported as NativeVpnService reports one. */
	public static class Tunnel extends NativeVpnService {
		@Override
		public ResultCode connectVpn(VpnConnection vpn, AccessPoint ap, boolean ignoreSmxDefault, SmxAuthorize.SmxServerType serverType,
				String account, String user, String groupId, String groupPassword, SmxAuthorize.ChallengeReply reply, StringBuilder verbose,
				String focusSessionId, Integer connAttempt, Boolean ccc, ConnectionStatus status, Integer connectCount) {
			status.setCompletionCode(ConnectionStatus.CompletionCode.COMPLETED);
			status.setState(ConnectionStatus.State.VPN_CONNECTED);
			status.setLastError(ConnectionStatus.ErrorCode.NO_ERROR);
			vpn.createVpnFocusConnectRecord(SmxProtocolUnit.SmxServiceType.VPN_SSL, status, "127.0.0.1", false, focusSessionId, 1, 1);
			return ResultCode.VPN_NO_ERROR;
		}

		@Override
		public ResultCode disconnectVpn() {
			return ResultCode.VPN_NO_ERROR;
		}
	}

	@Before
	public void setUp() throws Exception {
		AppRun.home();
		AppSettings.setSessionInfo(null); // a session token is kept in memory only: a new app has none
		collector = new CollectorServer(0);
		smx = new CollectorServer.Smx(0);
		smx.add("acct.user", "secret");
		// The hotspot's access gateway: the probe is answered with its WISPr login page
		gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String at = "http://127.0.0.1:" + gateway.getAddress().getPort();
		wispr("/probe", "<Redirect><MessageType>100</MessageType><ResponseCode>0</ResponseCode><LoginURL>" + at + "/login</LoginURL></Redirect>");
		wispr("/login", "<AuthenticationReply><MessageType>120</MessageType><ResponseCode>50</ResponseCode><LogoffURL>" + at + "/logoff</LogoffURL></AuthenticationReply>");
		wispr("/logoff", "<LogoffReply><MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply>");
		gateway.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("pref_probe_url", at + "/probe").putString("pref_smx_address", "127.0.0.1:" + smx.port())
				.putString("HOSTNAME", "127.0.0.1").putString("pref_collector_host", "127.0.0.1:" + collector.port())
				.putString("pref_account", "acct").putString("pref_user", "user").commit();
		hotspot = new AccessPoint(HotspotProtocol.WISPR, "ATT/%ACCOUNT%");
		hotspot.setSSID("attwifi");
		hotspot.setBSSID("00:11:22:33:44:55");
		tunnel = Robolectric.buildService(Tunnel.class).create().get();
	}

	@After
	public void tearDown() {
		collector.stop();
		smx.stop();
		gateway.stop(0);
	}

	private void wispr(String path, String xml) {
		gateway.createContext(path, ex -> {
			byte[] b = ("<html><!--<WISPAccessGatewayParam>" + xml + "</WISPAccessGatewayParam>--></html>").getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	/** A hotspot login, five minutes online, and the logoff, as WifiConnectionController starts them. */
	private void wifiSession() {
		wifi(new WifiConnection(new WifiConnectionController(), hotspot, AppSettings.getSmxServerType(), "acct", "user", "secret", "I", "dom", null),
				WifiConnection.RequestCode.WISPR_LOGIN);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		wifi(new WifiConnection(new WifiConnectionController(), hotspot), WifiConnection.RequestCode.WISPR_LOGOFF);
	}

	private void wifi(WifiConnection task, WifiConnection.RequestCode request) {
		task.execute(request);
		done(task);
	}

	/** A VPN connect or disconnect as the home screen asks the controller for it. */
	private void vpn(boolean connect) {
		if (connect) Controller.getInstance().vpnConnect(tunnel, "secret", null);
		else Controller.getInstance().vpnDisconnect(tunnel);
		done(VpnConnectionController.getVpnConnection());
	}

	/** Waits for the task and for the home screen's upload that its connection change started. */
	private static void done(AsyncTask<?, ?, ?> task) {
		assertTrue(AppRun.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED
				&& AGNCBaseActivity.getActiveInstance("NDHomeActivity.uploadFocus") == null, 30000));
	}

	private List<String> types() {
		return collector.lines.stream().map(l -> l.get(0)).collect(Collectors.toList());
	}

	@Test
	public void wifiAndVpnSessionsEachLeaveOneCompleteRecord() {
		collector.refuse = 503; // nothing is taken, so the records stay to be read
		wifiSession();
		vpn(true);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		vpn(false);

		List<SMRSRecord> records = new SMRSData().getAllConnectRecords();
		assertEquals(2, records.size());
		SMRSRecord v = records.get(0), w = records.get(1);
		for (SMRSRecord r : records) {
			assertTrue(r.getStart_datetime().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d"));
			assertTrue(r.getEnd_datetime().compareTo(r.getStart_datetime()) > 0);
			assertEquals("acct", r.getAccount());
			assertEquals("user", r.getUserid());
			assertEquals("0", r.getConnect_result());
		}
		assertEquals("W", w.getConnection_type());
		assertEquals("attwifi", w.getSsid());
		assertEquals("127.0.0.1", v.getVpn_server_address());

		WifiFocusRecord wcon = new WifiFocusData().getConnectRecords().get(0);
		WifiFocusRecord wdis = new WifiFocusData().getDisconnectRecords().get(0);
		assertEquals(wcon.ConId, wdis.ConId);
		assertEquals("acct user attwifi 0", wcon.Account + " " + wcon.UserId + " " + wcon.SSID + " " + wcon.ResultCode);
		assertEquals(300, wdis.Duration);
		VpnFocusRecord vcon = new VpnFocusData().getConnectRecords().get(0);
		VpnFocusRecord vdis = new VpnFocusData().getDisconnectRecords().get(0);
		assertEquals(vcon.ConId, vdis.ConId);
		assertEquals("acct user 127.0.0.1 0", vcon.Account + " " + vcon.UserId + " " + vcon.TunnelServer + " " + vcon.ReasonCode);
		assertTrue((vdis.EndDate + vdis.EndTime).compareTo(vcon.StartDate + vcon.StartTime) > 0);
	}

	@Test
	public void nextConnectionChangeUploadsFinishedRecordsAndKeepsThePendingOne() {
		wifiSession();
		assertEquals("127.0.0.1", AppSettings.getSMRSAddressList()); // the collectors the authorization reply listed
		vpn(true);

		assertEquals(1, collector.records.size());
		Map<Integer, String> w = collector.records.get(0);
		assertEquals("acct user W attwifi 0", w.get(7) + " " + w.get(8) + " " + w.get(9) + " " + w.get(40) + " " + w.get(15));
		assertTrue(w.get(6).compareTo(w.get(5)) > 0);
		assertNull(w.get(18)); // the app knows no public address: the local one is not sent as such
		assertEquals(List.of("WIFICON", "WIFIDIS"), types());
		assertEquals("acct user attwifi", String.join(" ", collector.lines.get(0).subList(16, 18)) + " " + collector.lines.get(0).get(26));
		assertEquals("127.0.0.1:" + collector.port(), prefs.getString("pref_focus_success_address", null));
		assertTrue(new SMRSData().getAllConnectRecords().isEmpty());
		assertTrue(new WifiFocusData().getConnectRecords().isEmpty());
		assertNotNull(new SMRSData().retrieveConnectRecord(AppSettings.getPendingSMRSConId()));
		assertEquals(1, new VpnFocusData().getConnectRecords().size());

		// A refusing collector leaves the finished VPN records for the next try
		collector.refuse = 503;
		vpn(false);
		assertEquals(1, collector.records.size());
		assertEquals(1, new SMRSData().getAllConnectRecords().size());
		assertEquals(1, new VpnFocusData().getDisconnectRecords().size());
		assertNull(prefs.getString("pref_focus_success_address", null));
		assertEquals("127.0.0.1:" + collector.port(), prefs.getString("pref_focus_collector_address", null));

		collector.refuse = 0;
		vpn(true);
		assertEquals(2, collector.records.size());
		Map<Integer, String> v = collector.records.get(1);
		assertEquals("acct user 127.0.0.1 0", v.get(7) + " " + v.get(8) + " " + v.get(17) + " " + v.get(15));
		assertEquals(List.of("WIFICON", "WIFIDIS", "VPNCON", "VPNDIS"), types());
		assertTrue(new SMRSData().getAllConnectRecords().isEmpty());
		assertTrue(new VpnFocusData().getDisconnectRecords().isEmpty());
	}
}
