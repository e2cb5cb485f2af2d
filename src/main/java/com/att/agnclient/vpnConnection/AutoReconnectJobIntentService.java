/*
 * Runs one auto-reconnect attempt for each queued intent, either rebuilding the VPN tunnel or
 * logging in to a WiFi hotspot, as chosen by the intent's type extra. onHandleWork copies the
 * retry count, maximum and interval from the extras into instance fields. It stops and cancels the
 * scheduler when the session is unusable, auto-reconnect is not authorized, or the connection
 * screen is in the foreground; otherwise it calls doVPNReconnect or doWiFiReconnect. Each attempt
 * blocks the worker thread until the connect task finishes, then cancels the scheduler on success,
 * schedules the next retry with the count plus one, or cancels after the last retry. The
 * auto-switch WiFi flag bypasses the token and foreground checks, skips retry scheduling, and
 * cancels the auto-switch on failure.
 */
package com.att.agnclient.vpnConnection;

import android.app.Fragment;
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

import androidx.core.app.JobIntentService;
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
 * Implements Handler.Callback only so the handler below can be built with this instance; the
 * status updates go through post, not through messages.
 */
public class AutoReconnectJobIntentService extends JobIntentService implements Handler.Callback {
    private static final String TAG = "AutoReconnectJIS";

    private static EventLog sLog = EventLog.getInstance();

    /**
     * Reloaded from AppSettings at the start of each onHandleWork; doVPNReconnect takes its
     * session token from here.
     */
    private SessionInfo si = null;

    /**
     * Retry state is copied from the intent extras on every onHandleWork and shared by the helper
     * methods. It is handed back to the scheduler, so the next attempt carries retrycount + 1 with
     * the same maximum and interval.
     */
    int retrycount = 0;
    int retry_max = 0;
    long retry_constant = 0;
    /**
     * Stays -1 when the extra is missing, which sends the switch to its default branch and logs an
     * unknown type.
     */
    int reconnect_type = -1;
    boolean isForAutoSwitchWiFi = false;

    /**
     * JobIntentService expects every enqueue for this class to use the same job ID.
     */
    private static final int AUTO_RECONNECT_JOB_ID = 2;

