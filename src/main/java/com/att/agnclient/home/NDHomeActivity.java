/*
 * Drives the home screen: a navigation drawer whose rows open the hotspot directory, settings,
 * support, about and, when enabled, a "Do Not Sell My Data" page, plus the connection and Wi-Fi
 * fragments that other components refresh through the public update methods. A static instance
 * reference lets non-UI code reach the live activity between onCreate and onDestroy. Only a fresh
 * launch carrying the "startup" extra runs initApp, which opens the event log, records the device
 * type, runs first-run license and initial sign-in prompts and registers a signal listener. Dialog
 * results arrive in onDialogDone, which stores the entered password and starts a VPN, Wi-Fi or
 * auto-switch connection through the Controller. continueConnect later reuses that stored password
 * to finish or cancel the pending connection.
 */
package com.att.agnclient.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.NativeVpn.NativeVpnSupport;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.controller.VpnConnectionController;
import com.att.agnclient.database.AskInstallRegionAlertDialog;
import com.att.agnclient.focus.FocusReporting;
import com.att.agnclient.home.NavDrawerListAdapter.NavDrawerItem;
import com.att.agnclient.hotspot.NearbyHotspotActivity;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.mdm.MDMAdminReceiver;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.preferences.CredentialPreferenceActivity;
import com.att.agnclient.smrs.SMRSUploader;
import com.att.agnclient.support.AboutDetailsActivity;
import com.att.agnclient.support.ItemListActivity;
import com.att.agnclient.support.PLAActivity;
import com.att.agnclient.support.SupportUtilities;
import com.att.agnclient.userAuthentication.CredentialsObject;
import com.att.agnclient.userAuthentication.LoginDialogFragment;
import com.att.agnclient.userAuthentication.NewPinCardCodeDialog;
import com.att.agnclient.utility.Utils;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnConnection.AutoReconnectScheduler;
import com.att.agnclient.vpnConnection.AutoSwitchWiFiDlgFrag;
import com.att.agnclient.vpnConnection.VpnConnection;
import com.att.agnclient.vpnEventMonitoring.VpnEventMonitor;
import com.att.agnclient.wifinetwork.CellularConnectionStateMonitor;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The main activity for this project, hosting the home page and the
 * navigation drawer.
 */

