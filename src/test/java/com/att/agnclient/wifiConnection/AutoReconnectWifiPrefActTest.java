/*
 * Checks the auto-reconnect settings screen after a VPN sign-in whose service-manager reply
 * carried Wi-Fi defaults. signedIn() sets those reply items, connects and returns the settings
 * hub; open() goes from there to the auto-reconnect screen. One test reads the defaults with the
 * override not allowed; the other allows it and stores user values, including refused ones at the
 * bounds. run is stopped after each test.
 */
package com.att.agnclient.wifiConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.CheckBoxPreference;

import com.att.agnclient.NativeVpn.VpnRun;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.preferences.PrefScreens;
import com.att.wificlient.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Preferences are reached by key through PrefScreens, and the stored results are read back through
 * AppSettings.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoReconnectWifiPrefActTest {
	private VpnRun run;

	@After
	public void tearDown() throws Exception {
		if (run != null) run.stop();
	}

	/**
	 * The settings hub after a sign-in (a VPN connect) whose reply gave the service manager's defaults: auto-reconnect on,
	 * auto-switch on without prompt, interval 120 s, signal level 40 %, the user's override allowed or not.
	 */
	private Activity signedIn(boolean allowOverride) throws Exception {
		run = new VpnRun("127.0.0.1");
		// The items are added to the server's reply before connect so that this sign-in delivers
		// them; only one of them depends on allowOverride.
		run.smx.settings.text(0x3B, "Y").text(0x3C, "N").text(0x3D, allowOverride ? "Y" : "N").item(0x3E, (byte) 40).item(0x3F, (byte) 0, (byte) 120);
		run.connect();
		assertTrue(AppRun.waitFor(VpnRun::connected, 30000));
		return PrefScreens.settings(run.activity());
	}

	private static Activity open(Activity hub) {
		return PrefScreens.open(hub, "pref_auto_reconnect_settings", AutoReconnectWifiPrefAct.class);
	}

	@Test
	public void serverDefaultsShown() throws Exception {
		Activity screen = open(signedIn(false));
		CheckBoxPreference override = (CheckBoxPreference) PrefScreens.find(screen, "pref_autoswitch_WiFi_user_override");
		// With the override not allowed, both the override box and the interval field are disabled
		// while showing the server's values.
		assertFalse(override.isEnabled());
		assertTrue(((CheckBoxPreference) PrefScreens.find(screen, "pref_autoreconnect_user")).isChecked());
		assertFalse(((CheckBoxPreference) PrefScreens.find(screen, "pref_autoswitch_WiFi_prompt_user")).isChecked());
		assertEquals("120", PrefScreens.find(screen, "pref_autoswitch_WiFi_interval_user").getSummary());
		assertEquals("40", PrefScreens.find(screen, "pref_autoswitch_WiFi_signal_user").getSummary());
		assertFalse(PrefScreens.find(screen, "pref_autoswitch_WiFi_interval_user").isEnabled());
	}

	/** With the override allowed, the user's choices are stored; interval 2..3600 s and signal level 10..90 % are taken, values outside are refused with the screen's message. */
	@Test
	public void userChoicesStoredWithinBounds() throws Exception {
		Activity screen = open(signedIn(true));
		// Ticking the override is what makes the fields below editable and stored.
		PrefScreens.tap(screen, "pref_autoswitch_WiFi_user_override");
		assertEquals("300", PrefScreens.type(screen, "pref_autoswitch_WiFi_interval_user", "300"));
		assertEquals("60", PrefScreens.type(screen, "pref_autoswitch_WiFi_signal_user", "60"));
		PrefScreens.tap(screen, "pref_autoswitch_WiFi_prompt_user");
		assertEquals(300, AppSettings.getAutoSwitchWiFiInterval());
		assertEquals(60, AppSettings.getAutoSwitchWiFiSignalLevel());
		assertTrue(AppSettings.getAutoSwitchWiFiUserPrompt());

		// Each row holds a key, the lowest and highest accepted values, one value below and one
		// above the range, and the refusal message. For the interval: "2" and "3600" are stored
		// with no toast; "1" and "3601" bring the message and leave "3600", the last accepted
		// value, stored.
		String[][] cases = {{"pref_autoswitch_WiFi_interval_user", "2", "3600", "1", "3601", "Interval must be between 2 and 3600"},
				{"pref_autoswitch_WiFi_signal_user", "10", "90", "9", "91", "Signal strength must be between 10 and 90"}};
		for (String[] c : cases) {
			for (int i = 1; i <= 4; i++) {
				ShadowToast.reset();
				PrefScreens.type(screen, c[0], c[i]);
				assertEquals(i <= 2 ? null : c[5], ShadowToast.getTextOfLatestToast());
				assertEquals(i <= 2 ? c[i] : c[2], AppSettings.getSharedPreferences().getString(c[0], ""));
			}
		}
		// Turning auto-reconnect off also turns auto-switch off.
		PrefScreens.tap(screen, "pref_autoreconnect_user");
		assertFalse(AppSettings.getAutoReconnectUserPref());
		assertFalse(AppSettings.getAutoSwitchWiFiEnabled());
	}
}
