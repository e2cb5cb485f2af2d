package com.att.agnclient.wifinetwork;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

/** The device's networks as it reports them: its managers' state and the broadcasts the system sends. */
public final class DeviceNet {
	private DeviceNet() {
	}

	private static Context app() {
		return AGNCApp.getInstance();
	}

	private static WifiManager wm() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	/** Mobile data as the active network, Wi-Fi on and not connected, the hotspot directory installed. */
	public static void onMobileData() throws Exception {
		// Installs the hotspot directory from the app's assets.
		AGNCApp.getInstance().getDBManager().initDBFromAssets();
		wm().setWifiEnabled(true);
		active(ConnectivityManager.TYPE_MOBILE);
	}

	private static NetworkInfo active(int type) {
		// A connected, available network of this type.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ni);
		return ni;
	}

	/** An open hotspot in range at this level (dBm). */
	public static ScanResult scan(String ssid, int level) {
		return scan(ssid, "[ESS]", level);
	}

	/** A hotspot in range with these capabilities at this level (dBm). */
	public static ScanResult scan(String ssid, String capabilities, int level) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		// The BSSID comes from the low eight bits of the SSID's hash, so one SSID always gets one
		// BSSID; a hash ending in 0x3a gives "02:00:00:00:3a:01".
		r.BSSID = String.format("02:00:00:00:%02x:01", ssid.hashCode() & 0xff);
		r.capabilities = capabilities;
		r.level = level;
		return r;
	}

	/** The device's Wi-Fi as it reports it: the hotspot directory installed, these hotspots in range, on the first one if connected. */
	public static void wifi(boolean connected, ScanResult... inRange) throws Exception {
		AGNCApp.getInstance().getDBManager().initDBFromAssets();
		wm().setWifiEnabled(true);
		shadowOf(wm()).setScanResults(Arrays.asList(inRange));
		// Not connected: the device only reports what is in range.
		if (!connected) return;
		// Connected to the first hotspot in range.
		associate(inRange[0].SSID);
		active(ConnectivityManager.TYPE_WIFI);
	}

	/** Its network saved, Wi-Fi associated with this hotspot with an address. */
	private static WifiInfo associate(String ssid) throws Exception {
		WifiConfiguration c = new WifiConfiguration();
		// WifiConfiguration holds the SSID in quotes.
		c.SSID = "\"" + ssid + "\"";
		wm().addNetwork(c);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Same BSSID as the scan result for this SSID, whatever level it is given.
		shadowOf(info).setBSSID(scan(ssid, 0).BSSID);
		shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.5"));
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm()).setConnectionInfo(info);
		return info;
	}

	/** A scan finds these hotspots. */
	public static void scanFinds(ScanResult... inRange) {
		shadowOf(wm()).setScanResults(Arrays.asList(inRange));
		// Idling after the broadcast lets its receivers run before this returns.
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		AppRun.idle();
	}

	/** The device joins this hotspot: its network saved, Wi-Fi associated (at -60 dBm) with an address, the active network, the state broadcast. */
	public static void joins(String ssid) throws Exception {
		shadowOf(associate(ssid)).setRssi(-60);
		NetworkInfo ni = active(ConnectivityManager.TYPE_WIFI);
		// The broadcast carries the new active network.
		app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		AppRun.idle();
	}
}
