package com.att.agnclient.NativeVpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.att.wificlient.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SSL VPN tunnel from the home screen, through the service-manager and gateway stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {
	private VpnRun run;


	@After
	public void tearDown() throws Exception {
		if (run != null) run.stop();
	}

	@Test
	public void connectBringsTheTunnelUp() throws Exception {
		run = new VpnRun("127.0.0.1");
		run.connect();
		assertTrue(AppRun.waitFor(() -> "Connected to VPN".equals(run.dashboard()), 30000));
		assertTrue(VpnRun.connected());
		assertNotNull(shadowOf(NativeVpnService.getInstance()).getLastForegroundNotification());
		assertEquals("[127.0.0.1 acme.alice 0]", run.gateway.logins.toString());
	}
}
