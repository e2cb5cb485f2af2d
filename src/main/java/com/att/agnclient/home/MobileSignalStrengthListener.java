package com.att.agnclient.home;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.att.agnclient.preferences.AppSettings;

public class MobileSignalStrengthListener extends PhoneStateListener {
	 @Override
	 public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		 super.onSignalStrengthsChanged(signalStrength);
		 // The GSM reading is an ASU-style value rather than true dBm, despite the variable name.
		 // It is passed to the percentage helper unchanged.
		 int strengthDbm = signalStrength.getGsmSignalStrength();
		 int strengthPcnt = AccessPoint.getSignalStrengthPercentage(strengthDbm);
		 // Stored as a decimal string, so readers must parse it back into a number.
		 AppSettings.setLastKnownMobileSignalStrength(Integer.toString(strengthPcnt));
	 }
}
