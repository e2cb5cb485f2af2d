/*
 * Shows the local hotspot directory publication date, checks in the background whether a newer
 * database is available, and lets the user download it. onCreateView binds the views and the two
 * preference checkboxes, then calls refreshStatusViews. That method reads the connection mode and
 * preferences and, when checking is allowed, starts an updateRunnable with a CHECK request on a
 * new thread. downloadDB starts another updateRunnable with an UPDATE request. Each runnable
 * reports back by posting messages to an updateHandler created on the main thread, which updates
 * the status text, the download button and the host activity's progress dialog and orientation
 * lock.
 */
package com.att.agnclient.database;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.att.agnclient.databases.DBDownloadManager;
import com.att.agnclient.databases.DBManager;
import com.att.agnclient.home.AGNCBaseActivity;
import com.att.agnclient.home.ConnectionMode;
import com.att.agnclient.home.NetworkConnectionController;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.network.Gateway;
import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.text.SimpleDateFormat;

public class HotspotDataFragment extends Fragment {

    /**
     * Message codes in the what field, shared by updateRunnable when it posts and updateHandler
     * when it dispatches; UPDATE and CHECK also select the work the runnable does.
     */
    public static final int UPDATE = 101;
    public static final int CHECK = 102;
    public static final int CHECK_INTERNET = 103;
    public static final int CHECK_PUB_DATE_AND_LEN = 104;
    public static final int UPDATE_SUCCESS = 105;
    public static final int UPDATE_FAILED = 106;
    /**
     * Sentinel placed in arg1 of a CHECK_PUB_DATE_AND_LEN message to mean nothing needs updating;
     * it is -2 so it cannot be confused with -1, which means the download length could not be
     * read.
     */
    public static final int UP_TO_DATE = -2;

    public static HotspotDataFragment newInstance()
    {
        HotspotDataFragment hdf = new HotspotDataFragment();
        return hdf;

    }

    /**
     * The bundle is not read, so this returns the same kind of fragment as the no-argument
     * factory.
     */
    public static HotspotDataFragment newInstance(Bundle bundle) {

        HotspotDataFragment hdf = newInstance();

        return hdf;
    }

    public static String TAG = "HotspotDataFragment";


    private final EventLog sLog = EventLog.getInstance();


    public HotspotDataFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // eLog is declared further down but is an instance field, so it is initialized before any
        // lifecycle method runs.
        eLog.writeLn(TAG + "onCreate()", true);
        Log.v(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
    }

    private void SetTitle() {
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().setTitle("Update Wi-Fi Hotspot Directory");
    }
    @Override
    public void onStart() {
        super.onStart();
        // The title is set in onStart so it is reapplied every time the fragment becomes visible
        // again, not only on first creation.
        SetTitle();
    }

