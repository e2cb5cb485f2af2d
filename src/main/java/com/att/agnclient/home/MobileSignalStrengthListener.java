package com.att.agnclient.home;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.att.agnclient.preferences.AppSettings;

public class MobileSignalStrengthListener extends PhoneStateListener {
	 @Override
	 public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		 super.onSignalStrengthsChanged(signalStrength);
		 // The GSM reading is in ASU; the percentage helper takes dBm (dBm = 2 * ASU - 113), as ASU
		 // it gave 97 % for any signal.
		 int strengthDbm = 2 * signalStrength.getGsmSignalStrength() - 113;
		 int strengthPcnt = AccessPoint.getSignalStrengthPercentage(strengthDbm);
		 // Stored as a decimal string, so readers must parse it back into a number.
		 AppSettings.setLastKnownMobileSignalStrength(Integer.toString(strengthPcnt));
	 }
}
