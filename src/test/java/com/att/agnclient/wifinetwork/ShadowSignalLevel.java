package com.att.agnclient.wifinetwork;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Wi-Fi as the host gives it, but signal levels computed from the signal by the framework's own code (the host's give one fixed level). */
@Implements(WifiManager.class)
public class ShadowSignalLevel extends ShadowWifiManager {
	@Implementation
	protected static int calculateSignalLevel(int rssi, int numLevels) {
		// @Direct calls WifiManager's real method, not this shadow, so the call does not recurse
		// back here.
		return reflector(Framework.class).calculateSignalLevel(rssi, numLevels);
	}

	/**
	 * Gives reflector access to the framework's own static method.
	 */
	@ForType(WifiManager.class)
	interface Framework {
		@Static
		@Direct
		int calculateSignalLevel(int rssi, int numLevels);
	}
}
