/*
 * Turns Wi-Fi, supplicant, battery and connectivity broadcasts into updates of the app's
 * connection state. On a Wi-Fi network-state change, it checks whether the device has moved to a
 * different access point, and if so it clears the public IP and may trigger auto-reconnect. It
 * then pushes the new state to a fresh NetworkConnectionController. Scan results can start an
 * automatic switch from cellular to a preferred Wi-Fi access point. Static fields hold the last
 * network state, the low-battery flag and the previously selected access point, so they are shared
 * by every instance and persist between broadcasts.
 */
package com.att.agnclient.wifinetwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.att.agnclient.NativeVpn.INativeVpnAdapter;
import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionMode;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.NetworkConnectionController;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.utility.Utils;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnConnection.VpnConnection;
import com.att.agnclient.wifiConnection.WifiConnection;
import com.att.wificlient.AGNCApp;

import java.util.ArrayList;

public class NetworkConnectionReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkConnectionRcvr";

    /**
     * Set by the battery-low and battery-okay broadcasts; it stays false until the first
     * low-battery broadcast arrives.
     */
    public static boolean isBatteryLow;
    /**
     * Null until a Wi-Fi network-state broadcast, or a connected cellular-mode connectivity
     * broadcast, sets it.
     */
    private static NetworkInfo.State lastNetworkState;
    /**
     * The selected access point, recorded at the end of each Wi-Fi network-state broadcast;
     * isAPChanged compares the next association against it.
     */
    private static AccessPoint pre_network_info;
    ///////////////////////////////////////////////////////////////////////////////////////////
    private class AutoSwitchWiFiParams {
        /**
         * Output holder filled by checkConditionsForAutoSwitchWiFi; its fields are read only when
         * that method returns true.
         */
        public String ssid;
        public AccessPoint ap;
        public int delay, siglevel;
        public boolean doVPN;

        @Override
        public String toString() {
            // Lists every field except ap, printing NULL when the SSID is missing.
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getName()).append("@").append(Integer.toHexString(hashCode()))
            .append(":\n")
            .append("\tssid: ").append((ssid == null)? "NULL" : ssid).append("\n")
            .append("\tdelay: ").append(delay).append("\n")
            .append("\tsiglevel: ").append(siglevel).append("\n")
            .append("\tdoVPN: ").append(doVPN).append("\n")
            ;
            return sb.toString();
        }

    }
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static NetworkInfo.State getLastNetworkState() {
        // May return null if no broadcast has set the state yet.
        return lastNetworkState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: Received Intent: " + ((intent != null)? intent.getAction() : "NULL"));
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            // The broadcast's own network info may be null; the availability check below then
            // treats Wi-Fi as off.
            NetworkInfo wifiNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            Log.d(TAG, "onReceive: NetworkInfo from intent: " +Utils.networkInfoString(wifiNetworkInfo));

            WifiInfo wifiInfo = wm.getConnectionInfo();
            Log.d(TAG, "onReceive: Current connection: " +Utils.wifiInfoString(wifiInfo));

            // Read before the change check so the same value can be stored as the previous access
            // point at the end of this branch.
            AccessPoint current = Controller.getInstance().getSelectedAccessPoint();
            if (isAPChanged(wifiInfo)) {
                // When the access point has changed, the stored public IP is reset to empty.
                AGNCApp.getInstance().setPublicIP("");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance());
                // The default service is looked up by account and user joined with a dot; for
                // example, account A and user B give the key A.B, and missing preferences give a
                // bare dot.
                SmxProtocolUnit.SmxServiceType authed_service = AppSettings.getUserDefaultServiceEaV6(prefs.getString("pref_account", "") + "." + prefs.getString("pref_user", ""));
                // First case: a connected VPN session using the AUTHENTEC_2_6 adapter triggers a
                // reconnect. Each link in the chain is null-checked before it is used.
                if (NativeVpnService.getInstance() != null && NativeVpnService.getInstance().lastAdapter != null && NativeVpnService.getInstance().lastAdapter.getProvider().compareTo(INativeVpnAdapter.VpnProvider.AUTHENTEC_2_6) == 0 && VpnConnection.getLastStatus() != null && VpnConnection.getLastStatus().getState().compareTo(ConnectionStatus.State.VPN_CONNECTED) == 0)
                {
                    Controller.getInstance().autoReconnect(false);
                }
                else if (current != null && current.isPreferred() && authed_service != null && authed_service.compareTo(SmxProtocolUnit.SmxServiceType.INTERNET) == 0 && WifiConnection.getCachedConnectionStatus() != null && (WifiConnection.getCachedConnectionStatus().getState().compareTo(ConnectionStatus.State.WISPR_LOGGED_IN) == 0 || WifiConnection.getCachedConnectionStatus().getState().compareTo(ConnectionStatus.State.WISPR_SESSION_ACTIVE) == 0)){
                    Log.d("auto-reconnect", "Wifi reconnect");
                    Controller.getInstance().autoReconnect(false);
                }

                Log.d(TAG, "onReceive: auto-reconnect current network: " + ((current == null) ? "null" : (current.getSSID() + " is " + (current.isPreferred() ? " preferred" : " not preferred"))) + "; authed_service: " + authed_service + "; connection status: " + ((WifiConnection.getCachedConnectionStatus() == null) ? "null" : (WifiConnection.getCachedConnectionStatus().getState())));
            }
            else {
                Log.d(TAG, "onReceive: AP has not changed");
            }
            // Wi-Fi counts as on only when the broadcast info is available and the radio is
            // enabled; in every other case the state is stored and pushed as UNKNOWN.
            if ((wifiNetworkInfo != null && wifiNetworkInfo.isAvailable()) && wm.isWifiEnabled()) {
                Log.d(TAG, "onReceive: WiFi is turned on");
                lastNetworkState = wifiNetworkInfo.getState();
                NetworkConnectionController networkConnectionController = new NetworkConnectionController();
                networkConnectionController.updateConnectionStatus(wifiNetworkInfo.getState());
            }
            else {
                Log.d(TAG, "onReceive: WiFi is NOT turned on");
                lastNetworkState = NetworkInfo.State.UNKNOWN;
                NetworkConnectionController networkConnectionController = new NetworkConnectionController();
                networkConnectionController.updateConnectionStatus(NetworkInfo.State.UNKNOWN);
            }
            // Must run after isAPChanged so that the next broadcast compares against the access
            // point selected during this one.
            pre_network_info = current;

        }
        else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // A missing extra yields -7, which does not equal WIFI_STATE_DISABLED, so no
            // cancellation happens in that case.
            int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -7);
            if (wifi_state == WifiManager.WIFI_STATE_DISABLED) {
                Log.d(TAG, "onReceive: WiFi is disabled. Cancelling auto switch to wifi");
                Controller controller = Controller.getInstance();
                // Any scheduled automatic switch to Wi-Fi is cancelled once the radio is disabled;
                // a null controller is tolerated.
                if (controller != null) controller.cancelAutoSwitchWiFiIfScheduled(false);
            }
        }
        else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            NetworkConnectionController networkConnectionController;
            networkConnectionController = new NetworkConnectionController();
            // Scan results are passed to the controller before the auto-switch check, which fills
            // params as a side effect.
            networkConnectionController.updateWifiScanResult();
            AutoSwitchWiFiParams params = new AutoSwitchWiFiParams();
            if (checkConditionsForAutoSwitchWiFi(wm, params) == true) {
                Log.d(TAG, "onReceive: checkConditionsForAutoSwitchWiFi returned true");
                // The chosen access point, delay, signal threshold and VPN flag all come from the
                // params filled by the check above.
                Controller.getInstance()
                        .initiateAutoSwitchToWiFi(context, params.ap, params.delay, params.siglevel, params.doVPN);
            }
        }
        else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

            // Only a completed association is logged; all other supplicant states are ignored.
            if (SupplicantState.COMPLETED == (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE)) {
                Log.d(TAG, "onReceive: Association is completed");
            }

        }
        else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW))
        {
            isBatteryLow = true;
        }
        else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY))
        {
            isBatteryLow = false;
        }
        else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            // Only a CONNECTED state while the app is in cellular mode updates the stored state
            // and the controller; any other state or mode leaves everything unchanged.
            NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            Log.d(TAG, "onReceive: New network info: " +Utils.networkInfoString(ni));
            if (ni != null) {
                NetworkInfo.State networkState = ni.getState();

                NetworkConnectionController networkConnectionController = new NetworkConnectionController();
                ConnectionMode connectionMode = networkConnectionController.getCurrentMode();
                if (networkState == NetworkInfo.State.CONNECTED && connectionMode.getMode() == ConnectionMode.Mode._cellular_mode) {
                    Log.d(TAG, "onReceive: Connection mode was cellular. Updating state.");
                    lastNetworkState = ni.getState();

                    networkConnectionController.updateConnectionStatus(ni.getState());
                }

            }


        }

    }

    // True when associated and the SSID differs from the last remembered access point (or either is unknown)
    private boolean isAPChanged(@NonNull WifiInfo current_wifi_info) {
        // Logs the raw connection info before deciding.
        Log.d("debug", current_wifi_info.toString());
        // Until association is complete, the access point is never reported as changed, so
        // broadcasts during connecting do not trigger a reconnect.
        if (current_wifi_info.getSupplicantState().compareTo(SupplicantState.COMPLETED) == 0) {
            // With no remembered access point, the first completed association counts as a change.
            if (pre_network_info == null) {
                return true;
            }
            // Quotes are stripped before comparing because the platform can report SSIDs in double
            // quotes; for example, "Home" and Home compare equal, giving false. A null SSID on
            // either side counts as a change.
            return pre_network_info.getSSID() == null || current_wifi_info.getSSID() == null ? true : current_wifi_info.getSSID().replace("\"", "").compareTo(pre_network_info.getSSID().replace("\"", "")) != 0;
        }
        return false;
    }

    /**
     * Returns true only when auto switch is enabled, Wi-Fi is on, an account and user are set, the
     * device is connected in cellular mode, VPN-service users are on VPN, and a preferred access
     * point reaches the configured signal level. On true, params holds the chosen access point,
     * delay, level and VPN flag.
     */
    private boolean checkConditionsForAutoSwitchWiFi(WifiManager wm, AutoSwitchWiFiParams params) {

        if (wm == null) {
            return false;
        }


        if (AppSettings.getAutoSwitchWiFiEnabled() == false || wm.isWifiEnabled() == false) {
            return false;
        }

        NetworkConnectionController networkConnectionController = new NetworkConnectionController();
        ConnectionMode mode = networkConnectionController.getCurrentMode();
        String account = AppSettings.getUserAccount();
        String userid = AppSettings.getUserID();
        // An empty account or user ID is rejected just like a null one; a null mode is checked
        // before getMode is called.
        if (account == null || account.isEmpty() || userid == null || userid.isEmpty() || mode == null || mode.getMode() != ConnectionMode.Mode._cellular_mode || mode.getIsConnected() == false) {
            return false;
        }

        // For users of the VPN service, switching is refused while VPN is down, and the reason is
        // written to the event log.
        if (AppSettings.isCurrentUserVPNService()) {
            if (Controller.getInstance().isVpnConnectedNow() == false) {
                EventLog.getInstance().writeLn(TAG, "Not switching to WiFi because service is VPN but not connected to VPN");
                return false;
            }
        }


		/*
		 *  If there is a non-null list of current APs and at least one of them
		 *  is preferred with a strong enough signal, return true.
		 */
        ArrayList<AccessPoint> scanResult = Controller.getInstance().getCurrentAccessPointList();
        // A null access-point list means there is nothing to switch to, so the method returns
        // false.
        if (scanResult != null) {
            params.siglevel = AppSettings.getAutoSwitchWiFiSignalLevel();

            boolean found_preferred = false;
            for (AccessPoint ap : scanResult) {
                if (ap == null) continue;
                int sl = ap.getSignalStrengthPercentage();
                // The first preferred access point that meets the threshold wins, not the
                // strongest. For example, with a threshold of 60, a preferred access point at 55
                // is skipped and a later one at 70 is chosen.
                if ((sl >= params.siglevel) && ap.isPreferred()) {
                    params.ssid = ap.getSSID();
                    params.ap = ap;
                    found_preferred = true;
                    break;
                }
            }
            if (found_preferred == false) {
                return false;
            }

            // The delay and VPN flag are read only after an access point is found; siglevel was
            // already set before the loop.
            params.delay = AppSettings.getAutoSwitchWiFiInterval();
            params.doVPN = AppSettings.isCurrentUserVPNService();

            return true;
        }

        return false;

    }

}
