package com.att.agnclient.wifiConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.CheckBoxPreference;

import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.preferences.PrefScreens;
import com.att.wificlient.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoReconnectWifiPrefActTest {

	/** The service manager's auto-reconnect and auto-switch defaults, as the sign-in stores them. */
	private static void serverDefaults(boolean allowOverride) {
		AppSettings.setAutoReconnectDefault(true);
		AppSettings.setAutoSwitchWiFiEnabledDefault(true);
		AppSettings.setAutoSwitchWiFiUserPromptDefault(false);
		AppSettings.setAutoSwitchWiFiIntervalDefault(120);
		AppSettings.setAutoSwitchWiFiSignalLevelDefault(40);
		AppSettings.setAutoSwitchWiFiAllowUserOverride(allowOverride);
	}

	private static Activity open(Activity hub) {
		return PrefScreens.open(hub, "pref_auto_reconnect_settings", AutoReconnectWifiPrefAct.class);
	}

	@Test
	public void serverDefaultsShownAndUserChoicesStored() {
		serverDefaults(false);
		Activity hub = PrefScreens.settings(AppRun.home().get());
		Activity screen = open(hub);
		CheckBoxPreference override = (CheckBoxPreference) PrefScreens.find(screen, "pref_autoswitch_WiFi_user_override");
		assertFalse(override.isEnabled());
		assertTrue(((CheckBoxPreference) PrefScreens.find(screen, "pref_autoreconnect_user")).isChecked());
		assertFalse(((CheckBoxPreference) PrefScreens.find(screen, "pref_autoswitch_WiFi_prompt_user")).isChecked());
		assertEquals("120", PrefScreens.find(screen, "pref_autoswitch_WiFi_interval_user").getSummary());
		assertEquals("40", PrefScreens.find(screen, "pref_autoswitch_WiFi_signal_user").getSummary());
		assertFalse(PrefScreens.find(screen, "pref_autoswitch_WiFi_interval_user").isEnabled());

		AppSettings.setAutoSwitchWiFiAllowUserOverride(true);
		screen = open(hub);
		PrefScreens.tap(screen, "pref_autoswitch_WiFi_user_override");
		assertEquals("300", PrefScreens.type(screen, "pref_autoswitch_WiFi_interval_user", "300"));
		assertEquals("60", PrefScreens.type(screen, "pref_autoswitch_WiFi_signal_user", "60"));
		PrefScreens.tap(screen, "pref_autoswitch_WiFi_prompt_user");
		assertEquals(300, AppSettings.getAutoSwitchWiFiInterval());
		assertEquals(60, AppSettings.getAutoSwitchWiFiSignalLevel());
		assertTrue(AppSettings.getAutoSwitchWiFiUserPrompt());
		PrefScreens.tap(screen, "pref_autoreconnect_user");
		assertFalse(AppSettings.getAutoReconnectUserPref());
		assertFalse(AppSettings.getAutoSwitchWiFiEnabled());
	}

	/** Interval 2..3600 s and signal level 10..90 % are taken, values outside are refused with the screen's message. */
	@Test
	public void intervalAndSignalLevelBounds() {
		serverDefaults(true);
		Activity screen = open(PrefScreens.settings(AppRun.home().get()));
		PrefScreens.tap(screen, "pref_autoswitch_WiFi_user_override");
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
	}
}
