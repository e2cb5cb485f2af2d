/*
 * Runs one auto-reconnect attempt per delivered intent. It reads the retry state from the intent
 * extras, checks the stored session, and skips VPN attempts while the home screen's connection
 * fragment is resumed. It then connects over VPN or logs in over WiFi and polls until the connect
 * task finishes. On failure it asks AutoReconnectScheduler for the next attempt with the count
 * raised by one. Once the count reaches the maximum, or on success, it cancels the schedule. The
 * wakeful intent is completed on every exit path, and status text reaches the Controller through a
 * Handler.
 */
package com.att.agnclient.vpnConnection;

import android.app.Fragment;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.att.agnclient.NativeVpn.NativeVpnSupport;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.controller.VpnConnectionController;
import com.att.agnclient.controller.WifiConnectionController;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.network.Gateway;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SessionInfo;
import com.att.agnclient.wifiConnection.WifiConnection;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

/**
 * Intent service that performs one auto-reconnect attempt (VPN or WiFi)
 * and reschedules the next attempt on failure.
 * The wake lock is released through completeWakefulIntent when the work is done.
 */
public class AutoReconnectIntentService extends IntentService implements Handler.Callback
{
    private final static String TAG = "AutoReconnectIntSvc";
    static final String name = AutoReconnectIntentService.class.getName();
    private static EventLog sLog = EventLog.getInstance();
    /**
     * Set at the start of each onHandleIntent and read later by doVPNReconnect (token for
     * vpnConnect) and doWiFiReconnect (password choice); on the auto-switch path it may stay null.
     */
    private SessionInfo si = null; // session token used for the reconnect
	/**
	 * Created in the constructor with no Looper argument, so it posts to the looper of the thread
	 * that constructs the service, not to the IntentService worker thread.
	 */
	private Handler mHandler;

    /**
     * These five fields are overwritten from the intent on each onHandleIntent call and are shared
     * with both reconnect methods, so they must be filled before either method runs.
     */
    int retrycount = 0;
    int retry_max = 0;
    long retry_constant = 0;
    int reconnect_type = -1; // 0 = VPN, 1 = WiFi
    boolean isForAutoSwitchWiFi = false;
	
    public AutoReconnectIntentService()
    {
        super(name);
        mHandler = new Handler(this);
        Log.d(TAG, "Constructor");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.d(TAG, "onHandleIntent: Handling intent: " + intent.getAction());
        // When this flag is set, failures cancel auto-switch WiFi instead of rescheduling, and the
        // session-token and foreground checks below are skipped.
        isForAutoSwitchWiFi = intent.getBooleanExtra("auto_reconnect_autoswitch_wifi", false);
        try
        { // catch all exception, caution: ANR
            si = AppSettings.getSessionInfo();
            // A missing, null or expired token ends the attempt only for plain reconnects; on the
            // auto-switch path execution continues even with si null, which is why the next check
            // guards si against null.
            if ((si == null) || (si.getSession_token()==null) || !si.isSessionTokenValidAndNotExpired())
            {
                if(!isForAutoSwitchWiFi)
                {
                    sLog.writeLn("auto_reconnect", "no session token stored, or session token expired");
                    sLog.writeLn(TAG, "no session token stored, or session token expired, cannot continue reconnect !!");
                    updateUIConnectionStatus("Your session token is expired or invalid, cannot continue to reconnect");
                    showReconnectNotification(this, "Your session token is expired or invalid, cannot continue to reconnect", true);
                    // Each early return completes the wakeful intent itself because returning
                    // skips the completeWakefulIntent call at the end of the method.
                    AutoReconnectReciever.completeWakefulIntent(intent);
                    AutoReconnectScheduler.getInstance().cancel( this.getApplicationContext(), false );
                    return;
                }
            }
            if ( (si!=null) && !si.isAuto_reconnect() )
            {
                sLog.writeLn("auto_reconnect", "not authorized for auto-reconnect");
                sLog.writeLn(TAG, "not authorized for auto-reconnect");
                AutoReconnectReciever.completeWakefulIntent(intent);
                AutoReconnectScheduler.getInstance().cancel( this.getApplicationContext(), false );
                return;
            }
            // Missing extras default to 0 retries, a 0 ms interval and type -1; type -1 falls to
            // the default case and only logs.
            retrycount = intent.getIntExtra( "auto_reconnect_retry_count", 0);
            retry_max = intent.getIntExtra( "auto_reconnect_max", 0);
            retry_constant = intent.getLongExtra( "auto_reconnect_retry_interval", 0);
            reconnect_type = intent.getIntExtra("auto_reconnect_type", -1);

            if(!isForAutoSwitchWiFi)
            { // only when this is for VPN reconnect
                NDHomeActivity activity = NDHomeActivity.getInstance();
                if (activity != null)
                { // check if NDHomeActivity is running
                    // If the connection fragment is resumed, the user can reconnect by hand, so
                    // the whole reconnect schedule is cancelled rather than retried.
                    Fragment view = activity.getFragmentManager().findFragmentById(R.id.conn_fragment);
                    if ((view != null) && view.isResumed())
                    {
                        showReconnectNotification(this, "client is still in foreground, go to client to connect", false);

                        AutoReconnectReciever.completeWakefulIntent(intent);
                        AutoReconnectScheduler.getInstance().cancel( this.getApplicationContext(), false );
                        return;
                    }
                }
            }
            switch (reconnect_type )
            {
                case 0: // VPN
                    if (!doVPNReconnect())
                    {
                        // The boolean result is ignored; the call only has an effect when the
                        // attempt belongs to auto-switch WiFi.
                        checkForASWErrorCondition();
                    }

                break;

                case 1: // WiFi
                    if (!doWiFiReconnect())
                    {
                        checkForASWErrorCondition();
                    }
                break;

                default:
                    sLog.writeLn("auto_reconnect", "no such reconnect type");
            }
        } catch(Exception e)
        {
            Log.e(TAG, "onHandleIntent: Exception during intent handling: ", e);
            sLog.writeLn("auto_reconnect", "exception during reconnect: "+e);
            sLog.writeLn(TAG, "Exception in auto-reconnect: "+e.getMessage() );
            updateUIConnectionStatus("Error occurred during auto-reconnect.Re-connect stopped.");
            showReconnectNotification(this, "re-connect is stopped", true);
            if (isForAutoSwitchWiFi)
            {
                Controller.getInstance().cancelAutoSwitchWiFi(true);
                updateUIConnectionStatus("Canceling Auto switch WiFi - Error occurred during auto-reconnect.");
            }
        }

        // Reached after a normal switch or after the catch block, so the wake lock is released
        // once on each path that does not return early.
        AutoReconnectReciever.completeWakefulIntent(intent);
    }

