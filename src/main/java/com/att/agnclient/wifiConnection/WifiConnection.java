/*
 * Runs one WISPr request (login, logoff or status probe) off the main thread and reports
 * ConnectionStatus values to a WifiConnectionController. doInBackground picks the branch from the
 * first RequestCode and publishes an IN_PROGRESS status. It then calls a do-method that overwrites
 * the static mConnectionStatus, and onPostExecute hands that final value to the controller.
 * Because the status is static, it is shared by every instance and can be read at any time through
 * the static getters. Login is bracketed by creating and saving an SMRS record; logoff retrieves
 * the pending record, updates it and clears the stored connection id.
 */
package com.att.agnclient.wifiConnection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.att.agnclient.controller.WifiConnectionController;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.ConnectionStatus.CompletionCode;
import com.att.agnclient.home.ConnectionStatus.ErrorCode;
import com.att.agnclient.home.ConnectionStatus.State;
import com.att.agnclient.hotspot.hotspotCategory;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.smrs.SMRSRecordCreator;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnAuthorization.SmxAuthorize.SmxServerType;
import com.att.agnclient.wispr.SmartClient;
import com.att.agnclient.wispr.WisprException;
import com.att.wificlient.AGNCApp;

/**
 * Type arguments: RequestCode is the input, ConnectionStatus is the progress value, and there is
 * no result, since the outcome travels through mConnectionStatus.
 */
public class WifiConnection extends AsyncTask<WifiConnection.RequestCode, ConnectionStatus, Void> {
	private static final String TAG = "WIFI_CONNECTION";
	private WifiConnectionController controller = null;
	private AccessPoint mAccessPoint = null;
	private String mAccount = null;
	private String mUserId = null;
	private String mPassword = null;
	private String mNewPassword = null;
	private String mService = null;
	private String mDomain = null;
	private SmartClient client = null;
	private SMRSRecordCreator recordCreator;
	/**
	 * Static, so the latest status outlives each task instance; it is written on the background
	 * thread and read by the getters and by onPostExecute.
	 */
	public static ConnectionStatus mConnectionStatus;
	
	public static ConnectionStatus getCachedConnectionStatus()
	{
		return mConnectionStatus;
	}
	/**
	 * Replaces the cached value with a default-constructed status instead of null, so the getters
	 * still return an object.
	 */
	public static void resetCachedConnectionStatus()
	{
		mConnectionStatus = new ConnectionStatus();
	}
	/**
	 * Leaves every credential null; the logoff and status paths read only the access point or
	 * nothing.
	 */
	public WifiConnection(WifiConnectionController controller,AccessPoint accessPoint)
	{
		this(controller,accessPoint,null,null,null,null,null,null,null);
	}
	public WifiConnection(WifiConnectionController controller, AccessPoint accessPoint,
			SmxServerType serverType,
			String account,
			String userId,
			String password,
			String service,
			String domain,
			String newPassword){
		this.controller = controller;
		this.mAccessPoint = accessPoint;
		mAccount = account;
		mUserId = userId;
		mPassword = password;
		mService = service;
		mDomain = domain;
		mNewPassword = newPassword;
		// Creates the status only when none exists, so a new task keeps the previous result until
		// its own work overwrites it.
		if(mConnectionStatus == null)
		{
			mConnectionStatus = new ConnectionStatus();
		}
	}

	boolean isActiveConnectisCellular()
	{
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) AGNCApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		
		boolean isMobilePhone = (netInfo != null && netInfo.getType() == connectivityManager.TYPE_MOBILE);
		