public class NDHomeActivity extends AGNCBaseActivity
        implements SMAuthDialogFrag.SMAuthDlgNotifyInterface, AutoSwitchWiFiDlgFrag.AutoSwitchWiFiDlgNotifyInterface {
    /**
     * Tag used both for logcat output and as the prefix of the upload thread name checked in
     * tryFocusUpload.
     */
    private static final String TAG = "NDHomeActivity";

    /**
     * Shared event log, opened in initApp if it is not already open and written to on startup,
     * before connecting and after focus uploads.
     */
    private static EventLog sLog = EventLog.getInstance();

    /**
     * Root drawer layout; mMainView holds the page content and mDrawerList is the drawer's menu
     * list.
     */
    private DrawerLayout mDrawerLayout;
    private LinearLayout mMainView;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    // nav drawer title
    private CharSequence mDrawerTitle;
    // activity title
    private CharSequence mTitle;
    // slide menu items
    private String[] navMenuTitles;
    /**
     * One explanatory line per drawer row, read by index in step with navMenuTitles and
     * navMenuIcons.
     */
    private String[] navMenuDetails;
    /**
     * Read from resources in onCreate and recycled there once the icon resource ids are copied
     * into the drawer items, so it must not be read after onCreate.
     */
    private TypedArray navMenuIcons;

    /**
     * Backing rows for the drawer list; onCreate adds four rows, or five when AGNCApp.sUseCPPA is
     * set, and the list is reused when the adapter is rebuilt.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Replaced with a new instance when the "Do Not Sell" row is first opened, so the list redraws
     * with the updated show state.
     */
    private NavDrawerListAdapter adapter;

    /**
     * Set through setIsDoingAutoSwitchWiFi; when true, the next completed login or VPN preparation
     * continues or cancels the Wi-Fi auto-switch instead of starting a normal connection, and it
     * is cleared at that point.
     */
    private boolean doingAutoSwitchWiFi = false;
    /**
     * Password from the last completed login dialog; continueConnect returns without acting while
     * it is null.
     */
    private String password;

    /**
     * Assigned only when the native VPN support reports INITIALIZED; null until then, and every
     * vpnConnect call passes this value.
     */
    private NativeVpnService mBoundVpnService;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no activity
     * is alive.
     */
    private static NDHomeActivity instance = null;

    // Reference to the open LoginDialogFragment, dismissed when the user
    // checks the "Do not bug me" check box.
    private static LoginDialogFragment mLDF = null;

    /**
     * Returns the bound VPN service, or null until updateNativeVpnSupportStatus has received an
     * INITIALIZED state with a service.
     */
    public NativeVpnService getBoundVpnService() {
        return mBoundVpnService;
    }

    /**
     * Routes drawer row taps to displayView with the tapped row's position as the menu index.
     */
    private class NavDrawerMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            displayView(position);
        }
    }

    /**
     * Static access for code outside the activity; callers must handle null before onCreate and
     * after onDestroy.
     */
    static public NDHomeActivity getInstance() {
        return instance;
    }

    /**
     * The drawer toggle must be told about configuration changes to keep its indicator in step
     * with the action bar.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
        mMainView.setOrientation(newConfig.orientation);
        Log.d(TAG, "onConfigurationChanged()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState()");
    }

    /**
     * Clears the static instance so callers stop reaching a destroyed activity, and closes any
     * open progress dialog so it does not outlive its window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        dismissProgressDialog();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Log.d(TAG, "onPause()");
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    /**
     * Every return to the foreground re-checks GPS, logs signal strength, cancels a pending
     * auto-reconnect and re-shows a Wi-Fi auto-switch prompt still awaiting input.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d(TAG, "onResume()");

        // Shows the GPS dialog on each resume while the GPS provider stays disabled.
        checkGPSStatus();

        Utils.printCellSignalStrength();
        Utils.printWifiSignalStrenth("");

        // Cancel any scheduled auto-reconnect
        if(AutoReconnectScheduler.getInstance().isScheduled(getApplicationContext()) == true){
            // The second argument is passed through to the scheduler's cancel unchanged.
            AutoReconnectScheduler.getInstance().cancel(getApplicationContext(), true);
        }
        Controller controller = Controller.getInstance();
        // Controller.getInstance may return null here; the check avoids a crash when no controller
        // exists yet.
        if ((controller != null) && controller.isASWiFiPromptingForUserInput()) {
            controller.showAutoSwitchWiFiDialog(controller.isASWTokenValid());
        }
    }

    /**
     * Delegates to the base class only; the new intent is not stored, so a relaunch with "startup"
     * does not rerun initApp.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    /**
     * Sets up the layout, VPN support, first-run work, drawer menu, permissions and the periodic
     * cellular monitor, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nd_home_act);

        Log.d(TAG, "onCreate()");
        // Publishes this activity before initializeVpnSupport so callbacks from VPN setup can
        // reach it through getInstance.
        instance = this;

        Controller.getInstance().initializeVpnSupport();

        // Skips initApp when the activity is recreated from saved state, for example after a
        // rotation, so startup runs once per launch.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                if (getIntent().getBooleanExtra("startup", false))
                    initApp();
            }
        }

        // Both titles start as the activity title; displayView later changes the activity title to
        // the selected row.
        mTitle = mDrawerTitle = getTitle();

        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        // The details array must have at least as many entries as titles used below, or the
        // indexed reads throw.
        navMenuDetails = getResources().getStringArray(R.array.nav_drawer_items_expl);
        // nav drawer icons from resources
        navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons);

        // The three views must exist in nd_home_act; a missing id would give null and fail on
        // first use.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer_layout);
        mMainView = (LinearLayout) findViewById(R.id.main_view);
        mDrawerList = (ListView) findViewById(R.id.nav_drawer);

        navDrawerItems = new ArrayList<NavDrawerItem>();

        // adding nav drawer items to array
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1), navMenuDetails[0]));
        // Each row takes index i from the titles, icons and details arrays; -1 is the fallback
        // when no icon resource is at that index.
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1), navMenuDetails[1]));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1), navMenuDetails[2]));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1), navMenuDetails[3]));
        // The fifth row exists only with this flag set, which keeps drawer positions 0 to 3 fixed
        // and makes position 4 reachable only then.
        if (AGNCApp.sUseCPPA) {
            navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1), navMenuDetails[4]));
        }

        // Recycle the typed array
        navMenuIcons.recycle();

        //set the adapter

        adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        // The adapter is given the application context, not the activity.
        mDrawerList.setAdapter(adapter);

        // Enables the home button so taps on the app icon reach onOptionsItemSelected and the
        // drawer toggle.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The toggle links the action bar icon to the drawer; both accessibility descriptions use
        // the app name.
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout,
                R.drawable.nav_drawer_icon, //nav menu toggle icon
                R.string.app_name, // nav drawer open - description for accessibility
                R.string.app_name // nav drawer close - description for accessibility
        ) {
            // When the drawer closes the title is hidden; invalidateOptionsMenu reruns
            // onPrepareOptionsMenu so the hotspot action reappears.
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                // calling onPrepareOptionsMenu() to show action bar icons
                getActionBar().setDisplayShowTitleEnabled(false);
                invalidateOptionsMenu();
            }

            // When the drawer opens the drawer title is shown and the menu rebuilt so
            // onPrepareOptionsMenu hides the hotspot action.
            public void onDrawerOpened(View drawerView) {
                getActionBar().setDisplayShowTitleEnabled(true);
                getActionBar().setTitle(mDrawerTitle);

                // calling onPrepareOptionsMenu() to hide action bar icons
                invalidateOptionsMenu();
            }
        };

        // Registers the toggle for drawer open and close events so the two callbacks above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerList.setOnItemClickListener(new NavDrawerMenuClickListener());

        // Read from the application context, so it is the same default preferences file used
        // throughout the class.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());

        // The beta alert is shown only when the stored flag is already true; nothing in this class
        // sets it.
        boolean betaNoteShown = sharedPref.getBoolean("BetaDialogShown", false);
        if(betaNoteShown == true)
            showBetaAlertDialog();

        // used for Marshmallow and above
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Runtime permissions exist from API 23 on, so older versions skip the request and
            // rely on install-time grants.
            requestForPermissions();
        }
        // 15 minutes is the shortest interval WorkManager allows for periodic work; each onCreate
        // enqueues a new request.
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(CellularConnectionStateMonitor.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance().enqueue(request);

    }

    /**
     * Syncing here, after state restore, makes the toggle icon match whether the drawer was open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    //Called by framework when an options item has been selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // True means the toggle consumed the tap by opening or closing the drawer.
            return true;
        }
        // Handle action buttons
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the selected nav drawer list item
     * */
    private void displayView(int position) {
        // Positions match the order rows were added in onCreate: 0 hotspots, 1 settings, 2
        // support, 3 about, 4 the optional "Do Not Sell" row.
        Intent intent;
        // After any case, including default, the row is checked, selected, used as the title and
        // the drawer closed.
        switch (position) {
            // The hotspot directory needs the region database and Google Play services; without
            // the database the install prompt opens instead.
            case 0:  // 0 = Hotspot Directory
                intent = new Intent(this, NearbyHotspotActivity.class);
                //check the region database is installed
                if(! db_mana.isRegionDBInstalled())
                    showDialog(AskInstallRegionAlertDialog.TAG);
                else {
                    // Any exception from the Play services check ends in a toast, so the directory
                    // is not opened.
                    try {
                        // Returns ConnectionResult.SUCCESS when Play services can be used,
                        // otherwise an error code.
                        int resultCode =
                                GooglePlayServicesUtil
                                        .isGooglePlayServicesAvailable(this.getApplicationContext());
                        //first check if Google Play service is installed
                        if (ConnectionResult.SUCCESS == resultCode) {
                            // Only this path opens the hotspot directory.
                            startActivity(intent);
                        }
                        else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                            // For errors the user can fix, such as a missing or outdated Play
                            // services install, the library shows its own dialog; 9000 is the
                            // request code for its result.
                            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
                            Log.d(TAG, "problem with google play service: " + resultCode);
                        }
                        else {
                            Toast.makeText(this.getApplicationContext(), "An unrecoverable error occured with Google Play service!", Toast.LENGTH_LONG).show();
                        }
                    }
                    catch(Exception e) {
                        // The exception is logged before the toast so the cause is kept.
                        Log.e(TAG, "exception when checking google play services", e);
                        Toast.makeText(this.getApplicationContext(), "You cannot use this feature without Google paly services; not able to access Google Play services", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Cases 1 to 3 each open one activity with an explicit class and no extras.
            case 1: // 1 = Settings
                intent = new Intent();
                intent.setClass(this, CredentialPreferenceActivity.class);
                startActivity(intent);
                break;
            case 2: // 2 = Support
                intent = new Intent();
                intent.setClass(this, ItemListActivity.class);
                startActivity(intent);
                break;
            case 3:  // 3 = About
                intent = new Intent();
                intent.setClass(this, AboutDetailsActivity.class);
                startActivity(intent);
                break;
            // Opens do_not_sell_url in whatever app handles ACTION_VIEW for that link.
            case 4:  // 4 = Do Not Sell My Data
                // Repeats the onCreate flag check, so position 4 does nothing when the row was not
                // added.
                if (AGNCApp.sUseCPPA) {
                    String url = getString(R.string.do_not_sell_url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // On the first visit the show state is stored and the list redrawn, so the
                    // row's notification is shown only until first opened.
                    if (!AppSettings.getDoNotSellShowState()) {
                        AppSettings.setDoNotSellShowState(true);
                        // update the nav drawer menu to no notification
                        mDrawerList.setAdapter(null);
                        // Clearing the adapter first and binding a new one over the same items
                        // makes every row redraw with the new show state.
                        adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
                        mDrawerList.setAdapter(adapter);
                    }

                    // The link opens whether or not this was the first visit.
                    startActivity(i);
                }
                break;
            // Any other position starts nothing but still runs the selection steps below.
            default:
        }

        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);
        // Indexes navMenuTitles by position, so position must stay within the titles array.
        setTitle(navMenuTitles[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Sets flag whether trying auto switch WiFi
     */
    public void setIsDoingAutoSwitchWiFi(boolean value) {
        doingAutoSwitchWiFi = value;
    }

    // set when the PLA has not been accepted yet
    private static boolean firstapprun = false;

    /**
     * Runs only on a fresh launch with the "startup" extra; each step reads or sets app-wide state
     * the rest of the session relies on.
     */
    private void initApp(){
        // Checking isOpen first keeps a repeated initApp from opening the log twice.
        if(!sLog.isOpen()) {
            sLog.open();
        }

        sLog.writeLn("NDHomeActivity", "> > > AGNC starting up (App Version: " + AGNCApp.getAppVersion() + ")", true);
        // Passing false leaves values already stored untouched and fills only missing defaults
        // from the preferences XML.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Writes the server type to the event log, then to logcat.
        sLog.writeLn("NDHomeActivity", "getSmxServerType() returned " + AppSettings.getSmxServerType());
        Log.d(TAG, "mServiceManagerType = " + AppSettings.getSmxServerType());
        // Obtain device type.
        if(getFragmentManager().findFragmentById(R.id.wifi_fragment) != null)
            AppSettings.setDeviceType(SmxProtocolUnit.MobileDeviceType.TABLET);
        else
            AppSettings.setDeviceType(SmxProtocolUnit.MobileDeviceType.HANDSET);

        // First run prompt
        if (!AGNCApp.hasPlaBeenAccepted()) {
            // Until the license is accepted, firstapprun stays true for the process, and
            // checkForInitialSMAuth then shows the sign-in dialogs regardless of account values.
            firstapprun = true;
            //Reset interface connection type to auto detect when first time run
            AppSettings.setAccessTypeToDefault();
            //Reset service type to default
            AppSettings.setDefaultServiceType(SmxProtocolUnit.SmxServiceType.MBL_DEFAULT_SVC);
            // Request code 100 identifies the license activity's result.
            startActivityForResult(new Intent(this, PLAActivity.class), 100);
        }

        // Runs right after the license activity is started, so on a first run the sign-in dialogs
        // may be queued behind it.
        checkForInitialSMAuth();

        // The install prompt shows only while the database is missing and the stored flag still
        // allows it.
        if(! db_mana.isRegionDBInstalled() && AppSettings.getShowInstallPopup()) {
            showDialog(AskInstallRegionAlertDialog.TAG);
            // Stores the flag so the same prompt does not return on the next startup.
            AppSettings.setShowInstallPopup();	//dismiss popup until next time
        }

        // listen for signal strength changes
        TelephonyManager telManager = (TelephonyManager) AGNCApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // The listener lives for the process through the application's telephony service, not tied
        // to this activity's lifetime.
        telManager.listen(new MobileSignalStrengthListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Pass null once the dialog closes so userCheckedDoNotBugMeCheckbox does not dismiss a
     * finished dialog.
     */
    public void setLDFRef(LoginDialogFragment ldf){
        mLDF = ldf;
    }

    /**
     * Does nothing when the connection fragment is not in the current layout.
     */
    public void enableConnectButton(){
        Fragment fragment = getFragmentManager().findFragmentById(R.id.conn_fragment);
        if (fragment != null) {
            ((ConnFragment) fragment).enableConnectButton();
        }
    }

    /**
     * Like enableConnectButton, does nothing when the connection fragment is absent.
     */
    public void disableConnectButton() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.conn_fragment);
        if (fragment != null) {
            ((ConnFragment) fragment).disableConnectButton();
        }
    }

    /**
     * Refreshes the connection and Wi-Fi fragments, each only if present; onDialogDone calls this
     * after the service dialog changes access settings.
     */
    public void resumeViews() {
        //resume UI when dialog is closed (e.g. changePW / Login screen is closed without connecting)
        Fragment fragment = getFragmentManager().findFragmentById(R.id.conn_fragment);
        if (fragment != null) {
            ((ConnFragment) fragment).resumeViews();
        }
        // The Wi-Fi fragment exists only in the tablet layout, as initApp's device type check also
        // relies on.
        fragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);
        if (fragment != null) {
            Log.d("wifi", "update both");
            ((WifiFragment) fragment).resumeViews();
        }
    }

    /**
     * Callable from any thread: the update is posted to the UI thread, and a paused fragment skips
     * it.
     */
    public void updateUIVPNConnection(final ConnectionStatus connStat) {
        runOnUiThread(new Runnable() {
            public void run() {
                Fragment fragment = getFragmentManager().findFragmentById(R.id.conn_fragment);
                // Skips the update unless the fragment is resumed.
                if ((fragment != null) && (fragment.isResumed() == true)) {
                    ((ConnFragment) fragment).updateViewsVPNConnection(connStat);
                }
            }
        });
    }

    /**
     * Runs on the calling thread, so callers must already be on the UI thread.
     */
    public void updateUIInternetConnection(ConnectionStatus connStat) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.conn_fragment);
        if (fragment != null) {
            ((ConnFragment) fragment).updateViewsInternetConnection(connStat);
        }

        // The same status is forwarded to the Wi-Fi fragment when that fragment is present.
        fragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);
        if (fragment != null) {
            Log.d("wifi", "update both");
            ((WifiFragment) fragment).updateViewsInternetConnection(connStat);
        }
    }

    /**
     * Only the Wi-Fi fragment shows the verbose text, so handsets without it ignore the call.
     */
    public void updateVerboseConnectionStatus(String connectionStatus) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);
        if (fragment != null) {
            Log.d("wifi", "update both");
            ((WifiFragment) fragment).updateViewsVerboseConnectionStatus(connectionStatus);
        }
    }

    /**
     * A null service skips the dialog and only resets the fragments to DEFAULT_STATE; otherwise
     * the reset happens when OK is pressed.
     */
    public void showAuthErrorAlert(String service) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // The error is logged before any UI change, so it is recorded even when service is null.
        EventLog.getInstance().writeLn(TAG, "NDHOME Auth error " + service);

        // Setting Dialog Message
        alertDialog.setMessage("Unable to connect to " + service + ". Authentication error.");

        // On pressing OK button
        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    // Pressing OK returns the fragments to DEFAULT_STATE.
                    public void onClick(DialogInterface dialog, int which) {
                        updateUIInternetConnection(new ConnectionStatus(null, ConnectionStatus.State.DEFAULT_STATE, null, null));
                    }
                });

        // Creating the Alert Dialog
        final AlertDialog alertDlg = alertDialog.create();
        // The title is set on the created dialog, not on the builder.
        alertDlg.setTitle("Authenticaton Error");

        // Without a service name, only reset the UI instead of showing the dialog
        if(service != null)
            alertDlg.show();
        else
            updateUIInternetConnection(new ConnectionStatus(null, ConnectionStatus.State.DEFAULT_STATE, null, null));
    }

    /**
     * Lookup failures are caught and logged, so a missing fragment manager skips the update rather
     * than throwing.
     */
    public void updateUINetworkConnection(final NetworkInfo.State newState){
        Fragment fragment = null;
        // Starts as null so a failed lookup leaves nothing to update.
        try {
            fragment = getFragmentManager().findFragmentById(R.id.conn_fragment);
        } catch (Exception e) {
            Log.d("NDHomeActivity", e.toString());
        }
        if(fragment != null)
        {
            ((ConnFragment) fragment).updateViewsNetworkConnection(newState);
        }

        // The Wi-Fi lookup reuses the variable; if it throws, the connection fragment found above
        // is still held and is cast to WifiFragment next.
        try
        {
            fragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);
        }
        catch (Exception e)
        {
            Log.d("NDHomeActivity", e.toString());
        }

        // Reached with either the Wi-Fi fragment or, after a failed lookup, the earlier connection
        // fragment.
        if(fragment != null)
        {
            Log.d("wifi", "update both");
            ((WifiFragment) fragment).updateViewsNetworkConnection(newState);
        }
    }

    /**
     * Forces the wifi list in the UI to refresh
     */
    public void updateUIWifiScanResult() {
        // Only the Wi-Fi fragment is refreshed, by running its resumeViews.
        Fragment fragment = null;
        try
        {
            fragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);
        }
        catch (Exception e)
        {
            Log.d("NDHomeActivity", e.toString());
        }

        if(fragment != null)
        {
            Log.d("NDHomeActivity", "updateUIWifiScanResult: update wifi only");
            ((WifiFragment) fragment).resumeViews();
        }
    }

    /**
     * vpnStatus must not be null since getState is read for logging before the switch; svc matters
     * only for INITIALIZED.
     */
    public void updateNativeVpnSupportStatus(NativeVpnSupport.Status vpnStatus, NativeVpnService svc) {
        Log.d(TAG, "updateNativeVpnSupportStatus: VPN status is " + vpnStatus.getState() + "; service is " + svc);

        // States outside the four cases below fall through without any action.
        switch (vpnStatus.getState()) {
            case INITIALIZING:
                Log.d(TAG, "updateNativeVpnSupportStatus: vpn id initializing");
                break;

            // INITIALIZED without a service asks the Controller to initialize again; with a
            // service, the service is kept and the UI readied.
            case INITIALIZED:
                Log.d(TAG, "service is " + svc);
                mBoundVpnService = svc;
                // A null service restarts VPN support initialization, so this method may be called
                // again later with a service.
                if (mBoundVpnService == null) {
                    Controller.getInstance().initializeVpnSupport();
                } else {
                    // With INTERNET access the VPN is not used, so the connection views are left
                    // as they are.
                    if (AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET) {
                        Fragment fragment = null;
                        try {
                            fragment = getFragmentManager().findFragmentById(R.id.conn_fragment);
                        } catch (Exception e) {
                            Log.d("NDHomeActivity", e.toString());
                        }
                        if (fragment != null) {
                            ((ConnFragment) fragment).resumeViews();
                        }
                    }
                    // The progress dialog is closed only once a service is bound.
                    dismissProgressDialog();
                }
                break;

            // Shows an alert with the given title and message.
            case UNINITIALIZED:
                showAlertDialog("updateNativeVpnSupportStatus: VPNSupport progress", "Failed to initialize VPN!");
                break;

            case NOT_SUPPORTED:
                Log.d(TAG, "updateNativeVpnSupportStatus: vpn service is not supported");
                break;
        }
    }

    /**
     * Only the Wi-Fi fragment has a list whose visibility depends on the connection status.
     */
    public void updateViewsWifiListVisibility(ConnectionStatus connStat){

        Fragment fragment = getFragmentManager().findFragmentById(R.id.wifi_fragment);
        if (fragment != null) {
            Log.d(TAG, "updateViewsWifiListVisibility: update visibility");
            ((WifiFragment) fragment).updateViewsWifiListVisibility(connStat);
        }
    }

    /**
     * Returns the last recorded VPN status while a connection task is running, and null otherwise.
     */
    public ConnectionStatus getVpnStatus(){

        // Last status the VPN connection class recorded, kept only if a connection task is still
        // unfinished.
        ConnectionStatus retVal = VpnConnection.getLastStatus();

        Log.d(TAG, "getVpnStatus: connection status is " + retVal);

        final VpnConnection conn = VpnConnectionController.getVpnConnection();
        // A missing or finished task means no connection is in progress.
        if ((conn == null) || (conn.getStatus().compareTo(AsyncTask.Status.FINISHED) == 0)) {
            // if we have a bound vpn service when the connection task is finished, request status
            if(mBoundVpnService != null){
                Controller.getInstance().vpnRequestStatusUpdate(mBoundVpnService);
            }
            // return a null if there is no active vpn connection async task
            retVal = null;
        }

        // A null result tells callers no connection task is active, even if a status was recorded
        // earlier.
        return retVal;
    }

    /**
     * Dispatches a dialog result by tag; the payload type decides which local is set, and each
     * branch returns early if its expected type is absent.
     */
    public void onDialogDone(String tag, Object obj) {
        // A null payload, such as a cancelled dialog, ends here for every tag.
        if (obj == null)
            return;

        // At most one of these is set; the others stay null and the branches that need them return
        // early.
        CredentialsObject creds = null;
        HashMap<String, String> pw_stuff = null;
        SmxAuthorize.ChallengeReply cr = null;
        if (obj instanceof CredentialsObject) {
            creds = (CredentialsObject) obj;
        } else if (obj instanceof HashMap<?, ?>) {
            pw_stuff = (HashMap<String, String>) obj;
        } else if (obj instanceof SmxAuthorize.ChallengeReply) {
            cr = (SmxAuthorize.ChallengeReply) obj;
        } else {
            Log.d(TAG, "obj is " + obj.getClass().getName());
        }

        // Service selection: stores account, user and access type, resets the service type and
        // refreshes the views.
        if (tag.compareTo("ServiceDialogFragment") == 0) {
            if (creds == null)
                return;

            Log.d(TAG, "credentials are: " + creds.getAccessType());

            // The access type from the dialog is stored with the account and user.
            AppSettings.configureAccessPrefs(creds.getAccount(), creds.getUserId(), creds.getAccessType());
            // Reset service type to default
            AppSettings.setDefaultServiceType(SmxProtocolUnit.SmxServiceType.MBL_DEFAULT_SVC);
            resumeViews();
        } else if (tag.compareTo("LoginDialogFragment") == 0) {
            // Clears the dialog reference before the null check, so it is dropped even when no
            // credentials came back.
            setLDFRef(null); // Because dialog is closing.
            if (creds == null)
                return;
            // need the password for continueConnect() to use when
            // NativeVpn calls back
            password = creds.getPassword();

            // Store values entered in the credential fields in the Preferences
            AppSettings.configureAccessPrefs(creds.getAccount(), creds.getUserId(), null);
            // Log ip table here as a matter of course.
            StringBuilder sb = new StringBuilder();
            // Route tables are captured into the event log before each connection attempt; the
            // builder is cleared between the IPv4 and IPv6 dumps.
            SupportUtilities.PrintRoutingTableAndGetDefaultGW(sb, "");
            String routeTable = sb.toString();
            sLog.writeLn("BEFORE CONNECTION " + routeTable, true);
            // IPv6 routing table
            sb.setLength(0);
            SupportUtilities.PrintIPv6RoutingTable(sb, "");
            routeTable = sb.toString();
            sLog.writeLn("BEFORE CONNECTION " + routeTable, true);
            // The VPN path is taken only when the access type is not INTERNET and the device
            // supports VPN; otherwise a Wi-Fi login is used.
            if ((AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET) && (VpnEventMonitor.deviceSupportsVpn() == true)) {
                Intent intent = null;
                // VpnService exists from API 14; prepare returns an intent when the user must
                // still grant VPN consent and null when consent is already in place.
                if (Build.VERSION.SDK_INT >= 14) {
                    intent = VpnService.prepare(this);
                }
                // With consent pending, the connection waits for request 303's result; the stored
                // password lets continueConnect finish it.
                if (intent != null) {
                    startActivityForResult(intent, 303);
                    Log.d("result", "start activity");
                } else {
                    // An auto-switch in progress takes priority over a normal connect, and the
                    // flag is cleared so it applies once.
                    if (doingAutoSwitchWiFi) {
                        doingAutoSwitchWiFi = false;
                        Controller.getInstance().continueSwitchToWiFi(password);
                    } else {
                        Log.d(TAG, "service is " + mBoundVpnService + "; SmxServerType is " + AppSettings.getSmxServerType() + "; selected AP is " + Controller.getInstance().getSelectedAccessPoint());
                        sLog.writeLn("connecting (onDialogDone)", true);
                        updateUIVPNConnection(new ConnectionStatus(
                                null, ConnectionStatus.State.UNDEFINED, null, null));
                        Controller.getInstance().vpnConnect(mBoundVpnService, creds.getPassword(), null);
                    }
                }
            } else {
                // Same auto-switch priority on the Wi-Fi path.
                if (doingAutoSwitchWiFi) {
                    doingAutoSwitchWiFi = false;
                    Controller.getInstance().continueSwitchToWiFi(password);
                } else {
                    updateUIInternetConnection(new ConnectionStatus(
                            null, ConnectionStatus.State.UNDEFINED, null, null));
                    Controller.getInstance().wifiConnect(Controller.getInstance().getSelectedAccessPoint(),
                            creds.getPassword());
                }
            }
        } else if (tag.compareTo("ChangePasswordDialog") == 0) { // Change password finished
            // Both change-password tags expect a map with the keys "acct", "uid", "pw" and
            // "new_pw".
            Log.d("pw", "onDialog done is called");
            if (pw_stuff == null)
                return;

            // For change pw, don't do auto rotation until a valid connection is established.
            lockOrientation();

            // Sends the account, user, old and new password to the Controller; a missing key
            // yields null.
            Controller.getInstance().changePW(pw_stuff.get("acct"), pw_stuff.get("uid"), pw_stuff.get("pw"), pw_stuff.get("new_pw"));
        } else if (tag.compareTo("ChangePasswordDialog_CONN") == 0) { // Change password finished
            // The connection variant changes the password while connecting, via VPN or the Wi-Fi
            // login depending on the access type.
            if (pw_stuff == null)
                return;

            // Uses the same VPN-or-Wi-Fi test as the login branch.
            if ((AppSettings.getAccessType() != AGNCApp.AccessType.INTERNET) && (VpnEventMonitor.deviceSupportsVpn() == true))
                Controller.getInstance().vpnConnect(mBoundVpnService, pw_stuff.get("pw"), pw_stuff.get("new_pw"));
            else {
                // The old and new passwords go to the Wi-Fi login.
                Controller.getInstance().wisprLogin(pw_stuff.get("pw"), pw_stuff.get("new_pw"));
            }
        } else if (tag.compareTo(NewPinCardCodeDialog.TAG) == 0) { // PIN card code entered
            // A PIN card dialog must return a challenge reply, which is passed straight to the VPN
            // connect.
            if (cr == null)
                return;

            // Answers the challenge over the bound VPN service.
            Controller.getInstance().vpnConnect(mBoundVpnService, cr);
        } else {
            // Any other tag is only logged.
            Log.d(TAG, "bug: no such dialog");
        }
    }

    /**
     * Shows the login and SM auth dialogs once per account and user pair until the stored flags
     * say it is done or the user opted out.
     */
    private void checkForInitialSMAuth() {

        // The opt-out flag skips every check below.
        if(AppSettings.getStopAskingForInitialSMAuth())
            return;

        // Reads the account and user preferences; missing keys give empty strings.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
        String acct = sharedPref.getString("pref_account", "");
        String user = sharedPref.getString("pref_user", "");

        // Empty values are swapped for fixed placeholders, so acct and user are never empty
        // afterwards and the later test always passes.
        if(acct.isEmpty())
            acct = "bogus_acct";
        if(user.isEmpty())
            user = "bogus_user";

        // Show the login and SM Auth dialogs if the initial SM Auth hasn't been done
        // for this account and user.
        if (firstapprun || (!acct.isEmpty() && !user.isEmpty())) {

            // The flag key joins account and user with a dot; for example acct "A" and user "B"
            // give "A.B".
            String acctFull = acct + '.' + user;


            // send only first time
            if ((acctFull != null) && (AppSettings.getDoneInitialSMAuth(acctFull) == false)) {
                // The login dialog is requested before the SM auth dialog.
                showDialog("LoginDialogFragment");
                showDialog("SMAuthDialogFrag");
            }
        }
    }

    /**
     * Hides the hotspot directory action while the drawer is open; invalidateOptionsMenu in the
     * toggle callbacks reruns this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check if the drawer open
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        // findItem must find item_hotspot_directory in the inflated menu, or this line throws.
        menu.findItem(R.id.item_hotspot_directory).setVisible(!drawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts at most one upload thread, SMRS first and then focus, and logs the last stored focus
     * result at once.
     */
    public void tryFocusUpload() {
        // The upload thread starts only when no thread of this name is still running. The log lines below read preferences at once and so reflect an earlier upload, not
        // the one just started.
        Thread a = AGNCBaseActivity.getActiveInstance(TAG + ".uploadFocus");
        // The thread name is the key, so this only works while no other thread uses that name.
        if (a == null) {
            Thread t = new Thread(TAG + ".uploadFocus")
            {
                public void run() {
                    // do SMRS first
                    SMRSUploader smrsuploader = new SMRSUploader();
                    smrsuploader.uploadToSMRS();

                    FocusReporting.tryFocusUpload();
                }
            };
            t.start();
        }

        // Reads the same default preferences file as the rest of the class.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
        // A stored success address means the last recorded upload succeeded; without it the
        // collector address is logged as failed.
        String addr = sharedPref.getString("pref_focus_success_address", null);
        if (addr != null) {
            String strFocusCollectorAddress = sharedPref.getString("pref_focus_success_address", null);
            sLog.writeLn("Focus upload to the collector: " + strFocusCollectorAddress + " has been successful", true);
        } else {
            String strFocusCollectorAddress = sharedPref.getString("pref_focus_collector_address", null);
            sLog.writeLn("Focus upload to the collector: " + strFocusCollectorAddress + " has failed");
        }
    }

    /**
     * Finishes or cancels the connection held over from onDialogDone; it needs both a bound
     * service and a stored password, and returns otherwise.
     */
    void continueConnect(boolean shouldContinue) {
        Log.d(TAG, "service is " + mBoundVpnService + "; SmxServerType is " + AppSettings.getSmxServerType() + "; selected AP is " + Controller.getInstance().getSelectedAccessPoint());
        sLog.writeLn("connecting (continueConnect)", true);
        // Without a bound service there is nothing to mark as prepared.
        if (mBoundVpnService == null) {
            return;
        }

        // The password comes only from the login dialog branch of onDialogDone.
        if (password == null) {
            return;
        }

        // true marks the service prepared, then continues an auto-switch or starts a VPN connect
        // with the stored password.
        if (shouldContinue) {
            mBoundVpnService.setIsPreparedForVPN(true);
            if (doingAutoSwitchWiFi) {
                doingAutoSwitchWiFi = false;
                Controller.getInstance().continueSwitchToWiFi(password);
            } else {
                updateUIVPNConnection(new ConnectionStatus(
                        null, ConnectionStatus.State.UNDEFINED, null, null));
                Controller.getInstance().vpnConnect(mBoundVpnService, password, null);
            }
        } else {
            // false marks the service not prepared and cancels any pending auto-switch; a normal
            // connect is simply dropped.
            mBoundVpnService.setIsPreparedForVPN(false);
            if (doingAutoSwitchWiFi) {
                doingAutoSwitchWiFi = false;
                Controller.getInstance().cancelAutoSwitchWiFi(false);
            }
        }
    }

    /**
     * Completes a device admin step for the running authorization: already active unblocks it at
     * once, otherwise the system admin request is shown.
     */
    public void enableMDM() {
        DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName mDeviceAdminSample = new ComponentName(getApplicationContext(), MDMAdminReceiver.class);
        // The admin component is MDMAdminReceiver in this app.
        if (mDPM.isAdminActive(mDeviceAdminSample)) {
            // already active just set success to make the service continue
            SmxAuthorize.getCurrentRunning().isActionSuccess = true;
            SmxAuthorize.getCurrentRunning().unblock();
        } else {
            // display an access to this device request
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            // The explanation text is the component name followed by " enble admin".
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getComponentName() + " enble admin");
            // Request code 1 identifies the device admin result; the running authorization stays
            // blocked until something unblocks it.
            startActivityForResult(intent, 1);
        }
    }

    // Called by LoginDialogFragment when the user has checked the "Do not bug me" check box.
    public void userCheckedDoNotBugMeCheckbox() {
        // Dismiss the dialog when we're done with it.
        if (mLDF != null) {
            // Clears the static reference after dismissing so a later call does nothing.
            mLDF.dismiss();
            mLDF = null;
        }
    }

    /**
     * Callback from the auto switch WiFi dialog
     *
     * @param showLoginDialog  Indicates whether or not ssid requires login dialog
     */
    public void proceedWithAutoSwitchWiFi(boolean showLoginDialog) {
        // Networks that need credentials get a login dialog; others continue the switch with no
        // password.
        if (showLoginDialog) {
            showLDFforASW();
        } else {
            Controller controller = Controller.getInstance();
            if (controller != null) {
                controller.continueSwitchToWiFi(null);
            }
        }
    }

    /**
     * Requests all four permissions together when any one is missing; 1 is the request code for
     * the result.
     */
    private void requestForPermissions(){
        // A single missing permission is enough to trigger the request.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ){
            // Already-granted permissions are included in the request as well.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                    1);
        }
    }

    /**
     * Called on every resume, so the dialog returns each time GPS is still off.
     */
    public void checkGPSStatus(){
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;

        // Only the GPS provider is checked; network location being on does not count.
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!gps_enabled) {
            shpwGPSDialog();
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way to close it; OK opens the system
     * location settings.
     */
    private void shpwGPSDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(NDHomeActivity.this);

        // Setting Dialog Message
        alertDialog.setCancelable(false);
        // The message text shown to the user.
        alertDialog.setMessage("GPS needed to support the use of location permission, please turn it on");
        alertDialog.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens system location settings so the user can turn GPS on.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        // Creating the Alert Dialog
        AlertDialog alert = alertDialog.create();
        // Shown right away, without checking whether the same dialog is already open.
        alert.setTitle("Turn on GPS");
        alert.show();
    }

}