    @Override
    public void onResume() {
      super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    private TextView mTvStatus = null;
    private TextView mTvSubtitle = null;
    private TextView mTvPubDate = null;
    private CheckBox mCheckBox;
    private CheckBox mCheckBox2;
    private Button mDownloadButton = null;

    /**
     * The three string resources are loaded once in onCreateView and used later by the handler;
     * dbStatAvailable is a format string filled with the cloud version and a size in kilobytes.
     */
    private String dbStatAvailable = null; // Stores db status format String for 'database update available' status
    private String dbStatCautionCell = null; // Stores db status format String for cellular connection caution
    private String dbPubDate = null; // Stores the publication date label from string resource
    boolean useWifiOnly; // To store user setting for updates
    boolean notifyFuture; // To store user setting for notifications in the future
    /**
     * Set by refreshStatusViews and read later by the handler to decide whether to add the
     * cellular-data caution under the status text.
     */
    boolean isCellularConnected;
    /**
     * Publication date of the ACCESS database on the device; it is refreshed after a successful
     * update so the date label shows the new version.
     */
    String localPubDate;

    private EventLog eLog = EventLog.getInstance();
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v =  inflater.inflate(R.layout.hotspot_data_fragment, container, false);

        // Get a String resource for format "new version available"
        dbStatAvailable = getString(R.string.database_status_new_version_available);
        // Get a String resource for the cellular connection caution
        dbStatCautionCell = getString(R.string.database_status_caution_cellular);
        // Get a String resource for format "Database publication date"
        dbPubDate = getString(R.string.database_pub_date);

        mTvStatus = (TextView) v.findViewById(R.id.text_database_status);
        mTvSubtitle = (TextView) v.findViewById(R.id.text_database_subtitle);
        mTvPubDate = (TextView) v.findViewById(R.id.text_database_publication_date);

        // Initialize the checkbox for user preference of downloading updates using Wi-Fi or only Cellular
        mCheckBox = (CheckBox) v.findViewById(R.id.use_wifi_only);
        // Each checkbox's checked state is set before its listener is attached, so loading the
        // saved value does not write the preference back.
        mCheckBox.setText(getString(R.string.pref_use_wifi_for_downloads));

        // Get user preference for updates and set the checkbox accordingly
        if (AppSettings.getUseWifiOnly()) {
            mCheckBox.setChecked(true);
        } else {
            mCheckBox.setChecked(false);
        }

        // Implement a change listener in case the user changes the setting for update via Wi-Fi only
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Store the user's response in the preferences file
                AppSettings.setUseWifiOnly(isChecked);
            }
        });

        // Initialize the checkbox for user preference of not being notified of DB updates in the future
        mCheckBox2 = (CheckBox) v.findViewById(R.id.notify_updates);

        // Get user preference for notification of DB updates in the future and set the checkbox
        // accordingly
        if (AppSettings.getNotNotifyFuture()) {
            mCheckBox2.setChecked(true);
        } else {
            mCheckBox2.setChecked(false);
        }

        // Implement a change listener in case the user changes the setting for notification of DB
        // updates in the future
        mCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Update the preference
                AppSettings.setNotNotifyFuture(isChecked);
            }
        });

        mDownloadButton = (Button) v.findViewById(R.id.download_button);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start downloading the update
                downloadDB();
            }
        });

        // The views must already be assigned at this point, because refreshStatusViews writes to
        // them and may start the background check.
        refreshStatusViews();

        return v;
    }
    /**
     * Shows the local version, then decides whether a background check may run. Checking is
     * allowed on Wi-Fi, or on cellular when Wi-Fi-only is off. For example, on cellular with
     * pref_updates_use_wifi true, cellularAlloweToCheck is false, so the else branch shows the
     * Wi-Fi-not-connected message. The download button stays disabled in every path and is enabled
     * only by the handler once the check finds an update.
     */
    public void refreshStatusViews() {

        DBManager.DBLabel db_label = DBManager.DBLabel.ACCESS;
        sLog.writeLn(TAG, "refreshStatusViews: Populating database status views");
        // Use the most recent current version of the database, in case of update.
        localPubDate = AGNCApp.getInstance().getDBManager().getVersionFromLocal(db_label);

        mTvSubtitle.setText(getString(R.string.database_subtitle));

        // The label is built with getString here, while the handler builds the same label from the
        // cached dbPubDate.
        mTvPubDate.setText(getString(R.string.database_pub_date) + " " + localPubDate);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                AGNCApp.getInstance().getApplicationContext());
        // Falls back to false when the key has never been stored, meaning cellular may be used for
        // checking.
        useWifiOnly = sharedPref.getBoolean("pref_updates_use_wifi", false);
        sLog.writeLn(TAG, "refreshStatusViews: Download using Wi-Fi only setting is "
                + useWifiOnly);
        notifyFuture = sharedPref.getBoolean("pref_not_notify_future", false);
        sLog.writeLn(TAG, "refreshStatusViews: Do not notify me in the future = "
                + notifyFuture);
        Log.d(TAG,"do not notify me in the future "+notifyFuture);

        NetworkConnectionController controller = new NetworkConnectionController();
        // getCurrentMode is called separately for each comparison, so the mode is read again each
        // time rather than captured once.
        final boolean isWifiConnected = (controller.getCurrentMode().getMode() ==
                ConnectionMode.Mode._wifi_mode);
        isCellularConnected = (controller.getCurrentMode().getMode() ==
                ConnectionMode.Mode._cellular_mode);
        final boolean cellularAlloweToCheck = (!useWifiOnly && isCellularConnected);
        if(isWifiConnected || cellularAlloweToCheck) {
            mTvStatus.setText("Checking internet status ...");
            mDownloadButton.setEnabled(false);
            // kick off a thread to check pub date and length
            updateHandler db_handler = new updateHandler();
            updateRunnable db_runnable = new updateRunnable(db_label, db_handler, CHECK);
            Thread db_thread = new Thread(db_runnable, TAG+".updateCheck");
            db_thread.start();
        }
        else {
            if (controller.getCurrentMode().getMode() == ConnectionMode.Mode._cellular_mode){
                mTvStatus.setText(R.string.database_status_wifi_not_connected);
            } else{
                mTvStatus.setText(R.string.database_status_not_connected);
            }
            mDownloadButton.setEnabled(false);
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs from the button click. The UI changes happen when the UPDATE message posted at the
     * start of run is handled, not in this method.
     */
    public void downloadDB() {
        DBManager.DBLabel db_label = DBManager.DBLabel.ACCESS;
        updateHandler db_handler = new updateHandler();
        updateRunnable db_runnable = new updateRunnable(db_label, db_handler, UPDATE);
        Thread db_thread = new Thread(db_runnable, TAG+".update");
        db_thread.start();
    }

    /**
     * Background work for one request. The constructor runs on the caller's thread and calls
     * getActivity, so the runnable must be built while the fragment is attached. run executes off
     * the main thread and passes results back only through sendMessage or through the handler
     * given to updateDB.
     */
    class updateRunnable implements Runnable {
        private updateHandler handler;
        private DBManager.DBLabel label;
        private DBDownloadManager db_download_mana;
        private int request;

        public updateRunnable (DBManager.DBLabel label, updateHandler handler, int request) {
            this.handler = handler;
            this.label = label;
            this.request = request;
            db_download_mana = new DBDownloadManager(getActivity());
        }

        @Override
        public void run() {
            switch (request) {
                case UPDATE: {
                    // UPDATE is posted before the download starts so the handler can disable the
                    // button, show the progress dialog and lock orientation first.
                    sendMessage(UPDATE, null, -1);
                    // The handler is also handed to updateDB, so messages with other codes (the
                    // 207 to 210 cases in the handler) can arrive during the download, before
                    // success or failure is posted.
                    if (db_download_mana.updateDB(handler)) {
                        sendMessage(UPDATE_SUCCESS, null, -1);
                    } else {
                        sendMessage(UPDATE_FAILED, null, -1);
                    }
                    break;
                }
                case CHECK: {
                    Gateway gateway = new Gateway();
                    sLog.writeLn(TAG, "Probing Internet using gateway", false);
                    boolean hasInternet = false;
                    try {
                        // Any exception from the probe is only logged and leaves hasInternet
                        // false, which leads to a CHECK_INTERNET message and the not-connected
                        // status.
                        hasInternet = gateway.probeSMXForInternet(true);

                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }

                    if (hasInternet) {
                        boolean update = false;
                        String cloudPubDate = null;
                        // Compares each installed database's local version with its server version
                        // and stops at the first one that is newer on the server. The comparison
                        // is case-insensitive string order, so "B" against a local "A" gives a
                        // positive result and sets update. A null local version never counts as an
                        // update, and that label is skipped.
                        for (DBManager.DBLabel label : AGNCApp.getInstance().getDBManager().getInstalledDBs()) {
                            sLog.writeLn(TAG, "Checking " + label.db_name + " for update", false);
                            String cur_localPubDate = AGNCApp.getInstance().getDBManager().getVersionFromLocal(label);
                            String cur_cloudPubDate = db_download_mana.getVersionFromServer(label);
                            if (label.equals(DBManager.DBLabel.ACCESS)) {
                                // Remembered because the pub date shown to the user is always the
                                // ACCESS one, even when a different database triggered the update.
                                cloudPubDate = cur_cloudPubDate;
                            }
                            if (cur_cloudPubDate == null) {
                                //could not check pub date or stream length
                                //send msg to show mDownloadButton
                                sendMessage(CHECK_PUB_DATE_AND_LEN, null, -1);
                                // Returning here skips every later label. Because obj is null, the
                                // handler shows the not-connected status and keeps the button
                                // disabled.
                                return;
                            } else if (cur_localPubDate != null && cur_cloudPubDate.compareToIgnoreCase(cur_localPubDate) > 0) {
                                update = true;
                                break;
                            }
                        }

                        if (update) {
                            // The loop may have stopped before reaching ACCESS, so read its version here.
                            if (cloudPubDate == null) {
                                cloudPubDate = db_download_mana.getVersionFromServer(DBManager.DBLabel.ACCESS);
                            }
                            //get remote stream length
                            int stream_length = db_download_mana.getContentLength(label);
                            if (stream_length != -1) {
                                //send msg to show mDownloadButton
                                sendMessage(CHECK_PUB_DATE_AND_LEN, cloudPubDate, stream_length);
                                return;
                            }
                            //could not check stream length
                            //send msg to show mDownloadButton
                            sendMessage(CHECK_PUB_DATE_AND_LEN, cloudPubDate, -1);
                        } else {
                            sLog.writeLn(TAG, "All databases are up-to-date");
                            //send msg to hide mDownloadButton
                            sendMessage(CHECK_PUB_DATE_AND_LEN, cloudPubDate, UP_TO_DATE);
                        }
                    } else {
                        sendMessage(CHECK_INTERNET, null, -1);
                    }
                    break;
                }
                default:
                    Log.d(TAG, "no this request");
                    return;
            }
        }

        /**
         * Does nothing when there is no handler. obtainMessage takes a Message from the shared
         * pool, and sendMessage queues it for the handler's thread.
         */
        public void sendMessage(int what, Object msg, int arg1) {
            if (handler == null) {
                return;
            }

            Message message = handler.obtainMessage();
            message.what = what;
            message.obj = msg;
            message.arg1 = arg1;
            handler.sendMessage(message);

        }
    }

    /**
     * Runs on the thread that created it, the main thread for both callers, so it is the only
     * place that changes views for background requests. The label and error fields keep the last
     * pair received from a 208, 209 or 210 message, so an UPDATE_FAILED later shows that error's
     * message.
     */
    private class updateHandler extends Handler {

        DBManager.DBLabel label;
        Exception error;
        Object[] msg_pair;

        @Override
        public void handleMessage(Message message) {

            // The fragment may be detached by the time a queued message arrives. Returning early
            // avoids getString calls, casts and view updates against a missing activity.
            if(HotspotDataFragment.this.getActivity() == null) {
                return;
            }
            switch (message.what) {
                case UPDATE: {
                    // The progress dialog and orientation lock set here are released by
                    // dismissProgressDialog and unLock in both UPDATE_SUCCESS and UPDATE_FAILED.
                    mDownloadButton.setEnabled(false);
                    mTvStatus.setText(R.string.database_status_downloading);
                    if (HotspotDataFragment.this.getActivity() != null) {
                        ((AGNCBaseActivity) HotspotDataFragment.this.getActivity()).showProgressDialog(TAG, "preparing...");
                        ((AGNCBaseActivity) HotspotDataFragment.this.getActivity()).lockOrientation();
                    }
                    break;
                }
                case UPDATE_SUCCESS: {
                    mDownloadButton.setEnabled(false);
                    mTvStatus.setText(R.string.database_status_database_update_complete);
                    // The version is re-read from the database manager instead of using the cloud
                    // value, so the label reflects what was actually installed.
                    localPubDate = AGNCApp.getInstance().getDBManager().getVersionFromLocal(DBManager.DBLabel.ACCESS);
                    mTvPubDate.setText(dbPubDate + " " + localPubDate);
                    if (HotspotDataFragment.this.getActivity() != null) {
                        ((AGNCBaseActivity)HotspotDataFragment.this.getActivity()).dismissProgressDialog();
                        ((AGNCBaseActivity)(HotspotDataFragment.this.getActivity())).unLock();
                    }
                    break;
                }
                case UPDATE_FAILED: {
                    mDownloadButton.setEnabled(true);
                    mTvStatus.setText(R.string.database_status_download_failed);
                    if (HotspotDataFragment.this.getActivity() != null) {
                        ((AGNCBaseActivity) HotspotDataFragment.this.getActivity()).dismissProgressDialog();
                        ((AGNCBaseActivity)(HotspotDataFragment.this.getActivity())).unLock();
                        ((AGNCBaseActivity) (HotspotDataFragment.this.getActivity())).showAlertDialog("Update Failed",
                                (error == null) ? "Cannot update database at this time, please try again" : error.getLocalizedMessage());
                    }
                    break;
                }
                case 207: {
                    // update cancelled
                    Toast.makeText(HotspotDataFragment.this.getActivity(), "Update is cancelled", Toast.LENGTH_SHORT).show();
                    break;
                }
                case 209: {
                    // database downloaded
                    msg_pair = (Object[]) message.obj;
                    label = (DBManager.DBLabel) msg_pair[0];
                    error = (Exception) msg_pair[1];
                    if (label.db_name != null) {
                        Toast.makeText(HotspotDataFragment.this.getActivity(), label.db_name + " is downloaded.", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 210: {
                    // database download failed
                    msg_pair = (Object[]) message.obj;
                    label = (DBManager.DBLabel) msg_pair[0];
                    error = (Exception) msg_pair[1];
                    if (label.db_name != null) {
                        Toast.makeText(HotspotDataFragment.this.getActivity(), label.db_name + " is not downloaded" + ((error == null) ? "." : (", " + error.getLocalizedMessage())), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 208: {
                    // download progress
                    msg_pair = (Object[]) message.obj;
                    label = (DBManager.DBLabel) msg_pair[0];
                    error = (Exception) msg_pair[1];
                    // arg1 and arg2 are byte counts turned into whole kilobytes by integer
                    // division; 1,536 bytes becomes 1.
                    int n = message.arg1 / 1024;
                    int total = message.arg2 / 1024;
                    String msg = "updating " + label.db_name;
                    if (HotspotDataFragment.this.getActivity() != null) {
                        ((AGNCBaseActivity) HotspotDataFragment.this.getActivity()).updateProgressDialog(msg, n, total);
                    }
                    break;
                }
                case CHECK_PUB_DATE_AND_LEN: {
                    String pub_date = (String) message.obj;
                    int content_length = message.arg1;
                    // A null pub_date reaches here from the early return in the loop, or when no
                    // ACCESS version was read, and is shown as not connected. Otherwise arg1 tells
                    // available (any value except UP_TO_DATE, including -1) apart from up to date.
                    if (pub_date != null) {
                        if (content_length != UP_TO_DATE) {
                            mTvStatus.setText(String.format(dbStatAvailable,pub_date, content_length/1024));
                            mDownloadButton.setEnabled(true);
                            if (isCellularConnected) {
                                // append keeps the formatted availability text and adds the
                                // caution on a new line; isCellularConnected is the value from the
                                // last refreshStatusViews call.
                                mTvStatus.append("\n"+dbStatCautionCell);
                            }
                        }
                        else {
                            mTvStatus.setText(R.string.database_status_up_to_date);
                            mDownloadButton.setEnabled(false);
                        }
                    }
                    else {
                        mTvStatus.setText(R.string.database_status_not_connected);
                        mDownloadButton.setEnabled(false);
                    }
                    break;
                }
                case CHECK_INTERNET: {
                    // Reached when the gateway probe failed or threw; the button stays disabled
                    // until a later refresh finds connectivity.
                    mTvStatus.setText(R.string.database_status_not_connected);
                    mDownloadButton.setEnabled(false);
                    break;
                }
                default:
                    Log.d(TAG, "no this request");
                    break;
            }
        }
    }
}
