package com.att.agnclient.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;

/**
 * How the device reaches the Internet: over cellular, over the Wi-Fi access point (probe page
 * reachable), behind the access point's login page, or not at all.
 */
public class InternetStatus {

    private static final String TAG = "INTERNET_STATUS";

    public enum OnlineStatus {
        NOT_CONNECTED,
        CELLULAR,
        WIFI_NO_INTERNET,
        WIFI_ONLINE
    }

    private final AccessPoint mAccessPoint;
    /**
     * The status stays NOT_CONNECTED until the first getInternetReachability. The is…Connected
     * methods read the last result and never probe.
     */
    private OnlineStatus mStatus = OnlineStatus.NOT_CONNECTED;

    public InternetStatus(AccessPoint accessPoint) {
        mAccessPoint = accessPoint;
    }

    /**
     * Works out the status from the active network. Cellular counts as online without a probe;
     * on Wi-Fi the service manager probe decides (force = do not reuse a recent probe result).
     */
    @SuppressWarnings("deprecation")
    public OnlineStatus getInternetReachability(boolean force) {
        ConnectivityManager cm = (ConnectivityManager) AGNCApp.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the device counts as not connected.
        NetworkInfo active = (cm == null) ? null : cm.getActiveNetworkInfo();

        if (active == null || !active.isConnected()) {
            mStatus = OnlineStatus.NOT_CONNECTED;
        } else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
            mStatus = OnlineStatus.CELLULAR;
        } else if (active.getType() == ConnectivityManager.TYPE_WIFI) {
            // Unless a recent result is reused, this does HTTP, so it must not run on the main
            // thread.
            mStatus = new Gateway().probeSMXForInternet(force) ? OnlineStatus.WIFI_ONLINE : OnlineStatus.WIFI_NO_INTERNET;
        } else {
            // Other network types, such as Ethernet, count as not connected.
            mStatus = OnlineStatus.NOT_CONNECTED;
        }
        EventLog.getInstance().writeLn(TAG, "Internet status: " + mStatus
                + ((mAccessPoint == null) ? "" : " (access point " + mAccessPoint.getSSID() + ")"));
        return mStatus;
    }

    public boolean isCellularConnected() {
        return mStatus == OnlineStatus.CELLULAR;
    }

    /**
     * True only when the Internet is reachable through Wi-Fi; false behind a login page.
     */
    public boolean isWifiConnected() {
        return mStatus == OnlineStatus.WIFI_ONLINE;
    }
}
