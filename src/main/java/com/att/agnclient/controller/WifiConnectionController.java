package com.att.agnclient.controller;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.wifiConnection.WifiConnection;
import com.att.agnclient.wifinetwork.WifiNetworkModel;
import com.att.wificlient.AGNCApp;

import java.util.ArrayList;

/**
 * WifiConnectionController is the subcontroller that is responsible for managing
 * WifiConnection and WifiNetworkModel, including querying for AccessPoints,
 * connecting to AccessPoints, and providing connection status updates.
 * 
 */
public class WifiConnectionController {
    private static final String TAG = "WIFI_CONNECT_CTRL";

    /**
     * Shared across instances; login and logoff reuse it only after the previous task has
     * FINISHED, so at most one of those runs at a time.
     */
    private static WifiConnection wifiConnection = null;

    public static WifiConnection getWifiConnection() {
        return wifiConnection;
    }



    /**
     * Ask the Wi-Fi connector to select the WLAN Access Point with the given
     * SSID.
     * 
     * @param ap
     *            the AccessPoint
     */
    public void select(AccessPoint ap) {
        WifiNetworkModel wifiNetwork = WifiNetworkModel.getInstance();
        // The network model is initialized before every select so the selection never runs on an
        // uninitialized model.
        wifiNetwork.initialize();
        try {
            // Select is done with WPS off, no passkey and favorite set; failures are only logged,
            // so callers get no error.
            wifiNetwork.select(ap, false, null, true);
        }
        catch (Exception select) {
            EventLog.getInstance().writeLn(
                    "select hotsopt:"
                            + (ap == null ? "null" : ap.getSSID())
                            + " exception: "
                            + select.getLocalizedMessage(), true);
        }
    }



    /**
     * Ask the Wi-Fi connector to connect the Wi-Fi Access Point with the given
     * SSID using the given passkey.
     * 
     * @param ap
     *            the AccessPoint
     * @param passkey
     *            the passkey
     */
    public void connect(AccessPoint ap, String passkey) {
        WifiNetworkModel wifiNetwork = WifiNetworkModel.getInstance();
        wifiNetwork.initialize();
        try {
            // Same as select but supplies the passkey; exceptions are logged, not rethrown.
            wifiNetwork.select(ap, false, passkey, true);
        }
        catch (Exception select) {
            EventLog.getInstance().writeLn(
                    "select hotsopt:"
                            + (ap == null ? "null" : ap.getSSID())
                            + " exception: "
                            + select.getLocalizedMessage(), true);
        }
    }



    /**
     * Ask the Wi-Fi connector to select the WLAN Access Point with the given
     * SSID.
     * 
     * @param ap
     *            the AccessPoint
     * @param useWps
     *            the use WPS flag
     * @param passkey
     *            the passkey
     * @param favorite
     *            Favorite Network flag
     */
    public void connect(AccessPoint ap, boolean useWps, String passkey,
            boolean favorite) {
        WifiNetworkModel wifiNetwork = WifiNetworkModel.getInstance();
        wifiNetwork.initialize();
        try {
            wifiNetwork.select(ap, useWps, passkey, favorite);
        }
        catch (Exception select) {
            EventLog.getInstance().writeLn(
                    "select hotsopt:"
                            + (ap == null ? "null" : ap.getSSID())
                            + " exception: "
                            + select.getLocalizedMessage(), true);
        }
    }



