/*
 * Integer status codes returned by the VPN service calls and by MotVpnManager, with 0 meaning
 * success.
 */
package com.motorola.vpn.ext;

public final class MotVpnError {
    public static final int ERROR_GENERAL = 1;
    public static final int ERROR_MOT_VPN_SETUP_FAILURE = 5;
    public static final int ERROR_PERMISSION_DENY = 2;
    public static final int ERROR_PROP_NOT_SUPPORT = 3;
    public static final int ERROR_WRONG_ARGS = 4;
    public static final int SUCCESS = 0;
}
