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
		 int asu = signalStrength.getGsmSignalStrength();
		 // 99 means the GSM reading is unknown, so the last known value is kept.
		 if (asu == 99) {
			 return;
		 }
		 int strengthDbm = 2 * asu - 113;
		 int strengthPcnt = AccessPoint.getSignalStrengthPercentage(strengthDbm);
		 // Stored as a decimal string, so readers must parse it back into a number.
		 AppSettings.setLastKnownMobileSignalStrength(Integer.toString(strengthPcnt));
	 }
}