    /**
     * Handler(Callback) binds to the looper of the constructing thread. A service is created on
     * the main thread, so posted status updates run there rather than on the worker thread.
     */
    private Handler mHandler = new Handler(this);

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AutoReconnectJobIntentService.class, AUTO_RECONNECT_JOB_ID, work);
    }
    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "onHandleIntent: Handling intent: " + intent.getAction());

        // Read before the try block so the catch block can still tell whether an auto-switch has
        // to be cancelled.
        isForAutoSwitchWiFi = intent.getBooleanExtra("auto_reconnect_autoswitch_wifi", false);

        try {
            // Retrieve session info
            si = AppSettings.getSessionInfo();

            // A missing or expired token ends reconnection only for ordinary reconnects. During an
            // auto-switch the method continues even with no session at all.
            if ((si == null || si.getSession_token() == null
                    || si.isSessionTokenValidAndNotExpired() != true) && isForAutoSwitchWiFi != true) {
                sLog.writeLn("auto_reconnect", "no session token stored, or session token expired");
                sLog.writeLn(TAG,
                        "no session token stored, or session token expired, cannot continue reconnect !!");

                // update notification area and UI for failure situations
                updateUIConnectionStatus("Your session token is expired or invalid, cannot continue to reconnect");
                showReconnectNotification(this,
                        "Your session token is expired or invalid, cannot continue to reconnect",
                        true);

                // Each early exit releases the wake lock for this intent, if one was taken, and
                // cancels the scheduler so no further attempts fire.
                AutoReconnectReciever.completeWakefulIntent(intent);
                AutoReconnectScheduler.getInstance().cancel(getApplicationContext(),false);
                return;
            }

            // Unlike the token check, this one also applies to auto-switch requests, but only when
            // session info exists.
            if (si != null && !si.isAuto_reconnect()) {
                sLog.writeLn("auto_reconnect", "not authorized for auto-reconnect");
                sLog.writeLn(TAG, "not authorized for auto-reconnect");

                AutoReconnectReciever.completeWakefulIntent(intent);
                AutoReconnectScheduler.getInstance().cancel(getApplicationContext(),false);
                return;
            }

            // Missing extras default to 0. With both count and maximum at 0, one failed attempt
            // shows "All 0 retries failed" and cancels, because retrycount == retry_max.
            retrycount = intent.getIntExtra("auto_reconnect_retry_count", 0);
            retry_max = intent.getIntExtra("auto_reconnect_max", 0);
            retry_constant = intent.getLongExtra("auto_reconnect_retry_interval", 0);
            reconnect_type = intent.getIntExtra("auto_reconnect_type",
                    -1); //0: VPN, 1: WiFi

            //User is active, don't schedule auto reconnect, user can do it if needed
            if (!isForAutoSwitchWiFi) {
                // If the home activity's connection fragment is resumed, the user is on that
                // screen, so the attempt is skipped with a notice instead.
                NDHomeActivity home = NDHomeActivity.getInstance();
                if (home != null) {
                    Fragment fragment = (Fragment) home.getFragmentManager().
                            findFragmentById(R.id.conn_fragment);
                    if (fragment != null && fragment.isResumed()) {
                        showReconnectNotification(this,
                                "client is still in foreground, go to client to connect", false);

                        AutoReconnectReciever.completeWakefulIntent(intent);
                        AutoReconnectScheduler.getInstance().cancel(getApplicationContext(),false);
                        return;
                    }
                }
            }
            // A false result from either attempt lets checkForASWErrorCondition cancel the
            // auto-switch; for ordinary reconnects that call does nothing.
            switch (reconnect_type) {
                case 0:
                    if (!doVPNReconnect())
                        checkForASWErrorCondition();
                    break;
                case 1:
                    if (!doWiFiReconnect()) {
                        checkForASWErrorCondition();
                    }
                    break;
                default:
                    sLog.writeLn("auto_reconnect", "no such reconnect type");
                    break;
            }

        } catch (Exception e) {
            // Catches everything, including InterruptedException from the polling sleeps. It
            // reports failure through the UI and notification but does not cancel the scheduler
            // here.
            Log.e(TAG, "onHandleIntent: Exception during intent handling: ", e);
            sLog.writeLn("auto_reconnect", "exception during reconnect: " + e);
            sLog.writeLn(TAG, "Exception in auto-reconnect: " + e.getMessage());

            // update notification area and UI for failure situations
            updateUIConnectionStatus("Error occurred during auto-reconnect.Re-connect stopped.");
            showReconnectNotification(this,"re-connect is stopped", true);

            if (isForAutoSwitchWiFi) {
                Controller.getInstance().cancelAutoSwitchWiFi(true);
                updateUIConnectionStatus("Canceling Auto switch WiFi - Error occurred during auto-reconnect.");
            }
        }

        // Reached after the switch and after the catch block; the early-return paths release the
        // wake lock themselves.
        AutoReconnectReciever.completeWakefulIntent(intent);
    }

    /**
     * Only acts during an auto-switch: it stops pending retries, cancels the auto-switch, and
     * returns true; otherwise it returns false.
     */
    private boolean checkForASWErrorCondition() {
        boolean ret = false;

        if (isForAutoSwitchWiFi) {
                AutoReconnectScheduler.getInstance().cancel(getApplicationContext(),false);
                Controller.getInstance().cancelAutoSwitchWiFi(true);
                ret = true;
        }

        return ret;
    }

    /**
     * Every call posts under notification ID 1, so each message replaces the previous one instead
     * of stacking. Tapping it reopens the home activity on top of the task, and the notification
     * is then dismissed.
     */
    private void showReconnectNotification(Context context,String text, boolean isError) {
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, NDHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("startup",false); // don't check VPN connectivity onResume
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // On Android 8.0 and later a notification without a channel is not shown, so the app's
        // channel is attached there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG,"showReconnectNotification: Detected Android 26+. Adding channel ID.");
            builder.setChannelId(AGNCApp.getChannelId());
        }

        Notification notification = builder
                .setContentIntent(contentIntent)
                .setSmallIcon(isError ?
                        android.R.drawable.ic_notification_clear_all : R.drawable.ic_launch_att_vpn_rounded_rectangle)
                .setContentTitle(context.getText(R.string.app_launch_name).toString()+" VPN")
                .setContentText(text)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(1, notification);
    }

    /**
     * Returns true only when the VPN ends up connected. Failure to bind the tunnel service or to
     * connect returns false, after scheduling the next retry or cancelling, unless this is an
     * auto-switch.
     */
    private boolean doVPNReconnect() throws InterruptedException {
        showReconnectNotification(this, "re-connecting to vpn ...", false);

        sLog.writeLn("auto_reconnect", "re-connecting to vpn ...");
        sLog.writeLn(TAG, "re-connecting to vpn ...");

        // update ui stats
        updateUIConnectionStatus("Re-connecting to vpn ...");

        // Check if tunnel service is killed & re-initailize
        if (NativeVpnSupport.getBoundService() == null) {
            sLog.writeLn("auto_reconnect", "NativeVpnService is killed, re-initializing...");
            sLog.writeLn(TAG, "NativeVpnService is killed, re-initializing...");
            // Re-initialization binds asynchronously, so the loop polls for the service every 100
            // ms for at most 250 rounds, about 25 seconds.
            Controller.getInstance().initializeVpnSupport();

            int wait = 250;
            while ((NativeVpnSupport.getBoundService() == null ) && wait > 0) {
                Thread.sleep(100);
                wait--;
            }
        }

        // try to reconnect VPN
        // if retries exceeds max, reconnect should stop
        // if the service is restarted, connect to tunnel again
        if (NativeVpnSupport.getBoundService() != null) {
            // vpnConnect starts an AsyncTask; polling its status every 5 seconds keeps this worker
            // busy until that task reports FINISHED, so the status read below reflects the result.
            Controller.getInstance().vpnConnect(NativeVpnSupport.getBoundService(),si.getSession_token(),null);

            while (VpnConnectionController.getVpnConnection().getStatus().
                    compareTo(AsyncTask.Status.FINISHED) != 0) {
                Thread.sleep(5000);
            }
        }
        else {
            sLog.writeLn("auto_reconnect", "failed to re-initailize NativeVpnService, will try in next reconnect");
            sLog.writeLn(TAG, "failed to re-initailize NativeVpnService, will try in next reconnect");
            updateUIConnectionStatus("Failed to re-initailize NativeVpnService, will try on next reconnect");

            // During an auto-switch a missing service fails at once. Otherwise execution continues
            // and the status check below treats it as a failed retry.
            if (isForAutoSwitchWiFi) return false;
        }

        // The interval is in milliseconds; for example, 30000 becomes a wait_time of 30 seconds,
        // used only in log and notification text.
        int wait_time = (int) retry_constant / 1000;

        sLog.writeLn("auto_reconnect", "this is the "+retrycount+" time retry");
        sLog.writeLn("auto_reconnect", "wait_time is "+wait_time+" secs");

        // get VPN connection status and process based on the status
        if (NativeVpnSupport.getBoundService() != null && VpnConnection.getLastStatus().getState().
                compareTo(ConnectionStatus.State.VPN_CONNECTED) == 0){
            // Success needs both a bound service and a last cached state of VPN_CONNECTED.
            sLog.writeLn("auto_reconnect", "connected after "+retrycount+" retries");
            // stop re-connect
            AutoReconnectScheduler.getInstance().cancel(getApplicationContext(),false);
            return true;
        } else {
            if (isForAutoSwitchWiFi) return false;
            // With retry_max 3 and retrycount 2 this reads "2 retries failed, trying again in 30
            // seconds"; with retrycount 3 it reads "All 3 retries failed, please connect
            // manually".
            String text = (retrycount == retry_max) ? "All "+retry_max+(retry_max>1?" retries":" retry")+" failed, please connect manually" :
                    (retrycount+(retrycount==1?" retry":" retries")+" failed, trying again in "+wait_time+" seconds");
            showReconnectNotification(this, text, true);
            // While attempts remain, the same settings are rescheduled with the count raised by
            // one; at the maximum the scheduler is cancelled instead.
            if (retrycount < retry_max) {
                sLog.writeLn("auto_reconnect", "schedule the "+ (retrycount+1) + " retries");
                // update retry info in AutoReconnectScheduler
                AutoReconnectScheduler.getInstance().schedule(getApplicationContext(), reconnect_type, retry_max, retrycount + 1, retry_constant, -1, isForAutoSwitchWiFi);
            } else {
                sLog.writeLn("auto_reconnect","Failed all "+this.retry_max+" retries");

                // update UI for error condition
                updateUIConnectionStatus(String.format("Failed all  %d retries for Auto reconnect", this.retry_max));
                // cancel auto reconnect
                AutoReconnectScheduler.getInstance().cancel(getApplicationContext(),false);
            }
        }
        return false;
    }

    /**
     * Returns true only when the cached WiFi state shows a WISPr login or an active session after
     * the attempt; the retry and cancel handling matches doVPNReconnect.
     */
    private boolean doWiFiReconnect() throws InterruptedException {

        showReconnectNotification(this, "re-connecting to WiFi ...", false);

        sLog.writeLn(TAG, "re-connecting to WiFi ...");

        AccessPoint ap = Controller.getInstance().getSelectedAccessPoint();

        // check to see if logged in by probing sm-x
        boolean connectivity_established = false;
        // The reachability probe is skipped for auto-switch, so connectivity_established stays
        // false and a login is always tried; a probe exception counts as not connected.
        if (!isForAutoSwitchWiFi) {
            try {
                Gateway gateway = new Gateway();
                connectivity_established = gateway.probeSMXForInternet(true);
            } catch (Exception e) {
                connectivity_established = false;
            }
        }

        if (connectivity_established) {
            sLog.writeLn(TAG, "already logged-in according to reachability test");
            // stop re-connect
            AutoReconnectScheduler.getInstance().cancel(getApplicationContext(),false);
            // Returns false after cancelling. Because the probe only runs outside auto-switch, the
            // caller's checkForASWErrorCondition then does nothing.
            return false;
        } else {
            String password = "dummyPassword";
            sLog.writeLn(TAG, "not logged-in for current hotspot, try to login (WISPr)");

            // During an auto-switch with a password-type session, the session token is sent as the
            // WISPr password; otherwise the fixed literal is passed.
            if (isForAutoSwitchWiFi && si != null && si.getSession_token() != null && si.isPassword()) {
                password = si.getSession_token();
            }

            // Login is attempted only for a preferred access point. For any other, the code goes
            // straight to the status check, which usually counts as a failed retry.
            if (ap != null && ap.isPreferred()) {
                Controller.getInstance().wisprLogin(password);
                // Block on WiFi login
                while (WifiConnectionController.getWifiConnection().getStatus().
                        compareTo(AsyncTask.Status.FINISHED) != 0) {
                    Thread.sleep(5000);
                }
            } else {
                sLog.writeLn("auto_reconnect", "not a preferred hotspot");
                sLog.writeLn(TAG, "not a preferred hotspot");
            }
        }

        int wait_time = (int) retry_constant / 1000;

        sLog.writeLn("auto_reconnect", "this is the "+retrycount+" time retry");
        updateUIConnectionStatus(String.format("Auto reconnect %d retry ..", retrycount));
        sLog.writeLn("auto_reconnect", "wait_time is "+wait_time+" secs");

        // detect WiFi connection status
        boolean wifi_connected = false;
        // Either WISPR_LOGGED_IN or WISPR_SESSION_ACTIVE counts as connected.
        if (WifiConnection.getCachedConnectionStatus().getState().
                compareTo(ConnectionStatus.State.WISPR_LOGGED_IN) == 0 ||
                WifiConnection.getCachedConnectionStatus().getState().
                        compareTo(ConnectionStatus.State.WISPR_SESSION_ACTIVE) == 0) {
            wifi_connected = true;
        }
        if (wifi_connected) {
            // Falls back to the word "network" when no access point was selected.
            String text = "connected to \"" + (ap==null?"network":ap.getSSID())+"\"";
            showReconnectNotification(this, text, false);
            sLog.writeLn("auto_reconnect", "connected after "+retrycount+" retries");
            sLog.writeLn(TAG, "connected after "+retrycount+" retries");
            // stop re-connect
            AutoReconnectScheduler.getInstance().cancel(getApplicationContext(),false);
            return true;
        }
        else {
            if (isForAutoSwitchWiFi) return false;

            // Unlike the VPN path, the final failure text omits the retry count.
            String text = (retrycount == retry_max) ? "All failed, please connect manually" :
                    (retrycount+(retrycount==1?" retry":" retries")+" failed, trying again in "+wait_time+" seconds");
            showReconnectNotification(this, text, true);

            if (retrycount < retry_max) {
                sLog.writeLn("auto_reconnect", "schedule the "+ (retrycount+1) + " retries");

                // update retry info in AutoReconnectScheduler
                AutoReconnectScheduler.getInstance().schedule(getApplicationContext(), reconnect_type,
                        retry_max, retrycount + 1, retry_constant, -1, isForAutoSwitchWiFi);
            } else {
                sLog.writeLn("auto_reconnect", "Failed all "+this.retry_max+" retries");
                // update UI for error condition
                updateUIConnectionStatus(String.format("Failed all  %d retries for Auto reconnect", this.retry_max));
                // cancel auto reconnect
                AutoReconnectScheduler.getInstance().cancel(getApplicationContext(),false);
            }
            return false;
        }
    }

    // update ui to display connection status based on reconnect results
    private void updateUIConnectionStatus(String status) {
        // The status text is posted to the handler's thread instead of calling the controller from
        // the worker thread.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                String text = status;
                @Override
                public void run() {
                    // update ui
                    Controller controller = Controller.getInstance();
                    // The controller may not exist yet, so the update is silently dropped in that
                    // case.
                    if (controller != null) controller.updateVerboseConnectionStatus(text);
                }
            });
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning true marks any message as handled without acting on it.
        return true;
    }
}
