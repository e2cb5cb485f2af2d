/*
 * Keeps this app's Google Cloud Messaging registration and reports it to the MDM server. The
 * registration id and the app versionCode it was obtained under are kept in private shared
 * preferences named after TAG. register() reuses a stored id or gets a new one from GCM, which
 * also stores it, then sends it in an EE54 request through SmxMDMUtils and turns an EE55 FAILED
 * status into an exception. unregister() replaces the stored id with the sentinel "UNREGISTERED",
 * which getRegistrationId() keeps across app upgrades.
 */
package com.att.agnclient.mdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.mdm.ee54_55.EE54;
import com.att.agnclient.mdm.ee54_55.EE55;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMRegistar {
	/**
	 * Preference keys in the TAG-named file; the id and the version are always written together.
	 */
	private final static String PROPERTY_APP_VERSION = "appVersion";
	public final static String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_REGED_ON_SERVER="registered_on_server";	
	
	//this logcat tag should not be longer than 23 chars
	private static final String TAG = "GCMRegister";
	

	/**
	 * Event log that register and unregister write their progress to.
	 */
	private EventLog eLog = EventLog.getInstance();
	private Context context;
	private GoogleCloudMessaging gcm;
	
	/**
	 * Only the application context is kept, and it is used for preferences, package lookup and the
	 * GCM instance.
	 */
	public GCMRegistar(Context ctx) {
		context=ctx.getApplicationContext();
		gcm = GoogleCloudMessaging.getInstance(context);
	}
	
	/**
	 * Never returns false: any result other than SUCCESS throws, and only user-recoverable codes
	 * are logged first.
	 */
	public boolean checkPlayService() throws Exception {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
		    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		    	Log.d(TAG, "problem with google play service: "+resultCode);
		    	throw new Exception("an recoverable error occured with your google play service, please update.");
		    } else {
		    	throw new Exception("an unrecoverable error occured with your google play service!");
		    }
		}
		return true;
	}
	
	/**
	 * Returns true or throws. A stored id is sent to the server again on every call, and a
	 * missing, stale or "UNREGISTERED" id causes a fresh GCM registration first.
	 */
	public boolean register(String sm_auth_id, String acct,	String uid, String project_id) throws Exception {
		String regid = getRegistrationId();
		// A usable id is non-empty and is not the unregister sentinel.
		if(!regid.isEmpty() && regid.compareTo("UNREGISTERED") != 0) {
			eLog.writeLn(TAG, "Already registered on GCM, registration id is " + regid); 
			eLog.writeLn(TAG, "Haven't registered on SMX, try to register");
			// registerToServer returns true or throws, so this branch only skips the log line when
			// an exception propagates.
			if (this.registerToServer(sm_auth_id, acct, uid, regid)) {
				eLog.writeLn(TAG, "registered on SM");
			}
		} else {
			try {
				eLog.writeLn(TAG, "registration id is empty, try to register");
				regid = this.registerToGCM(project_id);
				eLog.writeLn(TAG, "registered on GCM, registration id is "+regid);
				if (regid.isEmpty()) {
					eLog.writeLn(TAG,"Failed to register on GCM, registration id is empty");
					throw new Exception("You are failed to register to Google Cloud Messaging: your registration id is empty");
				}
				eLog.writeLn(TAG, "Haven't registered on SMX, try to register");
				if(this.registerToServer(sm_auth_id, acct, uid, regid)) {
					eLog.writeLn(TAG,"registered on SM");
				}
			} catch(Exception e) {
				eLog.writeLn(TAG,"Failed because: "+ e.toString());
				throw e;
			}
		}
		return true;
	}
	
	/**
	 * Makes no network request; only the local record changes, so the next register() call
	 * registers with GCM again.
	 */
	public boolean unregister() throws Exception {
		eLog.writeLn(TAG, "Already registered on SMX, need to unregister");
		
		deleteRegistrationId();//remove local reg.info.
		
		eLog.writeLn(TAG, "Successfully unregistered from SM");	
		return true;
	}
	
	/**
	 * The GCM instance is recreated if null. The id is stored with the current app version before
	 * it is returned, and any failure is rethrown with the original text in its message.
	 */
	public String registerToGCM(String sender_id) throws Exception {
		try {
			if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }
			String regid = gcm.register(sender_id);		
			storeRegistrationId(regid);
			return regid;
		} catch(Exception ex) {
			throw new Exception("You are failed to register to Google Cloud Messaging: " + ex.toString());
		}
	}
	
	public boolean registerToServer(String sm_auth_id, String acct, String uid, String reg_id) throws Exception {
		EE54 req = new EE54();
		req.buildReqToRegister(sm_auth_id, acct, uid, reg_id);
		SmxMDMUtils smx_utils = new SmxMDMUtils();
		EE55 rsp = (EE55) smx_utils .postEE54(req);
		// Parameter 1 is the status. On FAILED, the message of the ReturnCode in parameter 2
		// becomes the exception text, or an empty string when that parameter is absent; any other
		// status counts as success.
		if ((EE55.StatusCode) rsp.getParameter((byte) 1) == EE55.StatusCode.FAILED) {
			EE55.ReturnCode r = (EE55.ReturnCode)rsp.getParameter((byte) 2);
			throw new Exception(r==null?"":r.getMessage());
		} 
		return true;
	}
	
	/**
	 * Example: id "abc" stored under version 7 and read under version 8 gives "", which forces a
	 * new registration, while "UNREGISTERED" stored under 7 still reads as "UNREGISTERED". A
	 * missing version reads as Integer.MIN_VALUE and so counts as changed for any ordinary
	 * versionCode.
	 */
	public String getRegistrationId() {
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    }
	    String ret = registrationId;
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion();
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        if (registrationId.compareTo("UNREGISTERED")==0) {
	        	ret = "UNREGISTERED";
	        } else {
	        	ret = "";
	        }
	    }
	    return ret;
	}
	private void storeRegistrationId(String regid) {
	    SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	    int appVersion = getAppVersion();
	    Log.i(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regid);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	/**
	 * Writing the sentinel instead of removing the key lets getRegistrationId tell an explicit
	 * unregister apart from never having registered.
	 */
	private void deleteRegistrationId() {
	    SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	    int appVersion = getAppVersion();
	    Log.i(TAG, "deleting regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, "UNREGISTERED");
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	
	/**
	 * A NameNotFoundException for the app's own package is turned into an unchecked exception.
	 */
	private int getAppVersion() {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
}
