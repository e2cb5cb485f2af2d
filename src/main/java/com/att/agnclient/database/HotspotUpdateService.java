package com.att.agnclient.database;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.att.agnclient.databases.DBDownloadManager;
import com.att.agnclient.databases.DBManager;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.support.ItemDetailActivity;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that checks the server to determine if there is a new version of the Hotspot Directory. If a new version is
 * available, a notification is displayed. This service runs in the background and checks every two weeks if a new version is available.
 */

public class HotspotUpdateService extends IntentService {
    //LtestHUService represents Latest Hotspot Update SERVICE
    public static final String TAG = "LtestHUService";

    /**
     * Period of the repeating check: 14 days times 86,400,000 ms per day gives 1,209,600,000 ms.
     */
    private final static long mMillisCycle = 1209600000;// two weeks: 2*7*24*60*60*1000
    private final static int mMillis_retry = 3600000;// one hour

    /**
     * Static, so it is shared by every instance in the process. Once a notification is issued,
     * later intents and timer runs do nothing until the process restarts.
     */
    private static boolean haveShownNotificationYet = false;
    private Context context;
    private Date LstTimeStamp;
    NotificationCompat.Builder mBuilder;
    Timer timer;
    // The one Timer in the process that carries the repeating check.
    private static Timer sActiveTimer;
    DBDownloadManager db_download_mana;

    /**
     * Constructor for HotspotUpdateService class
     * Stores the application context.
     * Constructs the Timer object.
     */
    public HotspotUpdateService() {
        super("com.att.agnclient.database");
        context = AGNCApp.getInstance().getApplicationContext();
        timer = new Timer();
        Log.d(TAG, "start HotspotUpdateService");
    }

