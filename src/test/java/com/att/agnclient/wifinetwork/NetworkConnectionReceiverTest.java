package com.att.agnclient.wifinetwork;

import static com.att.agnclient.wifinetwork.DeviceNet.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnConnection.ReconnectRun;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;
import com.att.wificlient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.HotspotServer;
import standin.SmxServer;

/** What the app does on the device's Wi-Fi and connectivity broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignalLevel.class)
public class NetworkConnectionReceiverTest {
	/**
	 * Shared by the test and its helpers, so system services, shadows and started services all
	 * come from this one application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private HotspotServer hotspot;
	private SmxServer smx;
	private SmxServer.Account account;

	@Before
	public void setUp() throws Exception {
		hotspot = new HotspotServer(0);
		// The key must match the account and user that loggedInAt configures ("acct", "user");
		// with reply code 50 the hotspot login succeeds.
		hotspot.accounts.put("acct.user", 50);
		smx = new SmxServer(0);
		// The password has to match the one loggedInAt types into the login dialog.
		account = smx.add("acct.user", "secret");
		// Tests that need another service set it again before signing in; this runs before each
		// test, so it never carries over.
		account.service = 0x06; // Internet
	}

	@After
	public void tearDown() {
		hotspot.stop();
		smx.stop();
	}

	/** The account (its default service at the service manager Internet unless a test says) logs in at a hotspot from the home screen, with the hotspot and service-manager stand-ins. */
	private ActivityController<NDHomeActivity> loggedInAt(String ssid) throws Exception {
		AppSettings.getSharedPreferences().edit().putString("pref_probe_url", hotspot.base() + "/agnc/probe.html")
				.putString("pref_smx_address", "127.0.0.1:" + smx.port()).commit();
		AppSettings.configureAccessPrefs("acct", "user", null);
		DeviceNet.onMobileData();
		// Both hotspots are in range, so a later join of "AT&T Wi-Fi" is a move between two
		// hotspots the scan already lists.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(scan("attwifi", -50), scan("AT&T Wi-Fi", -60)));
		DeviceNet.joins(ssid);
		ActivityController<NDHomeActivity> hc = AppRun.home();
		NDHomeActivity home = hc.get();
		// Set after home(): per AppRun.home(AccessType), the first start resets the access type to
		// Default.
		AppSettings.setAccessType(AGNCApp.AccessType.INTERNET);
		// The button is enabled and tagged "connect" only once the screen is ready to log in; up
		// to 10 s of idling.
		assertTrue(AppRun.waitFor(() -> home.findViewById(R.id.conn_btn).isEnabled() && "connect".equals(home.findViewById(R.id.conn_btn).getTag()), 10000));
		home.findViewById(R.id.conn_btn).performClick();
		AppRun.idle();
		DialogFragment login = (DialogFragment) home.getFragmentManager().findFragmentByTag("LoginDialogFragment");
		((EditText) login.getDialog().findViewById(R.id.login_pwd)).setText("secret");
		login.getDialog().findViewById(R.id.positive).performClick();
		// The status reads this only after the logins at the hotspot and at the service manager
		// have both succeeded.
		assertTrue(AppRun.waitFor(() -> "Connected to Internet".equals(((TextView) home.findViewById(R.id.connect_type)).getText().toString()), 20000));
		return hc;
	}

	/** In the background the device moves to another hotspot: a reconnect is scheduled, and when it runs the app logs in there. */
	@Test
	public void accessPointChangeReconnects() throws Exception {
		// Pausing and stopping the home screen puts the app in the background for what follows.
		loggedInAt("attwifi").pause().stop();
		// Taken offline so that online on return proves a fresh login at the new hotspot, not the
		// earlier session.
		hotspot.online = false;
		DeviceNet.joins("AT&T Wi-Fi");
		ReconnectRun.scheduledAndRun();
		assertTrue(hotspot.online);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1 carries the new SSID in quotes.
		assertEquals("connected to \"AT&T Wi-Fi\"", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
	}

	/** The device reporting again the hotspot it is on (its name quoted, the app's not) is no change of access point: nothing is scheduled. */
	@Test
	public void sameAccessPointIsNoChange() throws Exception {
		loggedInAt("attwifi").pause().stop();
		DeviceNet.joins("attwifi");
		// With no alarm scheduled, no reconnect can run.
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}

	/** The account signed in at a hotspot (the service manager's reply turning auto-switch on if asked); then the device is on mobile data. */
	private void signedIn(boolean autoSwitch) throws Exception {
		// Added to the service manager's reply before login, so it is in place when the account
		// signs in.
		if (autoSwitch) smx.settings.text(0x3B, "Y");
		loggedInAt("attwifi").pause().stop();
		while (shadowOf(app).getNextStartedService() != null);
		// Back on mobile data, the only state from which a switch is asked for.
		DeviceNet.onMobileData();
	}

	/** What a scan finding these hotspots makes the app ask the auto-switch scheduler for ("ssid siglevel delay"), or null. */
	private String switchAsked(ScanResult... inRange) {
		DeviceNet.scanFinds(inRange);
		// The request is the next started service; none means the scan asked for nothing.
		Intent i = shadowOf(app).getNextStartedService();
		// A missing extra reads as 0, so a request without level or delay still shows in the
		// string.
		return i == null ? null : i.getStringExtra("ssid") + " " + i.getIntExtra("siglevel", 0) + " " + i.getIntExtra("delay", 0);
	}

	/** A preferred hotspot counts from the signal-level threshold (the service manager's) up; its interval goes along. */
	@Test
	public void signalLevelThreshold() throws Exception {
		// With these settings the request carries 70 as the level and 30 as the delay.
		smx.settings.item(0x3E, (byte) 70).item(0x3F, (byte) 0, (byte) 30);
		signedIn(true);
		// At -70 dBm the hotspot is under the threshold; at -67 dBm it passes.
		assertNull(switchAsked(scan("attwifi", -70)));
		assertEquals("attwifi 70 30", switchAsked(scan("attwifi", -67)));
	}

	/** The operator's hotspots come first, strongest first, then partner ones; one under the threshold (50 % unless the service manager says) is passed over, a third party one never taken. */
	@Test
	public void preferredHotspotChoice() throws Exception {
		signedIn(true);
		// These settings make LoopHotspot a partner hotspot.
		AppSettings.getSharedPreferences().edit().putBoolean("pref_unpublished_wifi_enabled", true).putString("pref_unpublished_ssid", "LoopHotspot")
				.putString("pref_unpublished_method", "WISPR").putString("pref_unpublished_login_template", "LOOP/%ACCOUNT%").commit();
		ScanResult coffee = scan("CoffeeShop", -40), partner = scan("LoopHotspot", -45);
		// Both operator hotspots qualify, so the stronger one (-60 beats -70) is taken; the
		// third-party CoffeeShop at -40 is ignored although it is strongest.
		assertEquals("AT&T Wi-Fi 50 60", switchAsked(coffee, partner, scan("attwifi", -70), scan("AT&T Wi-Fi", -60)));
		// At -80 dBm attwifi is under the default threshold, so the partner is taken; the default
		// delay is 60.
		assertEquals("LoopHotspot 50 60", switchAsked(coffee, partner, scan("attwifi", -80)));
		assertNull(switchAsked(coffee));
	}

	/** Only from mobile data: on Wi-Fi no switch is asked for. */
	@Test
	public void switchOnlyFromMobileData() throws Exception {
		signedIn(true);
		// Joining a Wi-Fi network leaves mobile data.
		DeviceNet.joins("CoffeeShop");
		assertNull(switchAsked(scan("attwifi", -50)));
	}

	/** Only with auto-switch on, which the service manager's reply did not turn on here. */
	@Test
	public void switchOnlyWithAutoSwitchOn() throws Exception {
		signedIn(false);
		assertNull(switchAsked(scan("attwifi", -50)));
	}

	/** For a VPN account (here one signed in at a hotspot, its VPN not up) only while its VPN is up. */
	@Test
	public void switchForAVpnAccountOnlyWhileItsVpnIsUp() throws Exception {
		account.service = 0x14; // SSL VPN
		signedIn(true);
		assertNull(switchAsked(scan("attwifi", -50)));
	}
}
