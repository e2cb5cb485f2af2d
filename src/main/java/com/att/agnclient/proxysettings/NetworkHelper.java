package com.att.agnclient.proxysettings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Static helpers over system services; the context must be able to reach them.
 */
public abstract class NetworkHelper
{
	public static WifiManager getWifiManager(final Context context)
	{
		return (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}

	public static NetworkInfo getWifiNetworkInfo(final Context context)
	{
		return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	}

	public static NetworkInfo getMobileNetworkInfo(final Context context)
	{
		return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	}
	
	/**
	 * Not connected when the platform returns no Wi-Fi NetworkInfo, as on devices without Wi-Fi or
	 * newer releases where TYPE_WIFI lookups may be null.
	 */
	public static boolean isWifiConnected(Context c)
	{
		NetworkInfo info = NetworkHelper.getWifiNetworkInfo(c);
		
		if(info != null && info.isConnected())
			return true;
		
		return false;
	}
}
