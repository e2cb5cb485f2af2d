/*
 * Lists the native VPN events the client can report, each pairing a localized message with a
 * localized title read from the app's string resources. The text is resolved once, when the enum
 * class is first initialized, so AGNCApp.getInstance() must already return an instance with
 * resources at that point. Later changes to the device language leave the stored strings
 * unchanged. Each constant also carries a free-form argument and an error code that callers may
 * set after the fact.
 */
package com.att.agnclient.NativeVpn;

import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

public enum NativeVpnEvent {
    /**
     * VPN_EVENT_NONE is the only constant built without a resource lookup; its message and title
     * are given directly.
     */
    VPN_EVENT_NONE             ("", ""),
    /**
     * Arguments go message first, then title, matching the constructor; swapping the two resource
     * ids would show the title text as the message.
     */
    VPN_EVENT_NATIVE_SERVICE_STARTING(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_native_service_starting), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_native_service_starting)),
    VPN_EVENT_NATIVE_SERVICE_SHUTTING_DOWN(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_native_service_shutting_down), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_native_service_shutting_down)),
    VPN_EVENT_ADAPTER_NOT_READY(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_adapter_not_ready), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_adapter_not_ready)),
    VPN_EVENT_PREPARING(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_preparing_tunnel), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_preparing_tunnel)),
    VPN_EVENT_ADAPTER_READY(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_adapter_ready), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_adapter_ready)),
    VPN_EVENT_CONNECTING(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_connecting), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_connecting)),
    VPN_EVENT_CONNECTED(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_connected), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_connected)),
    VPN_EVENT_DISCONNECTING(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_disconnecting), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_disconnecting)),
    VPN_EVENT_DISCONNECTED(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_disconnected), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_disconnected)),
    VPN_EVENT_CONNECTION_SETUP_ERROR(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_connection_setup_error), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_connection_setup_error)),
    VPN_EVENT_CANCELLING_CONNECTION(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_cancelling_connection), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_cancelling_connection)),
    VPN_EVENT_CONNECTION_RESET(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_connection_reset), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_connection_reset)),
    VPN_EVENT_UNKNOWN(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_unknown), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_unknown)),
    VPN_EVENT_ERROR(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_error), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_error)),
    VPN_EVENT_PEER_DISCONNECTED(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_peer_disconnected), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_peer_disconnected)),
    VPN_EVENT_SSL_SERVER_DISCONNECTED(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_ssl_server_disconnected), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_ssl_server_disconnected)),
    VPN_EVENT_TIMEOUT(AGNCApp.getInstance().getResources().getString(R.string.vpn_event_msg_timeout), AGNCApp.getInstance().getResources().getString(R.string.vpn_event_title_timeout));

    private String mEventMsg;   // Short message for the reason a connection is disconnected
    private String mEventTitle;  // The title of the event
    private String mArg;  // Additional free info about the vpn event
    private int mErrorCode; // A specific error code which pertains to this event

    /**
     * Every constant uses this two-argument form, so each starts with a null argument and, through
     * the three-argument constructor, an error code of zero.
     */
    NativeVpnEvent(String eventMsg, String eventTitle) {
        this(eventMsg, eventTitle, null);
    }

    /**
     * Enum constructors run once per constant during class initialization, so these are the values
     * each constant holds until a setter changes them.
     */
    NativeVpnEvent(String eventMsg, String eventTitle, String arg) {
        mEventMsg = eventMsg;
        mEventTitle = eventTitle;
        mArg = arg;
        mErrorCode = 0;
    }

    /**
     * Returning the message means string concatenation and logging print the localized message
     * rather than the constant name; name() still yields the identifier.
     */
    public String toString() { return mEventMsg; }
    public String getEventTitle() { return mEventTitle; }

    public String getArg() { return mArg; }
    public int getErrorCode() { return mErrorCode; }

    /**
     * Each enum constant is a single shared instance, so an argument or error code set here is
     * seen by every piece of code holding that constant until it is set again.
     */
    public void setArg(String arg) { mArg = arg; }
    public void setErrorCode(int errorCode) { mErrorCode = errorCode; }
}