    /**
     * Method that checks the server to determine if there is a new version of the Hotspot Directory. It will start the Timer, by executing
     * startTimer(). If it determines there is a new version, a notification will be created, this notification notifies the user that a new
     * version of the Hotspot Directory is available. The user is able to download the new version from this notification.
     *@param	intent  Intent object from the calling activity
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(!haveShownNotificationYet){
            synchronized (HotspotUpdateService.class) {
                if (sActiveTimer != null && sActiveTimer != timer)
                    sActiveTimer.cancel();
                sActiveTimer = timer;
            }
            Log.d(TAG, "delay for 10 minute");
            // This blocks the IntentService worker thread for ten minutes before the schedule is
            // set up.
            startTimer(600000);

            // The wait before the first check is the cycle minus the time since the last
            // notification. If the notification came 10 days ago, the delay is 4 days. With no
            // stored date, chkTime returns a full cycle, so the delay is 0.
            long chkTimeDistance = chkTime();
            Log.d(TAG, "chkTimeDistance :" + chkTimeDistance);
            // A negative value means more than two weeks have passed. scheduleAtFixedRate rejects
            // a negative delay, so it is clamped to 0.
            long delayExecTime = mMillisCycle - chkTimeDistance;
            if(delayExecTime < 0)
                delayExecTime = 0;
            Log.d(TAG, "delayExecTime: " + delayExecTime);
            //get Hotspot.db update startTimer;
            timer.scheduleAtFixedRate( new mainTask(), delayExecTime, mMillisCycle );		// 2* 7 * 24 * 60 *60 *1000 ms
        }
    }

    /**
     * Runs on the Timer thread. It makes at most two attempts, and a failed attempt or a missing
     * network is followed by a two-hour sleep. A successful check returns at once, whether or not
     * a notification was issued.
     */
    private class mainTask extends TimerTask {
        public void run() {
            if(!haveShownNotificationYet){
                int retry_count = 2;
                if(needCheck()) {
                    // The loop sleeps after the last failed attempt too, so a run that fails twice
                    // spends four hours before it ends.
                    for (; retry_count > 0; retry_count--) {
                        if(canCheck()){
                            boolean isSuccessful = checkUpdate();
                            if(isSuccessful)
                                return;
                        }
                        try {
                            Thread.sleep(7200000L);	// wait two hours before retrying
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.d(TAG, "working at mainTask");
            }
        }
    }
    /**
     * Method that checks the server to determine if there is a new version of the Hotspot Directory. Obtains
     * the version of the local directory and obtains the version of the server side directory. If the version
     * from the server is newer than the local version, a new version is available and this method will call issueNotification()
     * @return	               returns true if dates are not null, otherwise returns false
     */
    private boolean checkUpdate(){
        boolean checkSuccess = true;
        String serverDBDate = getServerDBDate();
        String localDBDate = getLocalDBDate();
        Log.d(TAG, "serverDBDate: " + serverDBDate);
        Log.d(TAG, "localDBDate: " + localDBDate);
        // A null version from either side counts as a failed attempt, which lets the caller retry.
        if( serverDBDate == null || localDBDate == null){
            checkSuccess = false;
            Log.d(TAG, "one of the date is null");
        }
        else{
            // This is a string comparison that ignores case, not a date comparison. It only orders
            // versions correctly if both strings use the same fixed-width, most-significant-first
            // format.
            int isAvailable = serverDBDate.compareToIgnoreCase(localDBDate);	// > 0 : available, otherwise not available
            if( isAvailable > 0 ){							// OK to upgrade DB
                issueNotification();
                // The timestamp is saved only when a notification is shown. chkTime therefore
                // measures from the last notification, not from the last check.
                LstTimeStamp = new Date(System.currentTimeMillis());
                setLstDate(LstTimeStamp);
                Log.d(TAG, "save last update time: " + LstTimeStamp);
            }
        }
        return checkSuccess;
    }

    /**
     * Whatever argument is passed, redelivery is always turned off.
     */
    public void setIntentRedelivery(boolean enabled) {
        super.setIntentRedelivery(false);
    }

    @Override
    public void onDestroy() {
        synchronized (HotspotUpdateService.class) {
            if (timer != sActiveTimer)
                timer.cancel();
        }
        super.onDestroy();
    }

    enum NetworkState {
        NO_NETWORK,
        CELLAR_NETWORK,
        WIFI_NETWORK
    }

    /**
     * Returns the current network connection status of the phone.
     * @return	               NO_NETWORK if there is no network connection or an unknown one
     *              		   CELLAR_NETWORK if there is a cellular network connection
     *              		   WIFI_NETWORK if there is a WiFi network connection
     */
    private NetworkState getCurrentNetworkStatus() {
        NetworkState status;
        ConnectivityManager conxMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conxMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            status = NetworkState.NO_NETWORK;
            Log.d(TAG, "getCrtNetworkStatus()= " +  networkInfo);
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            status = NetworkState.CELLAR_NETWORK;
            Log.d(TAG, "getCrtNetworkStatus()= " +  networkInfo.getType());
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            status = NetworkState.WIFI_NETWORK;
            Log.d(TAG, "getCrtNetworkStatus()= " +  networkInfo.getType());
        } else {
            // Connection types other than mobile and Wi-Fi are reported as no network, so canCheck
            // refuses to check on them.
            status = NetworkState.NO_NETWORK;
            Log.d(TAG, "getCrtNetworkStatus()= " +  networkInfo.getType());
        }
        return status;
    }

    /**
     * When a new version of the Hotspot Directory is available, this method will display a notification to the user. The user is able to download a new version of the Hotspot Directory from this notification.
     */
    private void issueNotification(){
        haveShownNotificationYet = true;
        mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launch_att_vpn_rounded_rectangle)
                        .setContentTitle("Update Notification")
                        .setContentText("A new version of the Hotspot Directory is available for download.");
        // Creates an Intent for the Activity
        Log.d(TAG, "context: " + context.toString());
        Intent resultIntent = new Intent(context, ItemDetailActivity.class);
        resultIntent.putExtra("item", "Update Wi-Fi Hotspot Directory");
        resultIntent.putExtra("ACT_NAME", "Update Wi-Fi Hotspot Service");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, and notify id 0
        // replaces any earlier notification of this kind.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Stores the time/date stamp of the Hotspot Directory update notification in the default shared preferences.
     *@param	date  the time/date stamped from updating the Hotspot Directory
     */
    private void setLstDate(Date date){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Date.toString uses the "EEE MMM dd HH:mm:ss zzz yyyy" layout, and getLstDate parses with
        // that same pattern. Changing either one breaks the round trip.
        String str = date.toString();
        editor.putString("str", str);
        editor.commit();
    }
    /**
     * Returns the time/date stamped from the last update the Hotspot Directory
     * @return	               the time/date stamped from the last update of the Hotspot Directory
     */
    private Date getLstDate(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The pattern uses the default locale, so day and month names written under one locale may
        // fail to parse under another. A parse failure returns null, which chkTime treats as
        // "check now".
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
        Date d1 = null;
        // A single space is the "never stored" sentinel.
        String str  = settings.getString("str", " ");
        Log.d(TAG, "getLstDate str: " + str);
        if(str.compareTo(" ") != 0){
            try {
                d1 = dateFormat.parse(str);
                Log.d(TAG, "d1:" + d1);
            }catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return d1;
    }
    /**
     * Method that calculates how much time has passed since the last update of the Hotspot Directory. This method will be executed by the main method onHandleIntent.
     * @return              returns the difference of the last update time and the current time (in milliseconds)
     */
    private long distanceMillieconds = 0;				// defined for next run
    private long chkTime(){
        Date d3 = new Date(System.currentTimeMillis()); // current date
        Date d4 = getLstDate();
        Log.d(TAG, "currentDate: " + d3);
        if(d4 == null){
            Log.d(TAG, "d5:" + d4);

            // With no stored date, a full cycle is reported as elapsed, which makes the first
            // check immediate.
            distanceMillieconds = mMillisCycle;
        } else {
            distanceMillieconds = d3.getTime() - d4.getTime();
            Log.d(TAG, " " + distanceMillieconds + "=" + d3.getTime() + "-" + d4.getTime());
        }
        return distanceMillieconds;
    }

    private boolean needCheck(){
        boolean result = false;
        if( !AppSettings.getNotNotifyFuture()){			// user want to see notification
            result = true;
        }
        return result;
    }

    private boolean canCheck(){
        boolean result = false;
        NetworkState status = NetworkState.NO_NETWORK;
        // Any state other than NO_NETWORK permits a check, whether cellular or Wi-Fi.
        int nStatus = getCurrentNetworkStatus().compareTo(status);
        if( nStatus != 0){								// OK to do operation if NetWork is okay.
            result = true;
        }
        return result;
    }

    /**
     * Compares the last update of the Hotspot Directory and the current update of the Hotspot
     * Directory. Returns 1 if there is a newer version available, otherwise returns 0.
     * @param	olddt  the time/date stamped from the last update of the Hotspot Directory
     * @param	newdt  the time/date stamped from the current update of the Hotspot Directory
     * @return	               returns 1 if there is a newer version of the Hotspot Directory available, returns 0 if there are no newer versions available
     */
    private int compareDate(Date olddt, Date newdt){
        int isAvailable = 0;
        if( olddt != null && newdt != null ){
            // Date.compareTo returns -1, 0 or 1, so an older newdt gives -1, not 0. Either null
            // argument gives 0.
            isAvailable = newdt.compareTo(olddt);	// 1 : available, 0: not available
            Log.d(TAG, "isAvailable:"+ isAvailable);
        }
        return isAvailable;
    }
    /**
     * Obtains the version of the local Hotspot Directory that is currently installed.
     * @return          return the version of the local copy of the Hotspot Directory
     */
    private String getLocalDBDate(){
        String pubCurrentDate = AGNCApp.getInstance().getDBManager().getVersionFromLocal(DBManager.DBLabel.ACCESS);
        Log.d(TAG, "pubCurrentDate:"+ pubCurrentDate);
        return pubCurrentDate;
    }

    /**
     * Obtains the version of the server side Hotspot Directory.
     * @return          return the version of the server side Hotspot Directory
     */
    private String getServerDBDate(){
        db_download_mana = new DBDownloadManager(AGNCApp.getInstance().getApplicationContext());
        String server_date = db_download_mana.getVersionFromServer(DBManager.DBLabel.ACCESS);
        return server_date;
    }

    private void startTimer(int msMillis) {
        Log.d(TAG, "start timer"+ msMillis);

        long sleepMillis = msMillis;

        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
            Log.d(TAG, "timer error");
        }
        Log.d(TAG, "finished");
    }
}
