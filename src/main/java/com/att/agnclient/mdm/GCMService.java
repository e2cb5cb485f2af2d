/*
 * Handles the GCM intents that GCMReceiver hands over with a wake lock. For a data message
 * carrying comm_uuid, it fetches the pending MDM command with a BB54 FETCH_MDM_COMMAND request. On
 * a SUCCESSFUL BB55 response it runs the command through DevicePolicyManager and reports the
 * resulting status with REPORT_CMD_STATUS, reusing the same request object. Wipe commands are
 * reported first and executed only after the report call returns.
 */
package com.att.agnclient.mdm;

import android.app.IntentService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.NativeVpn.NativeVpnSupport;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.mdm.bb54_55.BB54;
import com.att.agnclient.mdm.bb54_55.BB55;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;

public class GCMService extends IntentService {
	public static final String TAG = "GCMService";

	/**
	 * This field persists across intents handled by the same service instance, so it is cleared
	 * before each fetch.
	 */
	BB55 rsp=null; 
	
	/**
	 * The name passed to IntentService is used for its worker thread.
	 */
	public GCMService() {
		super("GCMService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Only intents with non-empty extras are processed; send-error and deleted-message types
		// are dropped without further work.
		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// send errors are ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// deleted messages are ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// If it's a regular GCM message, do some work.
				String uuid = intent.getStringExtra("comm_uuid");
				// Without comm_uuid the extras are only logged and handling stops here.
				if (uuid != null) {
					EventLog.getInstance().writeLn(TAG, "Received GCM message with comm_uuid:" + uuid);
				} else {
					EventLog.getInstance().writeLn(TAG, "Received GCM message:" + intent.getExtras());
					return;
				}

				BB54 req = new BB54();
				req.BuildReqForCommand(uuid,
						BB54.ActionFlag.FETCH_MDM_COMMAND, null, null);
				SmxMDMUtils smx_utils = new SmxMDMUtils();
				rsp = null;
				try {

					// An exception during the fetch is printed and leaves rsp null, which ends
					// handling below.
					rsp = (BB55) smx_utils.obtainCmd(req,
							BB54.ActionFlag.FETCH_MDM_COMMAND);

				} catch (Exception e1) {
					e1.printStackTrace();

				}

				if (rsp == null) {

					return;
				}

				HashMap<Byte, Object> rspParam = rsp.getResponseMap();
				// Parameter 1 is the status; any status other than SUCCESSFUL, including null,
				// skips both execution and the report.
				BB55.StatusCode rspStatus = (BB55.StatusCode) rsp
						.getParameter((byte) 1);

				// if are able to get a valid command
				BB54.CommStatusCode statusCode = BB54.CommStatusCode.SUCCESS;
				if (rspStatus != null
						&& rspStatus.equals(BB55.StatusCode.SUCCESSFUL)) {
				
					// Parameter 3 of the response map carries the command to run.
					BB55.CommandType commandType = (BB55.CommandType) rspParam
							.get((byte) 3);
					boolean executed = false;
					if (commandType == BB55.CommandType.WIPE_ERASE_DEVICE_INTERNAL
							|| commandType == BB55.CommandType.WIPE_ERASE_DEVICE_INTERNAL_EXTERNAL) {
						// wipe commands run only after their status has been reported
					} else {

						if(uuid != null) {
							statusCode = executeCommand(commandType);
							executed = true;	
						}
						

					}

					// The report carries the whole response map along with the status code.
					req.BuildReqForCommand(uuid,
							BB54.ActionFlag.REPORT_CMD_STATUS, rspParam,
							statusCode);

					try {
						smx_utils.obtainCmd(req,
								BB54.ActionFlag.REPORT_CMD_STATUS);
						// executed is false only for the two wipe types, so the wipe runs only if
						// the report call did not throw.
						if (!executed) {
							if(uuid != null) {
								executeCommand(commandType);
								
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					rsp.getResponseMap();

				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.

		GCMReceiver.completeWakefulIntent(intent);

	}

	/**
	 * Every branch except UNREGISTER_DEVICE_FROM_GCM requires MDMAdminReceiver to be an active
	 * device admin and returns FAILURE otherwise. Any unlisted command type also returns FAILURE.
	 */
	private BB54.CommStatusCode executeCommand(BB55.CommandType commandType) {

		DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName adminName = new ComponentName(this, MDMAdminReceiver.class);
		if(commandType.equals(BB55.CommandType.DEVICE_LOCK)){
			// lock the device
			if(mDPM.getActiveAdmins() != null && mDPM.isAdminActive(adminName)){
				mDPM.lockNow();
				EventLog.getInstance().writeLn(TAG, "executeCommand() : DEVICE_LOCK executed");
				return BB54.CommStatusCode.SUCCESS;
			} else {
				EventLog.getInstance().writeLn(TAG, "Could not lock device because device admin not enabled.");
				return BB54.CommStatusCode.FAILURE;
			}
			
		} else if(commandType.equals(BB55.CommandType.CLEAR_PASSCODE)) {
			// clear passcode
			if(mDPM.getActiveAdmins() != null && mDPM.isAdminActive(adminName)){
				// All password constraints are relaxed first, because DevicePolicyManager rejects
				// a new password, here the empty one, that does not satisfy the active policy.
				mDPM.setPasswordQuality(adminName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				mDPM.setPasswordMinimumLength(adminName, 0);
				mDPM.setPasswordMinimumLetters(adminName, 0);
				mDPM.setPasswordMinimumLowerCase(adminName, 0);
				mDPM.setPasswordMinimumUpperCase(adminName, 0);
				mDPM.setPasswordMinimumNumeric(adminName,0);
				mDPM.setPasswordMinimumSymbols(adminName,0);
				mDPM.setPasswordMinimumNonLetter(adminName, 0);

				// A false result from resetPassword is reported as FAILURE.
				if(!mDPM.resetPassword("", 0)) {
					return BB54.CommStatusCode.FAILURE;
				} else {
					EventLog.getInstance().writeLn(TAG, "executeCommand() : CLEAR_PASSCODE executed");
					return BB54.CommStatusCode.SUCCESS;
				}
			} else {
				EventLog.getInstance().writeLn(TAG, "Could not clear passcode because device admin not enabled.");
				return BB54.CommStatusCode.FAILURE;
			}
				
		} else if(commandType.equals(BB55.CommandType.WIPE_ERASE_DEVICE_INTERNAL)) {
			if(mDPM.getActiveAdmins() != null && mDPM.isAdminActive(adminName)){
				EventLog.getInstance().writeLn(TAG, "executeCommand() : WIPE_ERASE_DEVICE_INTERNAL executed");
				// Flag 0 wipes internal data only.
				mDPM.wipeData(0);
				return BB54.CommStatusCode.SUCCESS;
			} else {
				EventLog.getInstance().writeLn(TAG, "Could not wipe internal data because device admin not enabled.");
				return BB54.CommStatusCode.FAILURE;
			}
		} else if(commandType.equals(BB55.CommandType.WIPE_ERASE_DEVICE_INTERNAL_EXTERNAL)) {
			// wipe external & internal
			if(mDPM.getActiveAdmins() != null && mDPM.isAdminActive(adminName)){
				// Flag 1 is DevicePolicyManager.WIPE_EXTERNAL_STORAGE, so external storage is
				// erased as well.
				mDPM.wipeData(1);
				return BB54.CommStatusCode.SUCCESS;
			} else {
				EventLog.getInstance().writeLn(TAG, "Could not wipe internal data and external data because device admin not enabled.");
				return BB54.CommStatusCode.FAILURE;
			}
			
		} else if(commandType.equals(BB55.CommandType.DISCONNECT_VPN)) {
			if(mDPM.getActiveAdmins() != null && mDPM.isAdminActive(adminName)){
				// With no running VPN service instance there is nothing to disconnect, so the
				// command is reported as FAILURE.
				if(NativeVpnService.getInstance() == null) {
					return BB54.CommStatusCode.FAILURE;
				}
				Controller.getInstance().vpnDisconnect(NativeVpnSupport.getBoundService());
				EventLog.getInstance().writeLn(TAG, "executeCommand() : DISCONNECT_VPN executed");
				return BB54.CommStatusCode.SUCCESS;
			} else {
				EventLog.getInstance().writeLn(TAG, "Could not disconnect vpn because device admin not enabled.");
				return BB54.CommStatusCode.FAILURE;
			}
		} else if(commandType.equals(BB55.CommandType.DISCONNECT_DEACTIVATE_VPN)) {
			if(mDPM.getActiveAdmins() != null && mDPM.isAdminActive(adminName)){
				if(NativeVpnService.getInstance() == null) {
					return BB54.CommStatusCode.FAILURE;
				}
				// This branch performs the same disconnect call as DISCONNECT_VPN.
				Controller.getInstance().vpnDisconnect(NativeVpnSupport.getBoundService());
				EventLog.getInstance().writeLn(TAG, "executeCommand() : DISCONNECT_DEACTIVATE_VPN executed");
				return BB54.CommStatusCode.SUCCESS;
			} else {
				EventLog.getInstance().writeLn(TAG, "Could not disconnect deactivate vpn because device admin not enabled.");
				return BB54.CommStatusCode.FAILURE;
			}
		} else if(commandType.equals(BB55.CommandType.UNREGISTER_DEVICE_FROM_GCM)) {
			// No device admin is needed here; unregister only rewrites the locally stored
			// registration id.
			GCMRegistar registar = new GCMRegistar(this);
			try {
				if(registar.unregister()){
					EventLog.getInstance().writeLn("executeCommand() : UNREGISTER_DEVICE_FROM_GCM Success");
					return BB54.CommStatusCode.SUCCESS;
				} else {
					return BB54.CommStatusCode.FAILURE;
				}
			} catch (Exception e) {
				EventLog.getInstance().writeLn("MDM unregister:" + e.toString());
				return BB54.CommStatusCode.FAILURE;
			}
		} 
		
		return BB54.CommStatusCode.FAILURE;

	
	}

}
