package com.att.agnclient.controller;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnConnection.VpnConnection;
import com.att.agnclient.wifinetwork.WifiNetworkModel;
import com.att.wificlient.AGNCApp;

/**
 * VpnConnectionController is the subcontroller that is responsible for managing
 * the VPN Connection AsyncTask class. The VPN Connection is responsible for
 * connecting, disconnecting, and querying for connection status.
 * 
 */
public class VpnConnectionController {
	private static final String TAG = "VPN_CONNECT_CTRL";

	public static enum RequestCode {
		NONE, /* Not defined */
		CONNECT, /* Connection VPN request */
		DISCONNECT, /* Disconnect VPN request */
		GET_CONNECTION_STATUS
		/* Status only (includes state "disconnected")*/
	};

	/* The bound native VPN service. */
	NativeVpnService mBoundVpnService = null;
	/* Wi-Fi subcontroller passed to each VpnConnection. */
	private WifiConnectionController mWifiController = new WifiConnectionController();

	/**
	 * Shared by all instances; each connect, disconnect or status request replaces it, so
	 * cancelConnection only reaches the most recent task.
	 */
	private static VpnConnection sVpnConnection = null;

	public VpnConnectionController(NativeVpnService vpnService) {
		mBoundVpnService = vpnService;
	}

	public static VpnConnection getVpnConnection() {
		return sVpnConnection;
	}

	/**
	 * Connect according to the authentication credentials returned for the
	 * specified Wi-Fi (Available) Access Point (VPN pool). Account
	 * information is read from the default shared preferences.
	 * 
	 * @param challengeReply
	 *            information for connecting (user name and password, via SMS)
	 */
	public void connect(SmxAuthorize.ChallengeReply challengeReply) {
		// Both connect overloads read the same account and user keys, defaulting to empty strings
		// when unset.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
		SmxAuthorize.SmxServerType serverType = AppSettings.getSmxServerType();
		AccessPoint ap = WifiNetworkModel.getInstance().getSelectedAccessPoint();
		String account = sharedPref.getString("pref_account", "");
		String loginId = sharedPref.getString("pref_user", "");

		// The SMS challenge reply is passed instead of a user and password pair.
		sVpnConnection = new VpnConnection(RequestCode.CONNECT, this, mWifiController,
				mBoundVpnService, serverType, ap, account, loginId, challengeReply);

		sVpnConnection.execute();
	}

	/**
	 * Connect according to the authentication credentials returned for the
	 * specified Wi-Fi (Available) Access Point (VPN pool). Account
	 * information is read from the default shared preferences.
	 * 
	 * @param password
	 *            the password credential
	 * @param newPassword
	 *            the new password, or null when the password is not being changed
	 */
	public void connect(String password, String newPassword) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
		SmxAuthorize.SmxServerType serverType = AppSettings.getSmxServerType();
		AccessPoint ap = WifiNetworkModel.getInstance().getSelectedAccessPoint();
		String account = sharedPref.getString("pref_account", "");
		String loginId = sharedPref.getString("pref_user", "");

		sVpnConnection = new VpnConnection(RequestCode.CONNECT, this, mWifiController,
				mBoundVpnService, serverType, ap, account, loginId, password, newPassword);

		sVpnConnection.execute();
	}

	/**
	 * Disconnect the VPN connection.
	 */
	public void disconnect() {
		// Disconnect and status requests carry no server, access point or credentials, only the
		// request code and collaborators.
		sVpnConnection = new VpnConnection(RequestCode.DISCONNECT, this,
				mWifiController, mBoundVpnService);
		sVpnConnection.execute();
	}

	/**
	 * Request the status of this connection. A connection
	 * state of disconnected will be included in the status results.
	 */
	public void requestStatus() {
		sVpnConnection = new VpnConnection(RequestCode.GET_CONNECTION_STATUS, this, mWifiController,
				mBoundVpnService);
		sVpnConnection.execute();
	}

	/**
	 * @return the last reported Connection Status.
	 */
	public ConnectionStatus getLastConnectionStatus() {
		return VpnConnection.getLastStatus();
	}

	/**
	 * Update Controller with connection status.
	 * 
	 * @param status
	 *            the ConnectionStatus
	 */
	public void updateVpnConnectionStatus(ConnectionStatus status) {
		Controller controller = Controller.getInstance();
		controller.updateVpnConnectionStatus(status);
	}

	/**
	 * Cancels the most recent VPN task, interrupting it if running, then reports a VPN_CANCELLING,
	 * in-progress status with no error straight away rather than waiting for the task to finish.
	 */
	public void cancelConnection()
	{
		EventLog.getInstance().writeLn(TAG, "cancelConnection() has been called." );
		if ( sVpnConnection != null )
		{
			EventLog.getInstance().writeLn(TAG,"Calling sVpnConnection AsyncTask cancel().");
			sVpnConnection.cancel(true);
			// A fresh status is built here, so fields other than these three keep ConnectionStatus
			// defaults.
			ConnectionStatus status = new ConnectionStatus();
			status.setCompletionCode(ConnectionStatus.CompletionCode.IN_PROGRESS);
			status.setState(ConnectionStatus.State.VPN_CANCELLING);
			status.setLastError(ConnectionStatus.ErrorCode.NO_ERROR);
			updateVpnConnectionStatus(status);
		 }
		else
		{
			// Nothing to cancel when no VPN request has been made since the class loaded.
			EventLog.getInstance().writeLn(TAG,"sVpnConnection is null.  Unable to cancel.");
		}
	}
}
