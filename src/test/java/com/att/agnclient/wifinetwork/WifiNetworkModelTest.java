package com.att.agnclient.wifinetwork;

import static com.att.agnclient.wifinetwork.DeviceNet.scan;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.att.agnclient.home.AccessPoint;
import com.att.wificlient.AGNCApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Category and order of the hotspots in range. */
@RunWith(RobolectricTestRunner.class)
public class WifiNetworkModelTest {

	/** The device's hotspots in range: an operator one (directory), a partner one (unpublished settings), a known, a private and a third party one. */
	public static void hotspotsInRange() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance()).edit().putBoolean("pref_unpublished_wifi_enabled", true)
				.putString("pref_unpublished_ssid", "LoopHotspot").putString("pref_unpublished_method", "WISPR")
				.putString("pref_unpublished_login_template", "LOOP/%ACCOUNT%").commit();
		DeviceNet.wifi(false, scan("CoffeeShop", "[ESS]", -45), scan("HomeNet", "[WPA2-PSK-CCMP][ESS]", -60),
				scan("attwifi", "[ESS]", -75), scan("Office", "[WPA2-PSK-CCMP][ESS]", -50), scan("LoopHotspot", "[ESS]", -65),
				scan("AT&T Wi-Fi", "[ESS]", -40));
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"HomeNet\"";
		home.preSharedKey = "\"saved key\"";
		((WifiManager) AGNCApp.getInstance().getSystemService(Context.WIFI_SERVICE)).addNetwork(home);
	}

	/** The model's list of the hotspots in range: SSID, category and level of each. */
	private static String inRange() {
		ArrayList<AccessPoint> list = new ArrayList<>();
		WifiNetworkModel.getInstance().getInRangeAccessPoints(list);
		StringBuilder sb = new StringBuilder();
		for (AccessPoint ap : list) sb.append(ap.getSSID()).append(' ').append(ap.getCategory().name()).append(' ').append(ap.getLevel()).append(", ");
		return sb.toString();
	}

	@Test
	public void operatorHotspotsComeFirstThenTheOthersStrongestFirst() throws Exception {
		hotspotsInRange();
		assertEquals("AT&T Wi-Fi Att -40, attwifi Att -75, CoffeeShop ThirdParty -45, Office Private -50, HomeNet Known -60, LoopHotspot Partner -65, ",
				inRange());
	}

	/** Security makes only a third-party network private: a secured operator hotspot stays one, and so does an open one after it. */
	@Test
	public void aSecuredOperatorHotspotIsNotPrivate() throws Exception {
		DeviceNet.wifi(false, scan("attwifi", "[WPA2-EAP-CCMP][ESS]", -50), scan("AT&T Wi-Fi", "[ESS]", -40));
		assertEquals("AT&T Wi-Fi Att -40, attwifi Att -50, ", inRange());
	}
}