    // Cancels the reconnect and AutoSwitch WiFi when the failure happened on the switching path
    private boolean checkForASWErrorCondition()
    {
        // Returns true only on the auto-switch path, after cancelling both the reconnect schedule
        // and auto-switch WiFi; otherwise it changes nothing and returns false.
        boolean isErrorCondition = false;
        if(isForAutoSwitchWiFi)
        {
            AutoReconnectScheduler.getInstance().cancel( this.getApplicationContext(), false );
            isErrorCondition = true;
            Controller.getInstance().cancelAutoSwitchWiFi(true);
        }

        return isErrorCondition;
    }

    private void showReconnectNotification( Context context, String msg, boolean hide )
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent( context, NDHomeActivity.class );
        notificationIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        notificationIntent.putExtra("startup", false);
        // Tapping the notification reopens NDHomeActivity with CLEAR_TOP and startup set to false.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

        //Make app compatible to API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "showReconnectNotification: Detected Android 26+. Adding channel ID.");
            // From Android 8.0 a notification without a channel is not shown, so the app-wide
            // channel id is attached.
            nb.setChannelId(AGNCApp.getChannelId());
        }

        nb.setContentIntent( contentIntent );
        // hide selects the clear-all icon for final or failure messages and the app icon for
        // in-progress ones.
        nb.setSmallIcon(hide ? android.R.drawable.ic_notification_clear_all : R.drawable.ic_launch_att_vpn_rounded_rectangle);
        nb.setContentTitle(context.getText(R.string.app_launch_name).toString()+" VPN");
        nb.setContentText(msg);
        Notification n = nb.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // Every notification uses id 1, so each call replaces the previous reconnect message
        // rather than adding a new one.
        mNotificationManager.notify( 1, n);
    }

    // one vpn reconnect session:
    // reconnect once to vpn
    // wait until connected or disconnected
    // reschedule if failed

    private boolean doVPNReconnect() throws InterruptedException
    {
        showReconnectNotification(this, "re-connecting to vpn ...", false);

        sLog.writeLn("auto_reconnect", "re-connecting to vpn ...");
        sLog.writeLn(TAG, "re-connecting to vpn ...");
        updateUIConnectionStatus("Re-connecting to vpn ...");

        // A missing bound service means the native VPN service must be re-initialized before
        // connecting.
        if ( NativeVpnSupport.getBoundService() == null )
        {
            sLog.writeLn("auto_reconnect", "NativeVpnService is killed, re-initializing...");
            sLog.writeLn(TAG, "NativeVpnService is killed, re-initializing...");
            Controller.getInstance().initializeVpnSupport();
            // Polls every 100 ms up to 250 times, so the wait is at most about 25 seconds.
            int i = 250; // try 250 times, total interval is 25 secs
            while ( (NativeVpnSupport.getBoundService() == null) && (i>0) )
            {
                Thread.sleep(100);
                i -= 1;
            }
        }
        if ( NativeVpnSupport.getBoundService() != null )
        {
            // si is dereferenced here without a null check; the token checks in onHandleIntent
            // ensure it is set on the non-auto-switch path.
            Controller.getInstance().vpnConnect(NativeVpnSupport.getBoundService(), si.getSession_token(), null);
            // Blocks this worker thread, checking every 5 seconds, until the VPN connect AsyncTask
            // reports FINISHED, so the connected check below sees the final state.
            while (VpnConnectionController.getVpnConnection().getStatus().compareTo( AsyncTask.Status.FINISHED) != 0  )
                Thread.sleep(5000);
        }else{     // no NativeVpnService after try 250
            sLog.writeLn("auto_reconnect", "failed to re-initailize NativeVpnService, will try in next reconnect");
            sLog.writeLn(TAG, "failed to re-initailize NativeVpnService, will try in next reconnect");
            updateUIConnectionStatus("Failed to re-initailize NativeVpnService, will try on next reconnect");
            // When the service is still missing on a plain reconnect, execution falls through to
            // the status check, which fails and leads to a reschedule.
            if(isForAutoSwitchWiFi)
            {
                return false;
            }
        }
        // check if we are connected
        int wait_time = (int)retry_constant/1000;
        sLog.writeLn("auto_reconnect", "this is the "+retrycount+" time retry" );
        sLog.writeLn("auto_reconnect", "wait_time is "+wait_time+" secs" );

        // Success needs both a bound service and a last reported state of VPN_CONNECTED; on
        // success the schedule is cancelled so no further alarm fires.
        if ( (NativeVpnSupport.getBoundService() != null) && (VpnConnection.getLastStatus().getState().compareTo(ConnectionStatus.State.VPN_CONNECTED) == 0))
        {
            sLog.writeLn("auto_reconnect", "connected after "+retrycount+" retries" );
            // we are connected, unset the reconnect flag
            AutoReconnectScheduler.getInstance().cancel( this.getApplicationContext(), false );
            return true;
        }else { // failed to connect, schedule next reconnect
            // Auto-switch failures are not rescheduled here; the caller cancels auto-switch WiFi
            // instead.
            if(isForAutoSwitchWiFi)
            {
                return false;
            }
            // schedule
            showReconnectNotification(this, (retrycount == retry_max)?"All "+retry_max +(retry_max > 1 ? " retries" : " retry")+" failed, please connect manually":
                    retrycount+(retrycount != 1 ? " retries" : " retry")+" failed, trying again in "+wait_time+" seconds", true );
            // The next attempt carries retrycount+1, so the count climbs by one per failed attempt
            // until it reaches retry_max and the else branch cancels the schedule.
            if( retrycount < retry_max)
            {
                sLog.writeLn("auto_reconnect", "schedule the "+(retrycount+1)+" retries" );
                // Update the alarm retry count
                AutoReconnectScheduler.getInstance().schedule( this.getApplicationContext(), reconnect_type, retry_max, (retrycount+1),  retry_constant, -1, isForAutoSwitchWiFi );
            }else { // failed too may times, give up
                sLog.writeLn("auto_reconnect", "Failed all "+retry_max+" retries" );
                updateUIConnectionStatus(String.format("Failed all  %d retries for Auto reconnect", retry_max));
                AutoReconnectScheduler.getInstance().cancel( this.getApplicationContext(), false );
            }
            return false;
        }
    }

    private boolean doWiFiReconnect() throws InterruptedException
    {
        showReconnectNotification(this, "re-connecting to WiFi ...", false);
        sLog.writeLn(TAG, "re-connecting to WiFi ...");
        AccessPoint ap = Controller.getInstance( ).getSelectedAccessPoint();
        boolean loggedIn =false;
        // The internet probe runs only for plain reconnects; any exception from it counts as not
        // logged in.
        if(!isForAutoSwitchWiFi)
        {
            try{
                Gateway gw = new Gateway();
                loggedIn = gw.probeSMXForInternet(true);
            }catch(Exception e)
            {
                loggedIn = false;
            }
        }

        if (loggedIn)
        { // we are already logged-in
            sLog.writeLn(TAG, "already logged-in according to reachability test");

            // Already online means no login is needed; the schedule is cancelled and false is
            // returned, which has no further effect in onHandleIntent because this is not the
            // auto-switch path.
            AutoReconnectScheduler.getInstance().cancel( this.getApplicationContext(), false );
            return false;
        }
        sLog.writeLn(TAG, "not logged-in for current hotspot, try to login (WISPr)");
        String p;
        // The session token is used as the WISPr password only on the auto-switch path when the
        // session marks it as a password; otherwise a fixed placeholder is passed.
        if(isForAutoSwitchWiFi && si != null && si.getSession_token() != null && si.isPassword())
        {
            p = si.getSession_token();
        }else  {
            p = "dummyPassword"; // no password stored in the session, use a dummy password
        }
        // Login is attempted only for a selected preferred access point; for other networks the
        // attempt still goes on to the status check and normally counts as a failed retry.
        if ( (ap!=null) && ap.isPreferred() )
        {   // only try auto-reconnect for preferred wifi
            Controller.getInstance().wisprLogin( p );
            // Waits in 5-second steps until the WiFi login AsyncTask has finished, so the cached
            // status below reflects its outcome.
            while (WifiConnectionController.getWifiConnection().getStatus().compareTo( AsyncTask.Status.FINISHED) != 0  )
                Thread.sleep(5000);

        } else { // not a preferred wifi, cannot reconnect
            sLog.writeLn("auto_reconnect", "not a preferred hotspot" );
            sLog.writeLn(TAG, "not a preferred hotspot");
        }

        // check if we are connected
        int wait_time = (int)retry_constant/1000;

        sLog.writeLn("auto_reconnect", "this is the "+retrycount+" time retry" );
        updateUIConnectionStatus(String.format("Auto reconnect %d retry ..", retrycount));

        sLog.writeLn("auto_reconnect", "wait_time is "+wait_time+" secs" );
        // Either WISPR_LOGGED_IN or WISPR_SESSION_ACTIVE counts as success.
        if ( (WifiConnection.getCachedConnectionStatus().getState().compareTo( ConnectionStatus.State.WISPR_LOGGED_IN  ) == 0) ||
                (WifiConnection.getCachedConnectionStatus().getState().compareTo( ConnectionStatus.State.WISPR_SESSION_ACTIVE  ) == 0)
                )
        { // we are logged-in, unset the reconnect flag
            // Falls back to the word "network" when no access point was selected.
            showReconnectNotification(this, "connected to \""+((ap==null)?"network":ap.getSSID())+"\"", false );
            sLog.writeLn("auto_reconnect", "connected after "+retrycount+" retries" );
            sLog.writeLn(TAG, "connected after "+retrycount+" retries" );
            AutoReconnectScheduler.getInstance().cancel( this.getApplicationContext(), false );
            return true;
        }else { // failed to connect, schedule next reconnect
            if(isForAutoSwitchWiFi)
            {
                return false;
            }
            // schedule
            showReconnectNotification(this, (retrycount == retry_max)?"All failed, please connect manually":
                    retrycount+(retrycount == 1? " retry" : " retries")+" failed, trying again in "+wait_time+" seconds", true );
            // Same retry rule as the VPN path: reschedule with retrycount+1 while under retry_max,
            // otherwise cancel.
            if( retrycount < retry_max)
            {
                sLog.writeLn("auto_reconnect", "schedule the "+(retrycount+1)+" retries" );
                AutoReconnectScheduler.getInstance().schedule( this.getApplicationContext(),reconnect_type, retry_max, (retrycount+1), retry_constant, -1,  isForAutoSwitchWiFi);

            }else { // failed too may times, give up
                sLog.writeLn("auto_reconnect", "Failed all "+retry_max+" retries" );
                updateUIConnectionStatus(String.format("Failed all  %d retries for Auto reconnect", retry_max));
                AutoReconnectScheduler.getInstance().cancel( this.getApplicationContext(), false );
            }
            return false;
        }
    }

    // Posts the status text to the controller on the handler's thread
    private void updateUIConnectionStatus(final String status)
    {

        // Status text is handed to the handler's thread, so
        // Controller.updateVerboseConnectionStatus does not run on the IntentService worker
        // thread.
        if ( null != mHandler){
        	
        	  mHandler.post(new  Runnable() {
				
				// Captures the message so the runnable still has it after this method returns.
				String text = status;
				
				@Override
				public void run() {
					 Controller controller = Controller.getInstance();
      	              if ( null != controller ){
      	            	  controller.updateVerboseConnectionStatus(text);
      	              } 
					
				}
		    });
        }
    }

    /**
     * Posted runnables run directly and never reach this callback; this class sends the handler no
     * messages, and any message that does arrive is consumed without action by returning true.
     */
    @Override
    public boolean handleMessage( Message msg )
    {

        return true;
    }
    
    
}
