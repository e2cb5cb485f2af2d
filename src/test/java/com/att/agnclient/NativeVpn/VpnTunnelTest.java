/*
 * Robolectric tests that drive the VPN connect flow through a VpnRun. A VpnRun holds the home
 * activity and a local gateway that records logins and open sessions. Each test builds its own
 * run, and tearDown stops it. The tests check the connect button's tag, the dashboard text,
 * notifications, the gateway's login log and the tunnel settings kept by ShadowVpnBuilder.
 * Connecting finishes asynchronously, so the tests poll with AppRun.waitFor for up to 30 or 60
 * seconds.
 */
package com.att.agnclient.NativeVpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.att.agnclient.controller.VpnDisconnectController;
import com.att.agnclient.home.ConnectionStatus.ErrorCode;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.vpnEventMonitoring.VpnEventMonitor;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shadows.ShadowVpnBuilder;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/** The SSL VPN tunnel from the home screen, through the service-manager and gateway stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {
	private VpnRun run;

	@After
	public void tearDown() throws Exception {
		// run stays null if a test failed before building one.
		if (run != null) run.stop();
	}

	private View button() {
		// The button's tag names its current action: "connect", "cancel" or "disconnect".
		return run.activity().findViewById(R.id.conn_btn);
	}

	private void connected(String... gateways) throws Exception {
		run = new VpnRun(gateways);
		run.connect();
		assertTrue(AppRun.waitFor(() -> "Connected to VPN".equals(run.dashboard()), 30000));
	}

	private boolean disconnected() {
		// All three must hold: the service is down, the button offers connect again, and the
		// gateway holds no session. A tunnel left open at the gateway therefore fails the check.
		return !VpnRun.connected() && "connect".equals(button().getTag()) && run.gateway.sessions() == 0;
	}

	private static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	private static String notificationText(int id) {
		return notification(id).extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void connectBringsTheTunnelUp() throws Exception {
		connected("127.0.0.1");
		assertTrue(VpnRun.connected());
		assertEquals("disconnect", button().getTag());
		Notification n = shadowOf(NativeVpnService.getInstance()).getLastForegroundNotification();
		assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
		// Each log entry reads gateway, user and the gateway's answer, which is 0 when accepted
		// and the refusal code otherwise.
		assertEquals("[127.0.0.1 acme.alice 0]", run.gateway.logins.toString());
		assertEquals(1, run.gateway.sessions());
		assertEquals("[address 10.8.0.2/32, dns 127.0.0.1, route 0.0.0.0/0]", ShadowVpnBuilder.tun.toString());
	}

	@Test
	public void cancelWhileConnectingLeavesNoTunnel() throws Exception {
		run = new VpnRun("127.0.0.1");
		// The latch keeps the gateway from answering the login, so the connect stays in progress
		// and the button shows cancel.
		run.gateway.hold = new CountDownLatch(1);
		run.connect();
		// Waits until the login has reached the gateway and the button can be clicked.
		assertTrue(AppRun.waitFor(() -> !run.gateway.logins.isEmpty() && button().isEnabled(), 30000));
		assertEquals("cancel", button().getTag());
		button().performClick();
		// Released only after the click, so the cancel lands while the login is still pending.
		run.gateway.hold.countDown();
		assertTrue(AppRun.waitFor(this::disconnected, 30000));
		assertEquals("operation has been canceled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void disconnectButtonTakesTheTunnelDown() throws Exception {
		connected("127.0.0.1");
		button().performClick();
		assertTrue(AppRun.waitFor(this::disconnected, 30000));
		assertEquals("VPN tunnel disconnected", notificationText(VpnEventMonitor.NOTIFICATION_CONNECTION));
		// tapping it opens the home screen
		PendingIntent tap = notification(VpnEventMonitor.NOTIFICATION_CONNECTION).contentIntent;
		assertEquals(NDHomeActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
	}

	/** The Disconnect action's intent (VpnEventMonitor gives it to the connected notification of other adapters). */
	@Test
	public void notificationDisconnectActionTakesTheTunnelDown() throws Exception {
		connected("127.0.0.1");
		Context app = RuntimeEnvironment.getApplication();
		// Starts the controller directly with flags 0 and start id 1.
		Robolectric.buildService(VpnDisconnectController.class, new Intent(app, VpnDisconnectController.class)).create().startCommand(0, 1);
		assertTrue(AppRun.waitFor(this::disconnected, 30000));
	}

	/** 311 (internal gateway error) lets the code try the next gateway; the last error is shown. */
	@Test
	public void gatewayRefusalShowsTheMappedErrorAfterTheNextGateway() throws Exception {
		run = new VpnRun("127.0.0.1", "127.0.0.2");
		// Both gateways answer every login with 311.
		run.gateway.refuse = 311;
		run.connect();
		assertTrue(AppRun.alert(run.activity(), 60000).startsWith(ErrorCode.VPN_ERROR_SERVER_INTERNAL.getErrorMsg()));
		// Both gateways were tried once each.
		assertEquals(2, run.gateway.logins.size());
		assertTrue(run.gateway.logins.toString().contains("127.0.0.1 acme.alice 311"));
		assertTrue(run.gateway.logins.toString().contains("127.0.0.2 acme.alice 311"));
		assertFalse(VpnRun.connected());
	}

	/** A session token the gateway doesn't know (345) ends the connect at the first gateway. */
	@Test
	public void badSessionTokenStopsAtTheFirstGateway() throws Exception {
		run = new VpnRun("127.0.0.1", "127.0.0.2");
		// An empty token map, so the gateway accepts no session token.
		run.gateway.tokens = new HashMap<>();
		run.connect();
		assertTrue(AppRun.alert(run.activity(), 60000).startsWith(ErrorCode.VPN_INVALID_USER_CREDENTIALS.getErrorMsg()));
		// Only one login was made: the second gateway was never tried.
		assertEquals(1, run.gateway.logins.size());
		assertTrue(run.gateway.logins.get(0).endsWith(" 345"));
	}
}
