/*
 * One Robolectric test, run with ShadowSignalLevel installed. It opens the home screen, pushes
 * signal readings through the TelephonyManager shadow, and reads the stored level back from
 * AppSettings as a string.
 */
package com.att.agnclient.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.wifinetwork.ShadowSignalLevel;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

/** The home screen follows the phone's mobile signal; the level it stores is what AppSettings hands on to the connection records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSignalLevel.class)
public class MobileSignalStrengthListenerTest {
	@Test
	public void mobileSignalIsStoredAsItsLevel() {
		// The home screen is opened first so its listener is in place before any reading arrives.
		AppRun.home();
		TelephonyManager tm = (TelephonyManager) AGNCApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// the phone reports a GSM signal of -81 dBm (16 ASU): 40 % on the app's scale, as for a Wi-Fi signal of -81 dBm
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-81).build())).build());
		assertEquals("40", AppSettings.getLastKnownMobileSignalStrength());
		// a reading without a GSM signal (unknown, 99 ASU) keeps the last level
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
		assertEquals("40", AppSettings.getLastKnownMobileSignalStrength());
	}
}
