/*
 * Callback that receives a NativeVpnEvent together with the adapter that raised it.
 */
package com.att.agnclient.NativeVpn;

public interface IVpnEventListener {
    void onVpnEvent(INativeVpnAdapter adapter, NativeVpnEvent vpnEvent);
}
