/*
 * Reads the device's current connectivity and identity details from Android system services and
 * the app object, and returns each as a string or ConnectionMode for display or reporting.
 * getCurrentMode sorts the active network into no connection, cellular, Wi-Fi or other, and builds
 * a ConnectionMode with an HTML label. For Wi-Fi, that label asks the Controller for the selected
 * access point only once the hotspot database is initialized. The identity getters wrap each
 * platform call in a catch-all and turn a null or a failure into a fixed default. Most carrier and
 * network getters also record their outcome in the shared EventLog.
 */
package com.att.agnclient.home;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class NetworkConnectionModel {

    /**
     * Event log shared by the carrier, network-type, roaming and operator-ID getters, taken from
     * the EventLog singleton when the model is constructed.
     */
    private EventLog sLog = EventLog.getInstance();

	private static final String TAG = NetworkConnectionModel.class.getSimpleName();

	/**
	 * get the status of current network
	 * TODO do some better estimation of current WLAN(e.g. other than connected
	 * and out of coverage, is signal strong or weak)
	 * @return the current connection mode
     */
	ConnectionMode getCurrentMode()
	{
		// A null result means there is no active default network; both the first branch and the
		// final setIsConnected guard depend on this.
		NetworkInfo networkInfo = ((ConnectivityManager)AGNCApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		ConnectionMode currentMode;
		if(networkInfo == null)
			currentMode = new ConnectionMode(ConnectionMode.Mode._no_connection, "no connection currently");
		else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
		{
			// The label is the platform type name and subtype name in bold HTML, joined by one
			// space.
			currentMode = new ConnectionMode(ConnectionMode.Mode._cellular_mode,
					"<b>" + networkInfo.getTypeName() + " " + networkInfo.getSubtypeName() + "</b>");
		}
		else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
		{

            AccessPoint selectedAccessPoint = null;
            // The Controller is consulted only after the hotspot database is initialized; before
            // that, the label falls back to blank SSID and category parts.
            if(AGNCApp.getHotspotDBInitialized())
            {
                Controller controller = Controller.getInstance();
                selectedAccessPoint = controller.getSelectedAccessPoint();
            }

            // The label is the SSID in bold, a line break, then the access point's category; each
            // part becomes a single space when no access point is selected.
            currentMode = new ConnectionMode(ConnectionMode.Mode._wifi_mode, "<b>" + (selectedAccessPoint==null? " " : selectedAccessPoint.getSSID()) + "</b>" + "<br/>" + (selectedAccessPoint==null? " " : selectedAccessPoint.getCategory().toString()));
		}
		else
			currentMode = new ConnectionMode(ConnectionMode.Mode._other_mode,
					"<b>" + networkInfo.getTypeName() + " " + networkInfo.getSubtypeName() + "</b>");

		// Skipped for the no-connection case, so that mode keeps the connected flag ConnectionMode
		// was built with; otherwise the flag mirrors whether the network is actually connected,
		// not just available.
		if(networkInfo != null)
			currentMode.setIsConnected(networkInfo.isConnected());


		return currentMode;
	}

	/**
	 * Reports whether the Wi-Fi radio is switched on, which is independent of whether a Wi-Fi
	 * network is connected.
	 */
	boolean isWifiEnbaled()
	{
		return ((WifiManager)AGNCApp.getInstance().getSystemService(
				Context.WIFI_SERVICE)).isWifiEnabled();
	}


	/**
	 * get device's IP
	 * @return device's IP
	 */
	String getLocalIP(){
		// Returned unchanged when no interface has a non-loopback IPv4 address or when the
		// interface enumeration throws.
		String ip ="0.0.0.0";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback IPv4 address in enumeration order.
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						// The address is rendered in dotted-decimal form.
						ip = inetAddress.getHostAddress();
						Log.d("smx","***** IP="+ ip);
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
			// An enumeration failure is only logged, and the default address is returned.
			Log.d("smx", ex.toString());
		}
		return ip;
	}

	/**
	 * get imei of the device
	 * @return imei
     */
    String getIMEI()
    {
        // An exception from the telephony call and a null device ID both end as an empty string.
        String imei = "";
        try {
            imei = ((TelephonyManager)AGNCApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();}
        catch (Exception e) {
            Log.e(TAG, "imei exception", e);
            imei = "";
        }
        if (imei == null) imei = "";
        return imei;
    }

    String getPhoneNumber()
    {
        String phone_num = "";
        try {
            phone_num = ((TelephonyManager)AGNCApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();}
        catch (Exception e) {
            phone_num = "";
        }

        // Strips formatting characters while keeping spaces; for example "+1(555)123-4567" becomes
        // "15551234567". Pattern.quote makes the plus a literal rather than a regex quantifier.
        if(phone_num != null)
            phone_num = phone_num.replaceAll(Pattern.quote("+"), "").replaceAll("\\-","").replaceAll("\\(","").replaceAll("\\)","").replaceAll("\\,","").replaceAll("\\#","").replaceAll("\\.","");

        if (phone_num == null) {
            Log.d("IC", "phone_num : no number");
            phone_num = "";
        } else {
            Log.d("IC", "phone_num : " + phone_num);
        }
        return phone_num;
    }

    String getAndroidId()
    {
        // NOT_ASSIGNED, rather than an empty string, marks an ID that could not be read or came
        // back null.
        String device_id = "NOT_ASSIGNED";
        try {
            device_id = Settings.Secure.getString(AGNCApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("IC", "device_id : " + device_id);}
        catch (Exception e) {
            device_id = "NOT_ASSIGNED";
        }

        if (device_id == null) {
            device_id = "NOT_ASSIGNED";
        }
        return device_id;
    }

    String getMacAddress()
    {
        String mac_address = "";
        // An exception anywhere in this chain, including a null connection info, leaves the empty
        // default.
        try {mac_address = ((WifiManager)AGNCApp.getInstance().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();}
        catch (Exception e) {
            Log.e("IC", "imei exception", e);
            mac_address = "";
        }
        Log.d("IC", "mac_address: " + mac_address);

        if (mac_address == null) {
            mac_address="";
        }

        return mac_address;
    }

    String getSerialNumber()
    {
        String serialNo = "";
        try {
            // A null field value is normalised to an empty string below.
            serialNo = Build.SERIAL;
        } catch (Exception e) {
            serialNo = "";
        }
        if (serialNo == null) {
			serialNo = "";
        }
        return serialNo;
    }

	String getNetworkProvider()
	{
		String networkOperatorName = "";
		try{
			TelephonyManager telephonyManager = ((TelephonyManager)AGNCApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
			networkOperatorName = telephonyManager.getNetworkOperatorName();

			//carrier name might not be reliable, since this device is on CDMA network
			if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
				sLog.writeLn(TAG, "carrier name might not be reliable, since this device is on CDMA network");
		}catch(Exception e)
		{
			sLog.writeLn(TAG, "cannot get carrier name, " + e.toString());
		}
		// Logged even after a failure, in which case the name is empty.
		sLog.writeLn(TAG, "carrier name: " + networkOperatorName);
		return networkOperatorName;

	}

	String getMobileNetworkType()
	{
		String mobileNetworkName = "";
		try{
			TelephonyManager telephonyManager = ((TelephonyManager)AGNCApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
			// On failure the result stays empty, which differs from the "Unknown" name returned
			// for code 0.
			mobileNetworkName =  getNameByNetworkTypeMagicNum( telephonyManager.getNetworkType());
		}catch(Exception e)
		{
			sLog.writeLn(TAG, "cannot get mobile network type, " + e.toString());
		}
		sLog.writeLn(TAG, "mobile network type: " + mobileNetworkName);
		return mobileNetworkName;
	}

    /**
     * get mobile roaming status
     * @return 'Y' if roaming, 'N' otherwise.
     */
    public String getMobileRoaming()
    {
        // Reads the roaming flag of whichever network is currently active; with no active network,
        // or on an exception, the answer stays N.
        String roaming = "N";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) AGNCApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            final android.net.NetworkInfo mobileNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (mobileNetworkInfo != null && mobileNetworkInfo.isRoaming()) {
                roaming = "Y";
            }

        } catch (Exception e) {
            sLog.writeLn(TAG,"check is roaming: " + e.toString());
        }
        sLog.writeLn(TAG, "check is roaming: " + roaming);
        return roaming;
    }

	public String getMobileNetworkOperatorId()
	{
		String operatorId = "";
		
		try
		{
			final TelephonyManager telephonyManager = ((TelephonyManager)AGNCApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
			 // On failure the empty default is returned and the error goes to the EventLog, while
			 // the value itself is written only to logcat.
			 operatorId = telephonyManager.getNetworkOperator();
		}
		catch (Exception e)
		{
			sLog.writeLn(TAG,"exception while retrieving Mobile Network Operator Id: " + e.toString());
		}
		Log.d(TAG, "MobileNetworkOperatorId : " + operatorId);
		return operatorId;
	}

	/**
	 * map the network type number returned by TelephonyManager.getNetworkType()
	 * to a human readable string
	 * @return name of the network type
     */
	private String getNameByNetworkTypeMagicNum(int type)
	{
		// Codes are matched one by one, not in order; any code without a case yields "Unknown new
		// type", e.g. 13 gives "LTE" while 16 gives "Unknown new type".
		switch (type)
        {
            case 0:
                return "Unknown";

            case 1:
                return "GPRS";

            case 2:
                return "EDGE";

            case 4:
                return "CDMA";

            case 5:
                return "EVDO rev. 0";

            case 6:
                return "EVDO rev. A";

            case 7:
                return "1xRTT";

            case 3:
                return "UMTS";

            case 8:
                return "HSDPA";

            case 9:
                return "HSUPA";

            case 10:
                return "HSPA";

            case 11:
                return "iDen";

            case 12:
                return "EVDO rev. B";

            case 14:
                return "eHRPD";

            case 13:
                return "LTE";

            case 15:
                return "HSPA+";
        }
        return "Unknown new type";
	}


}
