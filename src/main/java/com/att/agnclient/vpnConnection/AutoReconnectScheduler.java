package com.att.agnclient.vpnConnection;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SessionInfo;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.wifiConnection.WifiConnection;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.util.Iterator;

/**
 * Singleton that schedules auto-reconnect attempts as a single alarm broadcast to
 * AutoReconnectReciever, and reports failures as notifications.
 */
public class AutoReconnectScheduler {

	/* Extra keys put into the reconnect alarm intent */
	static final String AUTO_RECONNECT_RETRY_COUNT = "auto_reconnect_retry_count";
	static final String AUTO_RECONNECT_RETRY_MAX = "auto_reconnect_max";
	static final String AUTO_RECONNECT_TYPE = "auto_reconnect_type";
	static final String AUTO_RECONNECT_RETRY_INTERVAL  = "auto_reconnect_retry_interval";
	public static final String AUTO_RECONNECT_FOR_AUTOSWITCH_WIFI = "auto_reconnect_autoswitch_wifi";
	
	/**
	 * Values stored under AUTO_RECONNECT_TYPE in the alarm intent; the receiver side must read the
	 * same numbers.
	 */
	static final int VPN = 0;
	static final int INTERNET = 1;
	
	private static final String TAG = AutoReconnectScheduler.class.getSimpleName();
	/**
	 * Created lazily on the first getInstance call; getInstance is not synchronized.
	 */
	private static AutoReconnectScheduler instance = null;
	
	private EventLog eLog = EventLog.getInstance();
	
	/* Make constructor private for singleton */
	private AutoReconnectScheduler() {
		super();
		Log.d(TAG, "Constructor");
	}
	
	/**
	 * Get the instance of this singleton, creating it on first use
	 *
	 * @return The instance (reference) of this singleton class
	 * 
	 */
	public static AutoReconnectScheduler getInstance() {
		Log.d(TAG, "getInstance: Entering getInstance");
		
		/* Needs to create a (i.e. 1st) new instance */
		if (AutoReconnectScheduler.instance == null) {
			Log.d(TAG, "getInstance: Needs creation/re-creation");
			
			AutoReconnectScheduler.instance = new AutoReconnectScheduler();
		}

		return (AutoReconnectScheduler.instance);
	}

	private void LogToBoth(String tag, String text) {
		Log.d(tag, text);
		if (null != eLog) eLog.writeLn(tag, text);		
	}
	
	private void LogToBoth(String tag, String text, boolean bException) {
		Log.d(tag, text);
		if (null != eLog) eLog.writeLn(tag, text, bException);		
	}
	
	/**
	 * Reports true when an alarm is pending or the reconnect service is currently running, so
	 * callers should not start a second attempt in either case.
	 */
	public synchronized boolean isScheduled(Context context) {
		boolean pendingIntentStatus = false;
		boolean autoReconnectingStatus = false;

		/* A scheduled alarm is detected by an existing pending intent (FLAG_NO_CREATE);
		 * a running reconnect service is checked separately below.
		 */
		Intent testIntent = new Intent(context, AutoReconnectReciever.class);
		// PendingIntent matching ignores extras, so this finds the alarm created by schedule()
		// whatever its retry count. It returns null when none exists, or after cancel() has
		// cancelled it.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, testIntent, PendingIntent.FLAG_NO_CREATE);

		Log.d(TAG, "isScheduled: Pending intent is " + ((null != pi) ? "NOT NULL" : "is NULL!!"));
		
		/* If pending intent is not null, then set the status to TRUE */
		pendingIntentStatus = (null != pi);

		/* Check running services */
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The service is recognised only by exact class name equality with
		// AutoReconnectIntentService.name.
		for (ActivityManager.RunningServiceInfo serviceInfo : am.getRunningServices(Integer.MAX_VALUE)) {
			Log.d(TAG, "isScheduled: Testing running service '" + serviceInfo.service.getClassName() + " against constant '" + AutoReconnectIntentService.name + "'");
			
			if (AutoReconnectIntentService.name.equals(serviceInfo.service.getClassName())) {
				/* 'running' flag is determined by if a 'serviceInfo' is found */
				autoReconnectingStatus = true;
				
				break;
			}
		}

		Log.d(TAG, "isScheduled: Returning " +  (pendingIntentStatus || autoReconnectingStatus));
		/* If either 'pendingIntentStatus' or 'autoReconnectingStatus' is TRUE, then returns TRUE */
		return (pendingIntentStatus || autoReconnectingStatus);
	}
	
