package com.att.agnclient.controller;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.att.agnclient.NativeVpn.NativeVpnService;

/**
 * VpnDisconnectController is the subcontroller that is responsible for managing
 * the VPN disconnection service class. The VPN disconnection service intent is responsible for disconnecting.
 * 
 */

public class VpnDisconnectController extends IntentService {

    public VpnDisconnectController() {
        // A null worker thread name is passed to IntentService.
        super(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent runs one disconnect through the main controller using the current native VPN
        // service instance, on the IntentService worker thread.
        Controller.getInstance().vpnDisconnect(NativeVpnService.getInstance()); 
        Log.d("Ltest", "VpnDisconnectController: onHandleIntent");
    }

}