		return isMobilePhone;
	}

	public void doWisprLogin(){
		try{
			boolean retVal = false;
			EventLog.getInstance().writeLn(TAG, "EaV7 phase 0 begin");
			
			// A null access point, or a category other than Partner, Att, Private or Known, skips
			// the WISPr exchange: retVal is set to true and the flow goes straight to SMX
			// authorization.
			if(mAccessPoint == null || ( mAccessPoint.mCategory != hotspotCategory.Partner
			&& mAccessPoint.mCategory != hotspotCategory.Att && mAccessPoint.mCategory != hotspotCategory.Private
			&& mAccessPoint.mCategory != hotspotCategory.Known ) ){
				client = new SmartClient();
				retVal = true;
			}else{
				client = new SmartClient(mAccessPoint, mAccount, mUserId, "dummyPassword", mService, mDomain);
				retVal = client.doWisprLogin();
			}
			if (retVal) {
				// a Wispr successful login status.
				EventLog.getInstance().writeLn(TAG, "EaV6 phase 1.0 begin");
				SmxServerType serverType = AppSettings.getSmxServerType();
				EventLog.getInstance().writeLn(TAG, "server type is: " + serverType);
				
				// A null server type, or one whose string form is empty, falls back to
				// PROD_US_SMX.
				if(serverType == null || serverType.toString().isEmpty())
				{
					serverType = SmxServerType.PROD_US_SMX;
				}
				// The default service is looked up under account + "." + userId; for example,
				// account "a" and user "b" give the key "a.b".
				SmxAuthorize smxAuthorizer = new SmxAuthorize(serverType, null, mAccessPoint, false, mAccount,  mUserId, 
						mPassword,mNewPassword,AppSettings.getUserDefaultServiceEaV6(mAccount+"."+mUserId));
				smxAuthorizer.doGetVpnAuthorization();
				if (smxAuthorizer.getCompletionCode() == CompletionCode.COMPLETED) {
					EventLog.getInstance().writeLn(TAG, "EaV6 phase 1.0 success");
					//EaV6.0 also succeeded, then WiFi session is up.
					mConnectionStatus = new ConnectionStatus(CompletionCode.COMPLETED,
							State.WISPR_LOGGED_IN, ErrorCode.NO_ERROR, null);
				}else
				{
					//EaV6.0 failed, try to log off WiFi.
					EventLog.getInstance().writeLn(TAG, "EaV6 phase 1.0 failed");
					
					// When authorization fails, the code tries to log off. Only a successful
					// logoff yields FAILED with the authorizer's error and reason. A failed or
					// throwing logoff leaves the session up, so it is reported as COMPLETED and
					// logged in.
					try{
						retVal = client.doWisprLogoff();
						if (retVal) {
							// a Wispr logoff result.
							mConnectionStatus = new ConnectionStatus(CompletionCode.FAILED,
									State.WISPR_LOGGED_OFF, smxAuthorizer.getLastError(), smxAuthorizer.getReasonCode());
						}else{
							EventLog.getInstance().writeLn(TAG, "EaV6 phase 1.0 failed, but can't logoff");
							// a Wispr successful login status.
							mConnectionStatus = new ConnectionStatus(CompletionCode.COMPLETED,
									State.WISPR_LOGGED_IN, ErrorCode.NO_ERROR, null);
						}
					}catch(WisprException ex)
					{
						EventLog.getInstance().writeLn(TAG, "phase 1.0 failed, but can't logoff: " + ex.toString());
						// a Wispr successful login status.
						mConnectionStatus = new ConnectionStatus(CompletionCode.COMPLETED,
								State.WISPR_LOGGED_IN, ErrorCode.NO_ERROR, null);
					}
				}
			} else {
				// a Wispr failure login status.
				mConnectionStatus = new ConnectionStatus(CompletionCode.FAILED,
						State.WISPR_LOGGED_OFF, ErrorCode.WISPR_LOGIN_REJECTED,
						"Login rejected by server");
			}

		}catch (WisprException e) {
			EventLog.getInstance().writeLn(TAG, "doWisprLogin Exception caught: " + e.toString());
			// Catches a WisprException from the login itself; the logoff inside has its own catch,
			// so it never reaches here. The result is FAILED and logged off, with the exception
			// message as detail.
			mConnectionStatus = new ConnectionStatus(CompletionCode.FAILED,
					State.WISPR_LOGGED_OFF, ErrorCode.WISPR_LOGIN_FAILED,
					e.getLocalizedMessage());
		}
	}

	public void doWisprLogoff(){
		try {
			boolean retVal;
			// Only Partner and Att access points send a real logoff; any other category, or a null
			// access point, counts as a successful logoff without network traffic.
			if (mAccessPoint != null && ( mAccessPoint.mCategory == hotspotCategory.Partner
					|| mAccessPoint.mCategory == hotspotCategory.Att )) {
				client = new SmartClient(mAccessPoint);
				retVal = client.doWisprLogoff();
			}else{
				retVal = true;
			}
			if (retVal) {
				// a Wispr successful logoff status.
				mConnectionStatus = new ConnectionStatus(CompletionCode.COMPLETED,
						State.WISPR_LOGGED_OFF, ErrorCode.NO_ERROR, null);
			} else {
				// a Wispr failure logoff status.
				mConnectionStatus = new ConnectionStatus(CompletionCode.FAILED,
						State.WISPR_LOGGED_IN, ErrorCode.WISPR_LOGOFF_FAILED, null);
			}
		} catch (WisprException e) {
			EventLog.getInstance().writeLn(TAG,
					"doWisprLogoff IllegalArgumentException caught: " + e.getLocalizedMessage());
			// On a logoff exception the session is assumed to still be up, so the state stays
			// WISPR_LOGGED_IN.
			mConnectionStatus = new ConnectionStatus(CompletionCode.FAILED,
					State.WISPR_LOGGED_IN, ErrorCode.WISPR_LOGOFF_FAILED,
					e.getLocalizedMessage());
		}
	}

	public void doGetWisprStatus(){
		client = new SmartClient();
		// The probe always yields COMPLETED with no error; only the state comes from the client.
		State wisprState = client.doGetStatus();
		mConnectionStatus = new ConnectionStatus(CompletionCode.COMPLETED, wisprState, ErrorCode.NO_ERROR, null);
	}

	@Override
	protected void onProgressUpdate(ConnectionStatus... status){
		super.onProgressUpdate(status);
		// Runs on the UI thread and forwards only the first published status.
		controller.updateWifiConnectionStatus(status[0]);
	}

	/**
	 * Returns the same static field as getCachedConnectionStatus.
	 */
	public static ConnectionStatus getLastWisprLoginStatus(){
		return mConnectionStatus;
	}

	@Override
	protected Void doInBackground(RequestCode... codes) {
		using: switch (codes[0]) {
			
		case WISPR_LOGIN:
			mConnectionStatus = new ConnectionStatus(CompletionCode.IN_PROGRESS,
					State.WISPR_POSTING_LOGIN_CREDENTIALS,
					ErrorCode.NO_ERROR, null);
			// Publishing before the blocking work lets the controller show progress at once.
			publishProgress(mConnectionStatus);
			
			// create the SMRS record for this session
			recordCreator = SMRSRecordCreator.getInstance();
			// The record is saved after login whatever the outcome, because doWisprLogin handles
			// WisprException itself and always returns normally.
			recordCreator.createRecord();
			doWisprLogin();
			recordCreator.saveRecord();    
			break using;
		case WISPR_LOGOFF:
			mConnectionStatus = new ConnectionStatus(CompletionCode.IN_PROGRESS,
					State.WISPR_LOGGING_OFF, ErrorCode.NO_ERROR, null);
			publishProgress(mConnectionStatus);
			
			recordCreator = SMRSRecordCreator.getInstance();
			
			// retrieve the pending record by its stored connection id
			String conId = AppSettings.getPendingSMRSConId();
			recordCreator.retrieveRecord(conId); 
			
			doWisprLogoff();
			
			// update and close the record
			recordCreator.updateRecord();
			SMRSRecordCreator.DeleteSMRSRecordCreatorInstance();
			
			// reset the pending connection id
			AppSettings.setPendingSMRSConId("");
			break using;
			
		case CONNECTION_STATUS:
			mConnectionStatus = new ConnectionStatus(CompletionCode.IN_PROGRESS,
					State.WISPR_PROBING_WELLKNOWN_URL,
					ErrorCode.NO_ERROR, null);
			publishProgress(mConnectionStatus);
			doGetWisprStatus();
			break using;
		
		default:
			break;
		}
		return null;
	};

	@Override
	protected void onPostExecute(Void param) {
		super.onPostExecute(param);
		// Delivers the final status on the UI thread once the background branch has finished.
		controller.updateWifiConnectionStatus(mConnectionStatus);
	}
	
	
	/**
	 * Request kinds dispatched by doInBackground; NONE has no branch of its own.
	 */
	public enum RequestCode
	{
		NONE,
		CONNECTION_STATUS,
		WISPR_LOGIN,  
		WISPR_LOGOFF
	}
}