    /**
     * Start a WISPr protocol request to login.
     * 
     * @param password
     *            the password
     * @param domain
     *            the domain name
     */
    public void login(String password, String domain) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());

        String account = sharedPref.getString("pref_account", "");
        String name = sharedPref.getString("pref_user", "");

        AGNCApp.AccessType type = AppSettings.getAccessType();
        // The stored access type picks the service login string; any other or null type falls back
        // to the mobile default service.
        String mobility = (type == AGNCApp.AccessType.SSLT ? SmxProtocolUnit.SmxServiceType.VPN_SSL.loginString() 
                : type == AGNCApp.AccessType.SSLT_DA ? SmxProtocolUnit.SmxServiceType.VPN_SSL_DA.loginString()
                : type == AGNCApp.AccessType.IPSEC ? SmxProtocolUnit.SmxServiceType.VPN_IPSEC.loginString() 
                : type == AGNCApp.AccessType.IPSEC_DA ? SmxProtocolUnit.SmxServiceType.VPN_IPSEC_DA.loginString()
                : type == AGNCApp.AccessType.INTERNET ? SmxProtocolUnit.SmxServiceType.INTERNET.loginString()
                : SmxProtocolUnit.SmxServiceType.MBL_DEFAULT_SVC.loginString());
        // The header domain is always derived for the INTERNET service, whatever the chosen access
        // type, while the caller's domain is passed separately.
        String headerDomain = SmxAuthorize.getDomain(SmxProtocolUnit.SmxServiceType.INTERNET,AppSettings.getSmxServerType());
        
        AccessPoint ap = WifiNetworkModel.getInstance().getSelectedAccessPoint();
        SmxAuthorize.SmxServerType serverType = AppSettings.getSmxServerType();

        // A new login task starts only if none exists or the last one finished; a pending or
        // running task causes the request to be dropped with only a debug log.
        if (wifiConnection == null
                || wifiConnection.getStatus().equals(AsyncTask.Status.FINISHED)) {
	                wifiConnection = new WifiConnection(
	                        this, ap, serverType, account, name, password, mobility, headerDomain, domain);
	        
	        wifiConnection
                    .execute(WifiConnection.RequestCode.WISPR_LOGIN);
        }
        else {
            Log.d(TAG, "wifiConnection is still "
                    + wifiConnection.getStatus());
        }
    }



    /**
     * Start a WISPr protocol request to logoff.
     */
    public void logoff() {
        AccessPoint ap = WifiNetworkModel.getInstance()
                .getSelectedAccessPoint();

            // Same single-task rule as login; the access point is read even when the request is
            // dropped.
            if (wifiConnection == null
                    || wifiConnection.getStatus().equals(
                            AsyncTask.Status.FINISHED)) {
                wifiConnection = new WifiConnection(this, ap);

                wifiConnection
                        .execute(WifiConnection.RequestCode.WISPR_LOGOFF);
            }
            else {
                Log.d(TAG, "wifiConnection is still "
                        + wifiConnection.getStatus());
            }
    }



    /**
     * @return The current list of Access Points in range.
     */
    public ArrayList<AccessPoint> getCurrentAccessPointList() {
        // The model fills the passed list; a fresh list is returned each call so callers never
        // share it.
        ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
        WifiNetworkModel.getInstance().getInRangeAccessPoints(
                accessPoints);
        return accessPoints;
    }



    /**
     * @return the Access Point selected (if any).
     */
    public AccessPoint getSelectedAccessPoint() {
        return WifiNetworkModel.getInstance().getSelectedAccessPoint();
    }



    /**
     * Start an internet reachability test on this device.
     */
    public void getWifiInternetRechability() {
        AccessPoint ap = WifiNetworkModel.getInstance().getSelectedAccessPoint();

        // Reachability tests bypass the shared task field, so several may run at once alongside a
        // login or logoff.
        new WifiConnection(this, ap)
                .execute(WifiConnection.RequestCode.CONNECTION_STATUS);
    }



    /**
     * @return the last reported Connection Status.
     */
    public ConnectionStatus getCachedConnectionStatus() {
        return WifiConnection.getCachedConnectionStatus();
    }



    /**
     * Update the subcontroller with the latest status.
     * 
     * @param status
     *            the ConnectionStatus
     */
    public void updateWifiConnectionStatus(ConnectionStatus status) {
        // Status is forwarded to the main controller unchanged.
        Controller controller = Controller.getInstance();
        controller.updateWifiConnectionStatus(status);
    }

}
