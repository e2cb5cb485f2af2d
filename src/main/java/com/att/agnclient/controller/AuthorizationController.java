/*
 * Builds and starts a change-password request. The SMX server type and service type come from app
 * settings, with defaults when they are unset. It also checks whether the VPN is currently
 * connected, then passes everything to an SmxAuthorize request.
 */
package com.att.agnclient.controller;

import android.util.Log;

import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnConnection.VpnConnection;

public class AuthorizationController {
	/**
	 * Calls the SmxAuthorize class, setting up main
	 * parameters, with a change password request.
	 */
	public void changePW(String oldPassword, String newPassword, String confirmPassword, String loginId) {
		SmxAuthorize.SmxServerType serverType = AppSettings.getSmxServerType();
		Log.d("test", "server type is " + serverType);
		if (serverType == null || serverType.toString() == "") {
			serverType = SmxAuthorize.SmxServerType.PROD_US_SMX;
		}
		
		SmxProtocolUnit.SmxServiceType serviceType = AppSettings.getDefaultServiceType();
		Log.d("test", "service type is " + serviceType);
		// Unlike the server type, a missing or UNDEFINED service type is replaced and saved back
		// to settings, so later reads get MBL_DEFAULT_SVC.
		if (serviceType == null || serviceType == SmxProtocolUnit.SmxServiceType.UNDEFINED) {
			serviceType = SmxProtocolUnit.SmxServiceType.MBL_DEFAULT_SVC;
			AppSettings.setDefaultServiceType(serviceType);
		}

		// The connected flag is true only when a last VPN status exists and its state is
		// VPN_CONNECTED; a null status counts as disconnected.
		SmxAuthorize smxAuth = new SmxAuthorize(serverType, SmxAuthorize.RequestCode.CHANGE_PASSWORD,
				Controller.getInstance().getSelectedAccessPoint(),
				VpnConnection.getLastStatus() != null && VpnConnection.getLastStatus().getState() == ConnectionStatus.State.VPN_CONNECTED,
				oldPassword,
				newPassword,
				confirmPassword,
				loginId,
				serviceType);
		
		smxAuth.execute();

	}

}