	/**
	 * Stops both the pending alarm and any reconnect already running in the service. Only a
	 * user-initiated cancel shows a notification.
	 */
	public void cancel(Context context, boolean userInitiated) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AutoReconnectReciever.class);
		// FLAG_CANCEL_CURRENT drops the existing PendingIntent and returns a fresh one. am.cancel
		// still removes the alarm, because alarms are matched by intent equality, not by object
		// identity.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		am.cancel(pi);
		// Cancelling the PendingIntent itself is what lets isScheduled() see null afterwards.
		pi.cancel();
		Intent stopReconnectService = new Intent(context,
				AutoReconnectIntentService.class);
		context.stopService(stopReconnectService);
		
		LogToBoth(TAG, "cancel: reconnect is cancelled");
		
		if (userInitiated) {
			/* Display a message indicating the user has prevented the auto-reconnect action manually */
			showReconnectNotification(context, "re-connect is stopped", true);
		}
	}

	/**
	 * Schedules an initial reconnect attempt
	 * SessionInfo val i.e. currentSession can be null.  If so, it is read by
	 * invoking AppSettings.getSessionInfo.
	 * 
	 * @param caller	{Context} to identify the caller, which uses alarm manager to hook and call onReceive in receiver
	 * @param autoSwitchWiFi {boolean} Is the attempt auto switch Wifi related (e.g. AutoSwitchWiFiService)	
	 * @param currentSession {SessionInfo} Indicates the current session info
	 * @return {boolean} Whether method achieves successful reconnect schedule or not
	 */
	public boolean initialSchedule(Context caller, boolean autoSwitchWiFi, SessionInfo currentSession) {

		/* Fall back to the stored session info when none is passed */
		if (null == currentSession) {
			currentSession = AppSettings.getSessionInfo();
		}
		
		// The token is checked before authorization and the user preference. An invalid or expired
		// token is the only refusal that updates the verbose connection status.
		if ((null == currentSession) ||
				(currentSession.getSession_token() == null) ||
				(!currentSession.isSessionTokenValidAndNotExpired())) {
			
			// Auto-switch callers get no notification on failure; only the log and the verbose
			// status record it.
			if (autoSwitchWiFi) {
				LogToBoth(TAG, "initialSchedule: Returning FALSE due to \'\'no session token stored, or session token expired for AutoSwitchWifi\'");
			} 
			else {
				LogToBoth(TAG, "initialSchedule: Returning FALSE due to 'no session token stored, or session token expired'");
				showReconnectNotification(caller, "Your session token is expired or invalid, cannot continue to reconnect", true);			
			}
			
			Controller.getInstance().updateVerboseConnectionStatus("Your session token is expired or invalid, cannot continue to reconnect");
			
			return false;
		}
		else if (!currentSession.isAuto_reconnect()) {
			LogToBoth(TAG, "initialSchedule: Returning FALSE due to 'not authorized for auto-reconnect'");
			
			return false;
		}
		else if (!AppSettings.getAutoReconnectUserPref()) {
			LogToBoth(TAG, "initialSchedule: Returning FALSE due to 'not authorized for auto-reconnect or user pref set to disabled'");
			
			return false;
		}
		
		// Retry limits come from the session, not from local settings.
		int retry_max = currentSession.getAr_retry_times();
		long retry_interval = currentSession.getAr_retry_interval();
		int reconnect_type = getReconnectType(autoSwitchWiFi);
		
		LogToBoth(TAG, "initialSchedule: [reconnect_type:" + ((VPN == reconnect_type) ? "VPN" : "WiFi") + "; retry_max: " + retry_max + "; retry_interval: " + retry_interval + "]");
		
		boolean isWifiReconnectEnabled = (reconnect_type == INTERNET);
		if (isWifiReconnectEnabled) {
			// Wi-Fi reconnects must not rely on a connection status cached before the drop.
			WifiConnection.resetCachedConnectionStatus(); //Used to make sure we recheck the status for the current connection type
		}
		
		/* Do not check UI focus (i.e., bypass this check) for auto-switch related */
		if (false == autoSwitchWiFi) {
			/* Don't initialSchedule retry if client is on Foreground */
			NDHomeActivity ndHomeActivity = NDHomeActivity.getInstance();
			if (ndHomeActivity != null) {
				Fragment connectionFrag = ndHomeActivity.getFragmentManager().findFragmentById(R.id.conn_fragment);
				if (connectionFrag != null) {
					if (connectionFrag.isResumed()) {
						showReconnectNotification(caller, "client is still in foreground, go to client to connect", false);
						
						Log.d(TAG, "initialSchedule: Returning FALSE due to 'client is still in foreground, go to client to connect'");
						
						return false;
					}
				}
			}
		}
		
		/* In wifi mode a 10-second delay is added before the reconnect action,
		 * except for auto-switch related calls */
		long calculatedDelay = (((false == autoSwitchWiFi) && (true == isWifiReconnectEnabled)) ? 10000 : 0);
		
		// The first attempt always carries retry_count 1. Later attempts are scheduled through
		// schedule() with the count the caller computes.
		schedule(caller, reconnect_type, retry_max, 1, retry_interval, calculatedDelay, autoSwitchWiFi);
		
		Log.d(TAG, "initialSchedule: Returning TRUE");
		return true;
	}

	/* Only have a single schedule call; each time, caller computes for the latest retry_count */
	public void schedule(Context caller, int reconnect_type, int retry_max, int retry_count, long retry_interval, long delayInterval, boolean autoSwitchWiFi) {
		
		/*
		 * A negative delayInterval makes the alarm fire after retry_interval instead
		 */
		AlarmManager am = (AlarmManager) caller.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(caller, AutoReconnectReciever.class);
			
		intent.putExtra(AutoReconnectScheduler.AUTO_RECONNECT_RETRY_COUNT, retry_count);
		intent.putExtra(AutoReconnectScheduler.AUTO_RECONNECT_RETRY_MAX, retry_max);
		intent.putExtra(AutoReconnectScheduler.AUTO_RECONNECT_TYPE, reconnect_type);
		intent.putExtra(AutoReconnectScheduler.AUTO_RECONNECT_RETRY_INTERVAL, retry_interval);
		intent.putExtra(AutoReconnectScheduler.AUTO_RECONNECT_FOR_AUTOSWITCH_WIFI, autoSwitchWiFi);

		// FLAG_UPDATE_CURRENT overwrites the extras of the existing PendingIntent, so the receiver
		// sees the newest retry_count.
		PendingIntent nextPI = PendingIntent.getBroadcast(caller, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		/* Log the attributes put into the intent */
		LogToBoth(TAG, "schedule: Setup the alarm with: " + "Alarm data:\n" +
													  "\tAUTO_RECONNECT_RETRY_COUNT: " + retry_count + "\n" +
													  "\tAUTO_RECONNECT_RETRY_MAX: " + retry_max + "\n" +
													  "\tAUTO_RECONNECT_TYPE: " + reconnect_type + "\n" +
													  "\tAUTO_RECONNECT_RETRY_INTERVAL: " + retry_interval + "\n" +
													  "\tAUTO_RECONNECT_FOR_AUTOSWITCH_WIFI: " + autoSwitchWiFi + "\n");

		// Example: delayInterval 0 fires now. A delayInterval of -1 with a retry_interval of 30000
		// fires 30 s from now. RTC_WAKEUP wakes the device for it.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ((delayInterval >= 0) ? delayInterval : retry_interval), nextPI);
	}

	/**
	 * Responsible for showing the notification when app switches to background, or stops attempting the reconnect
	 * 
	 * @param caller {Context} Context of the caller
	 * @param text {String} Text to be put in the notification line
	 * @param isError {boolean} To indicate whether it is error related 
	 */
	private void showReconnectNotification(Context caller, String text, boolean isError) {
		Log.d(TAG, "showReconnectNotification: Entering with params text=\'" + text + "\' isError=" + isError);
		NotificationManager mManager = (NotificationManager) caller.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(caller, NDHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("startup", false);
        // Tapping the notification reopens the home activity, clearing activities above it, with
        // startup=false.
        PendingIntent launchIntent = PendingIntent.getActivity(caller, 0, intent, 0);
    
        /* Notification is a combination of content intent, small icon, and content title.
         * Added channelId for Android O support */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	Log.d(TAG, "showReconnectNotification: Detected Android 26+. Adding channel ID.");

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(caller);
    		notificationBuilder.setChannelId(AGNCApp.getChannelId());
    		
	        Notification notification = notificationBuilder
					.setContentIntent(launchIntent)
					.setSmallIcon(isError ? android.R.drawable.ic_notification_clear_all : R.drawable.ic_launch_att_vpn_rounded_rectangle)
					.setContentTitle(caller.getText(R.string.app_launch_name).toString() + " VPN")
					.setContentText(text)
					.build();
	        
	        // The notification is auto-cancelled when tapped.
	        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
			// A fixed id of 1 means each new message replaces the previous reconnect notification.
			mManager.notify(1, notification);
        } 
        else {
	        Notification notification = new NotificationCompat.Builder(caller)
	        .setContentIntent(launchIntent)
	        .setSmallIcon(isError ? android.R.drawable.ic_notification_clear_all : R.drawable.ic_launch_att_vpn_rounded_rectangle)
	        .setContentTitle(caller.getText(R.string.app_launch_name).toString() + " VPN")
	        .setContentText(text).build();
	        
	        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
	        
	        mManager.notify(1, notification);
        }
	}

	/**
	 * 
	 * @param autoswitchWiFi {boolean} Is the attempt auto switch Wifi related (e.g. AutoSwitchWiFiService)	
	 * @return {int} If VPN=0; INTERNET=1 -- see header for said values
	 */
	private int getReconnectType(boolean autoswitchWiFi) {
		Log.d(TAG, "getReconnectType: Entering with param autoswitchWiFi=" + autoswitchWiFi);
		if (autoswitchWiFi) {
			Log.d(TAG, "getReconnectType: autoswitchWiFi is TRUE");
			// Auto-switch with INTERNET access type short-circuits. Otherwise the stored default
			// service decides.
			if(AppSettings.getAccessType() == AGNCApp.AccessType.INTERNET){
				Log.d(TAG, "getReconnectType: Returning 1 due to autoswitchWiFi=TRUE and AppSettings.getAccessType returns AccessType.INTERNET");
				return INTERNET;
			}    
		}

		/* Determine the type from the default service of the stored account & user */
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance());
		// The key is "account.user". With neither preference set it is just ".".
		String account = SP.getString("pref_account", "") + "." + SP.getString("pref_user", "");
		SmxProtocolUnit.SmxServiceType serviceType = AppSettings.getUserDefaultServiceEaV6(account);
		
		// compareTo == 0 on enum constants holds only for the same constant. Any service type
		// outside these four is treated as INTERNET.
		if ((serviceType.compareTo(SmxProtocolUnit.SmxServiceType.VPN_IPSEC) == 0) ||
			(serviceType.compareTo(SmxProtocolUnit.SmxServiceType.VPN_IPSEC_DA) == 0) ||
			(serviceType.compareTo(SmxProtocolUnit.SmxServiceType.VPN_SSL) == 0) ||
			(serviceType.compareTo(SmxProtocolUnit.SmxServiceType.VPN_SSL_DA) == 0)) {
			
			Log.d(TAG, "getReconnectType: Returning 0 due to AppSettings.getUserDefaultServiceEaV6 returns one of SmxServiceType.VPN_IPSEC_DA, SmxServiceType.VPN_SSL or SmxServiceType.VPN_SSL_DA");
			return VPN;
		}
		
		Log.d(TAG, "getReconnectType: Returning 1 due to is not VPN(?)");
		
		return INTERNET;
	}
}
