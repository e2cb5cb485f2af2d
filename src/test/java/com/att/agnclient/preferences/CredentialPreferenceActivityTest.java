/*
 * Drives the settings hub through PrefScreens, then uses a VpnRun dashboard to check how the
 * chosen access type changes what Connect does. The accessType helper stops the home activity,
 * changes the preference in the hub, restarts home and waits for its Connect button, so each login
 * runs with the type just picked. Servers a test created are stopped after it.
 */
package com.att.agnclient.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.preference.ListPreference;
import android.view.View;

import com.att.agnclient.NativeVpn.VpnRun;
import com.att.agnclient.userAuthentication.ChangePasswordDialog;
import com.att.agnclient.wifiConnection.AutoReconnectWifiPrefAct;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.HotspotServer;

@RunWith(RobolectricTestRunner.class)
public class CredentialPreferenceActivityTest {
	private VpnRun run;
	private HotspotServer probe;

	@After
	public void stopStandIns() throws Exception {
		// A test creates at most one of each; the null checks skip the ones it did not create.
		if (run != null) run.stop();
		if (probe != null) probe.stop();
	}

	@Test
	public void hubShowsAccountAndAccessTypeAndOpensItsEntries() {
		Activity hub = PrefScreens.settings(AppRun.home().get());
		ListPreference type = (ListPreference) PrefScreens.find(hub, "pref_access_type");
		// Nothing is stored yet, so the summary shows Default.
		assertEquals("Default", type.getSummary());
		assertEquals("acme", PrefScreens.type(hub, "pref_account", "acme"));
		assertEquals("bob", PrefScreens.type(hub, "pref_user", "bob"));
		// The SSL VPN library loads here, so its access types are offered too (no IPSec library exists)
		assertArrayEquals(new String[]{"Default", "Internet", "Managed VPN-SSL", "Managed VPN-SSL DualAccess"}, type.getEntries());
		PrefScreens.choose(hub, "pref_access_type", "Internet");
		assertEquals("Internet", type.getSummary());
		assertEquals(AGNCApp.AccessType.INTERNET, AppSettings.getAccessType());
		// The account and user typed above combine as acme.bob.
		assertEquals("acme.bob", AppSettings.getAcctDotUserID());

		PrefScreens.tap(hub, "pref_auto_reconnect_settings");
		assertNotNull(PrefScreens.started(hub, AutoReconnectWifiPrefAct.class));
		PrefScreens.tap(hub, "pref_hotspot_dir_settings");
		assertNotNull(PrefScreens.started(hub, HotspotDirSettingsAct.class));
		PrefScreens.tap(hub, "pref_change_password");
		assertTrue(((DialogFragment) hub.getFragmentManager().findFragmentByTag(ChangePasswordDialog.TAG)).getDialog().isShowing());
	}

	/** Connect on the dashboard with the access type picked in the hub: Managed VPN-SSL asks for the VPN consent (declined here), Internet runs the Internet login. */
	@Test
	public void accessTypeDecidesWhatConnectDoes() throws Exception {
		probe = new HotspotServer(0);
		probe.online = true;
		// Points the Internet probe at the HotspotServer, which answers as online, so the Internet
		// login can reach Connected to Internet.
		AppSettings.getSharedPreferences().edit().putString("pref_probe_url", probe.base() + "/").commit();
		run = new VpnRun("127.0.0.1");
		accessType("Managed VPN-SSL");
		run.login();
		ShadowActivity.IntentForResult consent;
		while ((consent = shadowOf(run.activity()).getNextStartedActivityForResult()).requestCode != 303) ;
		shadowOf(run.activity()).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
		// Declining consent ends the attempt before any login request, so the SMX server records
		// no user.
		assertNull(run.smx.lastUser);

		View connect = accessType("Internet");
		run.login();
		assertTrue(AppRun.waitFor(() -> "disconnect".equals(connect.getTag()) && "Connected to Internet".equals(run.dashboard()), 20000));
		assertEquals(VpnRun.ACCT + "." + VpnRun.USER, run.smx.lastUser);
		// The Internet login goes to SMX only; the gateway receives no login.
		assertTrue(run.gateway.logins.isEmpty());
	}

	/** Picks the access type in the settings hub and goes back to the dashboard; its Connect button, once it can be tapped. */
	private View accessType(String type) {
		// Home is paused and stopped before the hub opens, then restarted, started and resumed
		// after back, as when leaving for settings and returning.
		run.home.pause().stop();
		Activity hub = PrefScreens.settings(run.activity());
		PrefScreens.choose(hub, "pref_access_type", type);
		hub.onBackPressed();
		run.home.restart().start().resume();
		View connect = run.activity().findViewById(R.id.conn_btn);
		// The button is ready once it is enabled and tagged connect; the tag becomes disconnect
		// once connected, which the test waits on.
		assertTrue(AppRun.waitFor(() -> connect.isEnabled() && "connect".equals(connect.getTag()), 10000));
		return connect;
	}
}
