/*
 * Checks whether the server's ACCESS hotspot database version is newer than the local one and, if
 * it is, posts a notification that opens ItemDetailActivity. scheduleNow queues a one-off job;
 * onStartJob starts a HotspotUpdateTask, which does the check off the main thread and hands its
 * result to processUpdateResult on the main thread. processUpdateResult calls jobFinished, asking
 * for a retry on failure. After a successful one-off run, it cancels that job and schedules the
 * recurring one. State shared across runs includes jobNeedsRetry and the static DBDownloadManager,
 * which is created lazily.
 */
package com.att.agnclient.database;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.att.agnclient.databases.DBDownloadManager;
import com.att.agnclient.databases.DBManager;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.support.ItemDetailActivity;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HotspotUpdateJobService extends JobService implements HotspotUpdateResponse {

    private static final String TAG = "HotspotUpdateJobService";
    private static final long ONE_MINUTE = 60000;
    private static final long ONE_HOUR = ONE_MINUTE * 60;
    private static final long ONE_DAY = ONE_HOUR * 24;
    private static final long MAX_INTERVAL = ONE_MINUTE * 5;
    private static final long FIVE_MINUTES = ONE_MINUTE * 5;
    private static final long START_LATENCY = ONE_MINUTE;   // 60000
    /**
     * ONE_DAY is 86,400,000 ms, so RESCHED_INTERVAL is 86,400,000 × 14 = 1,209,600,000 ms. It is
     * used as the period of the recurring job, or as its minimum latency below API 24.
     */
    private static final long RESCHEDULE_DAYS = 14;
    // reschedule to check for update every 14 days
    private static final long RESCHED_INTERVAL = ONE_DAY * RESCHEDULE_DAYS;
    /**
     * A fixed notification ID, so each new notify replaces the earlier hotspot update notification
     * instead of adding another.
     */
    public static int HOTSPOT_UPDATE_NOTIFICATION_ID = 123456;
    /**
     * Static, so once issueNotification sets it, it stays true for the life of the process across
     * service instances.
     */
    private static boolean haveShownNotificationYet = false;
    /**
     * JobScheduler replaces a pending job that has the same ID, so calling scheduleNow or
     * scheduleRecurring again re-registers that job rather than stacking a second copy.
     */
    private static final int JOB_ID_NOW = 1;
    private static final int JOB_ID_RECURRING = 2;
    /**
     * Static and created on first use in getServerDBDate, so one manager is shared by every task
     * and service instance in the process.
     */
    private static DBDownloadManager db_download_mana;
    private JobParameters mParams = null;
    private Date LstTimeStamp;
    private boolean mSuccess = false;


    private HotspotUpdateTask updater = null;

    // This flag determines whether jobFinished() is called with wantsReschedule=true or false.
    private boolean jobNeedsRetry = false;

    public HotspotUpdateJobService() {

        Log.d(TAG, "CONSTRUCTOR: Creating HotspotUpdateJobService");
    }

    enum NetworkState {
        NO_NETWORK, CELLAR_NETWORK, WIFI_NETWORK
    }

    /**
     * Queues a single run at least 60,000 ms from now that needs any connected network; the local
     * database version is read only for the log.
     */
    public static void scheduleNow(Context context) {
        Log.d(TAG, "scheduleNow: Scheduling job JOB_ID_NOW to run in " + START_LATENCY + "ms");

        String localDate = getLocalDBDate();

        Log.d(TAG, "scheduleNow: Client database date: " + localDate);

        ComponentName serviceComponent = new ComponentName(context, HotspotUpdateJobService.class);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

        JobInfo jobInfo = new JobInfo.Builder(JOB_ID_NOW, serviceComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // any type of network
                .setMinimumLatency(START_LATENCY)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    // Schedule with Android JobScheduler
    public static void scheduleRecurring(Context context) {
        Log.d(TAG, "scheduleRecurring: Scheduling job to run at intervals between " + RESCHED_INTERVAL + "ms");

        String localDate = getLocalDBDate();

        Log.d(TAG, "scheduleNow: Client database date: " + localDate);

        ComponentName serviceComponent = new ComponentName(context, HotspotUpdateJobService.class);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

        JobInfo.Builder builder;
        // Below API 24 the job gets a minimum latency instead of a period, so it runs once. A
        // failed run is retried through jobFinished, but processUpdateResult reschedules only
        // after JOB_ID_NOW.
        if (Build.VERSION.SDK_INT >= 24) { // Android N
            Log.d(TAG, "scheduleRecurring: We are at or above Android N so can setPeriodic()");
            builder = new JobInfo.Builder(JOB_ID_RECURRING, serviceComponent)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(RESCHED_INTERVAL);
        } else {
            Log.d(TAG, "scheduleRecurring: We are below Android N so can NOT setPeriodic(). Using minimumLatency instead.");
            builder = new JobInfo.Builder(JOB_ID_RECURRING, serviceComponent)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(RESCHED_INTERVAL);
        }
        if (null != builder)
            jobScheduler.schedule(builder.build());
    }

    /**
     * The flag is reset before work starts, so onStopJob cannot act on a result left over from an
     * earlier run on this instance. The job stays active until processUpdateResult calls
     * jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // Any job ID other than JOB_ID_NOW is labelled as the recurring job.
        String JobName = params.getJobId() == JOB_ID_NOW ? "JOB_ID_NOW" : "JOB_ID_RECURRING";
        Log.d(TAG, "onStartJob: Attempting to start job " + JobName + "...");

        mParams = params;

        jobNeedsRetry = false;

        doMyWork(JobName, params);

        // True means that this job is continuing work on a separate thread. The client MUST
        // call jobFinished when they've finished their work.
        return true;
    }

    /**
     * The system calls this when it stops the job before jobFinished, for example when the network
     * constraint is lost. jobNeedsRetry is set only in processUpdateResult, so a stop that comes
     * while the task is still running returns false.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        String JobName = params.getJobId() == JOB_ID_NOW ? "JOB_ID_NOW" : "JOB_ID_RECURRING";

        Log.d(TAG, "onStopJob: Stopping job " + JobName + " with jobNeedsRetry=" + jobNeedsRetry);

        Log.d(TAG, "onStopJob: Leaving onStopJob for " + JobName + " with jobNeedsRetry=" + jobNeedsRetry);

        // Ask for the job to be rescheduled only if the last run reported a failure.
        return jobNeedsRetry;
    }

    /**
     * Each run creates a new task with this service as delegate; doInBackground runs on a worker
     * thread and onPostExecute calls back on the main thread.
     */
    private void doMyWork(String JobName, JobParameters params) {
        Log.d(TAG, "doMyWork: Starting work for " + JobName + "...");
        updater = new HotspotUpdateTask(this, params);
        updater.execute();
    }

    // HotspotUpdateResponse
    @Override
    public void processUpdateResult(JobParameters params, boolean success) {
        // Any false result, whether the user opted out, there was no network or a version was
        // missing, makes jobFinished(params, true) ask JobScheduler to run the same job again with
        // backoff.
        int jobId = params.getJobId();
        String JobName = jobId == JOB_ID_NOW ? "JOB_ID_NOW" : "JOB_ID_RECURRING";
        Log.d(TAG, "processUpdateResult: Received result for " + JobName + " SUCCESS=" + success + " from task.");

        jobNeedsRetry = !success;
        Log.d(TAG, "processUpdateResult: Setting jobFinished for " + JobName + " with jobNeedsRetry=" + jobNeedsRetry + " from task.");
        jobFinished(params, jobNeedsRetry);

        // Schedule recurring
        if (jobId == JOB_ID_NOW && !jobNeedsRetry) {
            // Only a successful JOB_ID_NOW run moves to the recurring job: cancel(1) drops the
            // one-off job, and scheduleRecurring registers ID 2 with the 1,209,600,000 ms
            // interval. A failed JOB_ID_NOW is retried and does not schedule the recurring job
            // yet.
            Log.d(TAG, "processUpdateResult: JOB_ID_NOW completed successfully. Cancelling and scheduling JOB_ID_RECURRING in " + RESCHED_INTERVAL + "ms");
            Context context = AGNCApp.getAppContext();
            JobScheduler tm = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            tm.cancel(JOB_ID_NOW);
            scheduleRecurring(context);
        }
    }

    /**
     * An inner class, so it calls the enclosing service's getSystemService and writes its static
     * notification flag.
     */
    private class HotspotUpdateTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "HUJS:HotspotUpdateTask";
        public HotspotUpdateResponse delegate = null;
        private boolean workSuccessful = false;
        private JobParameters jparams = null;

        public HotspotUpdateTask(HotspotUpdateResponse del, JobParameters params) {
            delegate = del;
            jparams = params;
        }

        @Override
        protected void onPreExecute() {

            Log.d(TAG, "onPreExecute: AsyncTask starting.");
            super.onPreExecute();
        }

        /**
         * Returns true only when the user still wants notifications, a network is up and
         * checkUpdate had both versions to compare. Whether a newer version was found does not
         * affect the result.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            Log.d(TAG, "doInBackground: AsyncTask running!");
            workSuccessful = false;

            // && short-circuits, so the network is not queried when the user has opted out.
            if (needCheck() && canCheck()) { 
                workSuccessful = checkUpdate();
            }
            return workSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            Log.d(TAG, "onPostExecute: AsyncTask completing. SUCCESS=" + success);
            super.onPostExecute(success);
            if (null != delegate) {
                delegate.processUpdateResult(jparams, success);
            }
        }

        private boolean needCheck() {
            // The user setting is stored as "do not notify", so its negation means a check is
            // needed.
            boolean res = AppSettings.getNotNotifyFuture() == false;

            if (res) {
                Log.d(TAG, "needCheck: Need to check for hotspot updates because 'Do not notify future updates' is FALSE");
            } else {
                Log.d(TAG, "needCheck: DO NOT need to check for hotspot updates because 'Do not notify future updates' is TRUE");
            }

            return res;
        }

        private boolean canCheck() {
            boolean res = getCurrentNetworkStatus() != NetworkState.NO_NETWORK;

            if (res) {
                Log.d(TAG, "canCheck: Will return TRUE because a network is available");
            } else {
                Log.d(TAG, "canCheck: Will return FALSE because a network is available");
            }

            return res;
        }

        /**
         * A null active network, or one that is neither mobile nor Wi-Fi (Ethernet, for example),
         * is reported as NO_NETWORK, so canCheck refuses it even though the job's constraint
         * accepted any network.
         */
        private NetworkState getCurrentNetworkStatus() {

            ConnectivityManager connManager;
            connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                Log.d(TAG, "getCurrentNetworkStatus: " + networkInfo);
                return NetworkState.NO_NETWORK;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                Log.d(TAG, "getCurrentNetworkStatus: " + networkInfo.getType());
                return NetworkState.CELLAR_NETWORK;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                Log.d(TAG, "getCurrentNetworkStatus: " + networkInfo.getType());
                return NetworkState.WIFI_NETWORK;
            } else {
                Log.d(TAG, "getCurrentNetworkStatus: " + networkInfo.getType());
                return NetworkState.NO_NETWORK;
            }
        }

        // the main function of the JobService
        private boolean checkUpdate() {
            // A null from either source makes the result false. When both are present, the result
            // is true whether or not an update was found.
            boolean ret = false;
            String serverDBDate = getServerDBDate(); 
            String localDBDate = getLocalDBDate();
            Log.d(TAG, "checkUpdate: serverDBDate: " + serverDBDate);
            Log.d(TAG, "checkUpdate: localDBDate: " + localDBDate);

            if (null != serverDBDate && null != localDBDate) {
                // compareToIgnoreCase orders the strings character by character, so both versions
                // must use a fixed-width format. Otherwise "9" would count as newer than "10".
                if (serverDBDate.compareToIgnoreCase(localDBDate) > 0) {
                    //
                    // server's database version newer than client's version
                    //
                    issueNotification();
                    // record last show time to shared preferences
                    LstTimeStamp = new Date(System.currentTimeMillis());
                    // The stamp is written only when a notification was actually posted.
                    setLstDate(LstTimeStamp);
                    Log.d(TAG, "checkUpdate: save last update time: " + LstTimeStamp);
                }
                ret = true;
            }
            else {
                Log.d(TAG,"checkUpdate: one of the date is null");
            }

            return ret;
        }

        /**
         * Posts or replaces the update notification; tapping it opens ItemDetailActivity and
         * removes the notification.
         */
        private void issueNotification() {
            Log.d(TAG, "issueNotification: Issuing notification");
            haveShownNotificationYet = true;

            Context context = AGNCApp.getAppContext();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launch_att_vpn_rounded_rectangle)         
                    .setContentTitle("Update Notification")
                    .setContentText("A new version of the Hotspot Directory is available for download.");

            // From API 26 a notification without a channel is not shown, so the app's channel ID
            // is attached there.
            if (Build.VERSION.SDK_INT >= 26) {  // Android 26 (O)
                Log.d(TAG, "issueNotification: Detected Android 26+. Adding channel ID.");
                builder.setChannelId(AGNCApp.getChannelId()); // for Android 26+ notifications
            }

            Log.d(TAG, "issueNotification: context: " + context.toString());

            // Create an explicit intent for an Activity in your application
            Intent resultIntent = new Intent(context, ItemDetailActivity.class);
            resultIntent.putExtra("item", "Update Wi-Fi Hotspot Directory");
            resultIntent.putExtra("ACT_NAME", "Update Wi-Fi Hotspot Service");

            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and
            // refreshes its extras. FLAG_IMMUTABLE is required when targeting API 31 and later.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);

            builder.setAutoCancel(true);    // Automatically removes the notification when the user taps it

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(HOTSPOT_UPDATE_NOTIFICATION_ID, builder.build());
        }

        /**
         * This runs from doInBackground, so the synchronous commit() does not block the main
         * thread.
         */
        private void setLstDate(Date LstTimeStamp) {
            // Date.toString gives the pattern "EEE MMM dd HH:mm:ss zzz yyyy", the same pattern
            // getLstDate parses.
            String str = LstTimeStamp.toString();
            Log.d(TAG, "setLstDate: Setting last date to: " + str);
            SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getAppContext());
            SharedPreferences.Editor speditor = spf.edit();
            // The key and plain date text getLstDate reads back.
            speditor.putString("str", str);
            speditor.commit();
        }

        /**
         * The return value comes straight from the manager, and checkUpdate treats a null from it
         * as a failed check.
         */
        private String getServerDBDate() {
            String version = "";

            Log.d(TAG, "getServerDBDate: Entering getServerDBDate");
            if (db_download_mana == null) {
                Log.d(TAG, "getServerDBDate: Creating DBDownloadManager");
                db_download_mana = new DBDownloadManager(AGNCApp.getInstance().getApplicationContext());
            }

            version = db_download_mana.getVersionFromServer(DBManager.DBLabel.ACCESS);
            Log.d(TAG, "getServerDBDate: Returning: " + version);

            return version;
        }
    }

    /**
     * Returns null when the key has never been written (the " " default) or when the stored text
     * fails to parse; the parse error is only printed.
     */
    private Date getLstDate() {
        String st = "";
        Date d1 = null;
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getAppContext());
        String DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";
        SimpleDateFormat dsf = new SimpleDateFormat(DATE_FORMAT);
        st = spf.getString("str", " ");
        Log.d(TAG, "getLstDate: Retrieved from settings str: " + st);
        if (st.compareTo(" ") != 0) {
            try {
                d1 = dsf.parse(st);
                Log.d(TAG, "d1:" + d1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return d1;
    }

    /**
     * Static so the static schedule methods can log it as well as the task. It reads the ACCESS
     * version from the application's DBManager.
     */
    private static String getLocalDBDate() {
        //
        // get client's database version
        //
        String clientCurrentDate;

        clientCurrentDate = AGNCApp.getInstance().getDBManager().getVersionFromLocal(DBManager.DBLabel.ACCESS);
        Log.d(TAG, "getLocalDBDate: pubCurrentDate:" + clientCurrentDate);
        return clientCurrentDate;
    }
}
