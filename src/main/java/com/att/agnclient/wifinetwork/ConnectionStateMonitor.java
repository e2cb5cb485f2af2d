/*
 * A network callback that reacts to changes on cellular or Wi-Fi networks by having Utils log the
 * Wi-Fi signal strength, tagged with the name of the callback event. The constructor builds the
 * network request once, and enable registers this object with the system connectivity service
 * using that request. No callback fires until enable has been called, and nothing here unregisters
 * the callback, so it stays registered once enabled.
 */
package com.att.agnclient.wifinetwork;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import com.att.agnclient.utility.Utils;

public class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {
    private static String TAG =ConnectionStateMonitor.class.getSimpleName();

    final NetworkRequest networkRequest;

    public ConnectionStateMonitor() {
        // Listing two transport types matches networks that use either one, so both Wi-Fi and
        // cellular changes reach these callbacks.
        networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
    }

    public void enable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerNetworkCallback(networkRequest, this);
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        // Unlike the other overrides, this one does not call the superclass before logging.
        Utils.printWifiSignalStrenth("onAvailable");
    }

    @Override
    public void onLost(@NonNull Network network) {
        super.onLost(network);
        Utils.printWifiSignalStrenth("onLost");


    }

    @Override
    public void onLosing(@NonNull Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
        Utils.printWifiSignalStrenth("onLosing");
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        Utils.printWifiSignalStrenth("onUnavailable");

    }

    @Override
    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // Capability changes are logged with an empty tag, unlike the named tags of the other
        // events.
        Utils.printWifiSignalStrenth("");
    }
}
