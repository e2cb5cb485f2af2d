/*
 * Tracks and drives Wi-Fi access point selection through a single shared instance that also
 * receives Wi-Fi broadcasts. getInRangeAccessPoints and getSelectedAccessPoint turn the system
 * scan list and saved configurations into AccessPoint objects, using determineProtocol and
 * determineLoginTemplate to classify each one. select, or checkForAutoConnect on the first scan,
 * stores the access point being selected and asks WifiManager to add, enable and reconnect it.
 * onReceive then follows supplicant and network state intents until the target SSID reports
 * COMPLETED with an IP address. Progress and failures reach the Controller through one shared
 * ConnectionStatus object, and the auto-switch flag decides whether completion triggers
 * autoReconnect or a cancel.
 */
package com.att.agnclient.wifinetwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.controller.WifiConnectionController;
import com.att.agnclient.databases.DBManager;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.hotspot.hotspotCategory;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnConnection.AutoSwitchWiFiScheduler;
import com.att.agnclient.wispr.HotspotProtocol;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * One instance, created lazily by ModelHolder, serves both as the model that callers query and as
 * the receiver that initialize registers; the instance fields below record how far the current
 * selection has progressed. getSelectedAccessPoint, initialize and getInRangeAccessPoints are
 * synchronized on that instance, while select and onReceive take no lock.
 */
public class WifiNetworkModel extends BroadcastReceiver
{
    private static final String TAG = "WIFI_NET_MODEL";

    public static final String ACCESS_POINT_PREFERRED = "com.wifi.att.access_point_preferred";
    public static final String ACCESS_POINT_SELECTED = "com.wifi.att.access_point_selected";
    public static final String ACCESS_POINT_DESELECTED = "com.wifi.att.access_point_deselected";
    public static final String ACCESS_POINT_STATUS = "com.wifi.att.access_point_status";
    public static final String NETWORK_UPDATE_AVAILABLE_ACTION = "com.wifi.att.network_update_avialable_action";

    /**
     * When true, a Private access point whose saved configuration holds a non-empty pre-shared key
     * or WEP key is reclassified as Known, in both getSelectedAccessPoint and
     * getInRangeAccessPoints.
     */
    private static boolean DETECT_KNOWN_HOTSPOTS = true;

    /**
     * Static and created by the constructor; the same object is mutated and handed to
     * Controller.updateWifiConnectionStatus at every progress or failure step, so
     * getLastConnectionStatus returns that live object rather than a snapshot.
     */
    private static ConnectionStatus mConnectionStatus;
    /**
     * Loaded from AppSettings when the class is first initialized, and loaded again when
     * initialize runs its setup.
     */
    private static AccessPoint.HotspotSession sLastHotspotSession = AppSettings.getLastHotspotSession();

   //Indicates whether auto-switch from cell to WiFi is in progress.
    private static boolean mDoingAutoSwitchWiFi = false;

    final static String WPA = "WPA";
    final static String WPA2 = "WPA2";
    final static String WEP = "WEP";
    final static String WPA_EAP = "WPA-EAP";
    final static String IEEE8021X = "IEEE8021X";

    /**
     * determineProtocol treats capabilities as secured when any entry is a substring of them;
     * because WPA is itself a substring of WPA2 and WPA-EAP, a value such as [WPA2-PSK-CCMP][ESS]
     * already matches on the first entry.
     */
    final static String[] SECURITY_DESIGNATORS = {WPA, WPA2, WEP, WPA_EAP, IEEE8021X};

    /**
     * Broadcast from onReceive when scan results arrive while mListenerExpectingScanResults is
     * set.
     */
    public Intent mNetworkUpdateAvailableIntent = new Intent(NETWORK_UPDATE_AVAILABLE_ACTION);

    /**
     * Guards initialize, so the receiver is registered and the selection state reset just once per
     * instance.
     */
    private boolean mInitialized = false;
    /**
     * Holds the boolean result of the most recent WifiManager disconnect, enableNetwork,
     * reassociate or reconnect call; AddAccessPoint, EnableNewSelection and reAssociate proceed
     * only while it is true.
     */
    private boolean mSuccess = false;
    /**
     * Becomes true in onReceive when COMPLETED arrives after the supplicant was marked associated;
     * once true, any later supplicant state other than DORMANT or DISCONNECTED reaches the
     * not-processed log, and EnableNewSelection does nothing.
     */
    private boolean mEnabled = false;
    /**
     * mSelected is set and mSelecting cleared in onReceive once the target network is COMPLETED
     * with a non-zero IP; select sets them the other way round.
     */
    private boolean mSelected = false;
    private boolean mSelecting = false;
    /**
     * Association progress for the selection in flight, driven by SUPPLICANT_STATE_CHANGED_ACTION;
     * select and continueSelect clear these flags before a new attempt.
     */
    private boolean mAssociated = false;
    private boolean mAssociating = false;
    /**
     * Set after a successful reassociate call, so reAssociate does not run again for the same
     * selection.
     */
    private boolean mReAssociated = false;
    /**
     * When set, the next scan-results intent is forwarded as mNetworkUpdateAvailableIntent and the
     * flag is cleared; a completed selection also clears it.
     */
    private boolean mListenerExpectingScanResults = false;
    /**
     * Set by the first checkForAutoConnect call and reset to false by initialize; while it is
     * true, checkForAutoConnect does nothing.
     */
    private boolean mFirstScanIsDone = false;
    private EventLog sLog = EventLog.getInstance();
    /**
     * Target of the selection in progress; most onReceive branches require it to be non-null, and
     * it is nulled once the network is connected.
     */
    private AccessPoint mAccessPointBeingSelected = null;
    /**
     * Shared result slot written by getSelectedAccessPoint, getInRangeAccessPoints and
     * EnableNewSelection; each call overwrites it.
     */
    private AccessPoint mSelectedAccessPoint = null;
    /**
     * Read in onReceive after connection: when a password is present, it picks vpnContinueConnect
     * over login and is then cleared.
     */
    private boolean mConnectVpnAfterSelect = false;
    private boolean mVerbose = true;

    /**
     * Stores the announce flag left by continueSelect, which is false whenever EnableNewSelection
     * already ran there.
     */
    private boolean mSaveAnnounce;

    /**
     * Elapsed-realtime milliseconds at which onReceive saw the target network connected;
     * initialize resets both times to 0, and the WISPr time is otherwise written only through
     * setWisprDoneTime.
     */
    private static long selected_time = 0;
    private static long wisprdone_time = 0;


    /**
     * Password passed to select; a non-null value makes onReceive continue with a VPN connect or a
     * login once the network is up, while null ends the selection with a COMPLETED status.
     */
    private static String sUserPassword;
    /**
     * Access point kept for an auto-switch select; continueSelect uses it when called with
     * fromSave, and it is cleared when the auto-switch completes or fails.
     */
    private static AccessPoint mAccessPointForAutoSwitchWiFi;

    /*
     * WifiStatus: encapsulates the current WiFi status.
     */
    public enum WifiStatus {
        NO_NETWORK,
        NO_NETWORK_SELECTED,
        SELECTED_NOT_CONNECTED,
        SELECTED_AND_CONNECTED,
        SELECTED_AND_CONNECTED_BUT_NO_INTERNET,
        SELECTED_NOT_CONNECTED_ERROR
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public ConnectionStatus getLastConnectionStatus() {
        return mConnectionStatus;
    }


    /**
     * Runs once through ModelHolder, so the static status object is created together with the
     * single instance.
     */
    private WifiNetworkModel()
    {
            mConnectVpnAfterSelect = false;
        mConnectionStatus = new ConnectionStatus();
    }

    /**
     * Holder idiom: the JVM initializes ModelHolder, and so builds the instance, on the first
     * call, and class-initialization locking ensures that creation happens once.
     */
    public static WifiNetworkModel getInstance() {
        return ModelHolder.INSTANCE;
    }

    private static final class ModelHolder {
        public static final WifiNetworkModel INSTANCE = new WifiNetworkModel();
    }

    /**
     * Rebuilds the currently connected access point on each call. The scan result whose
     * quote-stripped SSID equals the connection's SSID supplies signal and capabilities, WifiInfo
     * supplies the IP address and link speed, and a saved configuration with the same SSID then
     * overrides status, priority and network id. Returns null when WifiManager or its lists are
     * null, or when no scanned network matches the connection.
     */
    public synchronized AccessPoint getSelectedAccessPoint() {
        mSelectedAccessPoint = null;
        try {
            WifiManager myWifiManager = (WifiManager) AGNCApp.getInstance().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (myWifiManager != null) {
                WifiInfo wifiInfo = myWifiManager.getConnectionInfo();
                List<ScanResult> listOfScanResults = myWifiManager.getScanResults();

                if (wifiInfo != null && listOfScanResults != null) {
                    // Determine which access point in the scan list is selected
                    for (ScanResult scanResult : listOfScanResults) {
                        if (scanResult != null && scanResult.SSID != null) {
                            // Quotes are stripped on both sides because WifiInfo reports SSIDs
                            // wrapped in double quotes while scan results do not, so "Cafe" and
                            // Cafe compare equal. The loop does not stop at a match, so when
                            // several BSSIDs broadcast the same SSID, the last one in the scan
                            // list wins.
                            if (wifiInfo.getSSID() != null && !scanResult.SSID.isEmpty() &&
                                    scanResult.SSID.replace("\"", "").equals(wifiInfo.getSSID().replace("\"", ""))) {
                                String loginTemplate = "";
                                HotspotProtocol protocol = determineProtocol(scanResult);
                                // A NONE protocol skips the template lookup and keeps the empty
                                // template.
                                if (protocol != HotspotProtocol.NONE) {
                                    //If all conditions are met for unpublished hotspot then,
                                    //corresponding APIs for Login_Template will be called to fetch unpublished SSIDs.
                                    loginTemplate = determineLoginTemplate(scanResult);
                                }
                                mSelectedAccessPoint = new AccessPoint(protocol, loginTemplate);
                                mSelectedAccessPoint.setSSID(scanResult.SSID);
                                mSelectedAccessPoint.setBSSID(scanResult.BSSID);
                                mSelectedAccessPoint.setLevel(scanResult.level);
                                mSelectedAccessPoint.setCapabilities(scanResult.capabilities);
                                // Until a saved configuration is found, priority and network id
                                // hold INVALID_NETWORK_ID and status is CURRENT, since this entry
                                // is the connected network.
                                mSelectedAccessPoint.setPriority(WifiConfiguration.INVALID_NETWORK_ID);
                                mSelectedAccessPoint.setNetworkId(WifiConfiguration.INVALID_NETWORK_ID);
                                mSelectedAccessPoint.setStatus(WifiConfiguration.Status.CURRENT);
                                mSelectedAccessPoint.setIpAddress(wifiInfo.getIpAddress());
                                mSelectedAccessPoint.setLinkSpeed(wifiInfo.getLinkSpeed());
                            }
                        }
                    }

                    // Saved configurations are merged in a second pass only when the first pass
                    // found a match; configSet and mConfig record that the access point has a
                    // system configuration.
                    List<WifiConfiguration> listOfWifiConfig = myWifiManager.getConfiguredNetworks();

                    if (mSelectedAccessPoint != null && listOfWifiConfig != null) {
                        for (WifiConfiguration wifiConfig : listOfWifiConfig) {
                            if (wifiConfig != null && wifiConfig.SSID != null) {
                                if (mSelectedAccessPoint.getSSID().replace("\"", "")
                                        .equals(wifiConfig.SSID.replace("\"", ""))) {
                                    mSelectedAccessPoint.setStatus(wifiConfig.status);
                                    mSelectedAccessPoint.setPriority(wifiConfig.priority);
                                    mSelectedAccessPoint.setNetworkId(wifiConfig.networkId);
                                    mSelectedAccessPoint.configSet = true;

                                    mSelectedAccessPoint.mConfig = wifiConfig;

                                    // Checked after status and id are copied, using the category
                                    // that determineProtocol chose; only a Private entry can
                                    // become Known.
                                    if (DETECT_KNOWN_HOTSPOTS && mSelectedAccessPoint.getCategory() == hotspotCategory.Private) {
                                        boolean hasPreSharedKey = ((wifiConfig.preSharedKey != null && !wifiConfig.preSharedKey.equals("")) ? true : false);
                                        boolean hasWepKey = false;
                                        if (wifiConfig.wepKeys != null) {
                                            // A single non-empty WEP key slot is enough to count
                                            // as having a key.
                                            for (String wepKey : wifiConfig.wepKeys) {
                                                if (wepKey != null && !wepKey.equals("")) {
                                                    hasWepKey = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (hasPreSharedKey || hasWepKey) {
                                            mSelectedAccessPoint.setCategory(hotspotCategory.Known);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    sLog.writeLn(TAG, "*** .getConnectionInfo() or .getScanResults() returning NULL ***");
                }
            } else {
                sLog.writeLn(TAG, "*** .getSystemService(Context.WIFI_SERVICE) returning NULL ***");
            }
        } catch (Exception e) {
            sLog.writeLn(TAG, "getSelectedAccessPoint() exception: " + e.toString());
        }

        return mSelectedAccessPoint;
    }

    /**
     * Returns the value recorded by onReceive at connection, or 0 if no connection has been
     * recorded since initialize.
     */
    public static long getAPSelectedTime(){
        return selected_time;
    }
    public static long getWisprDoneTime(){
        return wisprdone_time;
    }
    /**
     * Apart from the reset to 0 in initialize, this is the only writer of the WISPr time.
     */
    public static void setWisprDoneTime(long t){
        wisprdone_time = t;
    }

    //--------------------------------------------------------------------------

    public synchronized void initialize() {
        // Resets every selection flag, clears auto-switch state and timestamps, and registers the
        // receiver; later calls do nothing because mInitialized stays true. select calls this
        // first, so a selection works even when nothing initialized the model earlier.
        if (!mInitialized) {
            sLog.writeLn(TAG, "Initializing", true);

            mFirstScanIsDone = false;
            mSuccess = false;
            mEnabled = false;
            mSelected = false;
            mSelecting = false;
            mAssociated = false;
            mAssociating = false;
            mReAssociated = false;

            mVerbose = true;

            mConnectVpnAfterSelect = false;
            mListenerExpectingScanResults = false;
            mAccessPointBeingSelected = null;
            sLastHotspotSession = AppSettings.getLastHotspotSession();
            mDoingAutoSwitchWiFi = false;
            mAccessPointForAutoSwitchWiFi = null;
            selected_time = 0;
            wisprdone_time = 0;


            IntentFilter filter = new IntentFilter();

            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            // supplicantError and the RSSI change action are added by literal string;
            // supplicantError has no branch of its own in onReceive and ends in the final else.
            filter.addAction("supplicantError");
            filter.addAction("android.net.wifi.RSSI_CHANGED");

            // Registered on the application context, so delivery is tied to the application rather
            // than to an activity, and onReceive is called on the main thread.
            AGNCApp.getInstance().getApplicationContext().registerReceiver(this, filter);

            mInitialized = true;
        }
    }

    //--------------------------------------------------------------------------
    public synchronized AccessPoint getInRangeAccessPoints(final ArrayList<AccessPoint> listOfAccessPoints) {
        // Fills the caller's list in place with one AccessPoint per distinct quote-stripped SSID,
        // and returns the entry for the current connection, or null. The first scan result seen
        // for an SSID is kept, so other BSSIDs of the same network are dropped whatever their
        // signal. Saved configurations then fill in status, priority, id and the Known category,
        // and the list is sorted before returning.
        mSelectedAccessPoint = null;
        WifiManager myWifiManager  = (WifiManager) AGNCApp.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (myWifiManager == null) {
            sLog.writeLn(TAG, "WifiManager is null");
            return mSelectedAccessPoint;
        }

        try {
            List<ScanResult> listOfScanResults = myWifiManager.getScanResults();
            Hashtable<String, AccessPoint> mapOfAccessPoints;
            mapOfAccessPoints = new Hashtable<>();

            if (listOfScanResults != null) {
                for (ScanResult scanResult : listOfScanResults) {
                    if (scanResult != null) {
                        // Hidden networks with empty SSIDs are skipped; the map key drops quotes
                        // so that saved configurations, whose SSIDs are quoted, can be looked up
                        // with the same key.
                        if ((scanResult.SSID != null) && (!scanResult.SSID.isEmpty())) {
                            if (!mapOfAccessPoints.containsKey(scanResult.SSID.replace("\"", ""))) {
                                String loginTemplate = "";
                                HotspotProtocol protocol = determineProtocol(scanResult);
                                if( protocol!= HotspotProtocol.NONE){
                                    //If all conditions are met for unpublished hotspot then,
                                    //corresponding APIs for Login_Template will be called to fetch unpublished SSIDs.
                                    loginTemplate = determineLoginTemplate(scanResult);
                                }
                                AccessPoint listOfAP = new AccessPoint(protocol, loginTemplate);
                                listOfAP.setSSID(scanResult.SSID);
                                listOfAP.setBSSID(scanResult.BSSID);
                                listOfAP.setLevel(scanResult.level);
                                listOfAP.setCapabilities(scanResult.capabilities);
                                // Status -1, INVALID_NETWORK_ID, and -1 for IP and link speed mark
                                // an access point with no saved configuration and no connection;
                                // select relies on the negative network id to add an open
                                // configuration.
                                listOfAP.setStatus(-1);
                                listOfAP.setPriority(WifiConfiguration.INVALID_NETWORK_ID);
                                listOfAP.setNetworkId(WifiConfiguration.INVALID_NETWORK_ID);
                                listOfAP.setIpAddress(-1);
                                listOfAP.setLinkSpeed(-1);
                                mapOfAccessPoints.put(scanResult.SSID.replace("\"", ""), listOfAP);
                            }
                        }
                    }
                }

                // Configurations and connection info are read once, after every scan result has
                // been mapped, so each configured SSID updates its single map entry.
                List<WifiConfiguration> listOfWifiConfig = myWifiManager.getConfiguredNetworks();
                WifiInfo wifiInfo = myWifiManager.getConnectionInfo();

                if (listOfWifiConfig != null) {
                    for (WifiConfiguration wifiConfig : listOfWifiConfig) {
                        if (wifiConfig != null && wifiConfig.SSID != null) {
                            if (mapOfAccessPoints.containsKey(wifiConfig.SSID.replace("\"", ""))) {
                                AccessPoint listOfAP = mapOfAccessPoints.get(wifiConfig.SSID.replace("\"", ""));
                                listOfAP.setStatus(wifiConfig.status);
                                listOfAP.setPriority(wifiConfig.priority);
                                listOfAP.setNetworkId(wifiConfig.networkId);
                                listOfAP.configSet = true;

                                listOfAP.mConfig = wifiConfig;

                                if (DETECT_KNOWN_HOTSPOTS) {
                                    if (listOfAP.getCategory() == hotspotCategory.Private) {
                                        boolean hasPreSharedKey = ((wifiConfig.preSharedKey != null && !wifiConfig.preSharedKey.equals("")) ? true : false);
                                        boolean hasWepKey = false;
                                        if (wifiConfig.wepKeys != null) {
                                            for (String wepKey : wifiConfig.wepKeys) {
                                                if (wepKey != null && !wepKey.equals("")) {
                                                    hasWepKey = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (hasPreSharedKey || hasWepKey) {
                                            listOfAP.setCategory(hotspotCategory.Known);
                                        }
                                    }
                                }

                                // The current network, or the one whose BSSID matches the active connection
                                if (listOfAP.getStatus() == WifiConfiguration.Status.CURRENT
                                        || (wifiInfo != null && wifiInfo.getBSSID() != null &&
                                        listOfAP.getBSSID() != null && listOfAP.getBSSID().equals(wifiInfo.getBSSID()))) {
                                    // An entry that matches on CURRENT status alone also receives
                                    // the live IP and link speed; if several entries match, the
                                    // last matching configuration in the list becomes the returned
                                    // access point.
                                    listOfAP.setStatus(WifiConfiguration.Status.CURRENT);
                                    listOfAP.setIpAddress(wifiInfo.getIpAddress());
                                    listOfAP.setLinkSpeed(wifiInfo.getLinkSpeed());
                                    mSelectedAccessPoint = listOfAP;
                                }
                            }
                        }
                    }
                } else {
                    sLog.writeLn(TAG, "wifi configs is null");
                }
            } else {
                sLog.writeLn(TAG, "Scan result is null");
            }

            // The caller's list is replaced only here: an exception thrown earlier leaves its
            // previous contents, while null scan results leave it empty.
            listOfAccessPoints.clear();
            listOfAccessPoints.addAll(mapOfAccessPoints.values());
            //Sort the Wi-Fi network list, mainly by the signal level of each available Wi-Fi access point.
            Collections.sort(listOfAccessPoints, new Comparator<AccessPoint>() {
                @Override
                public int compare(AccessPoint lhs, AccessPoint rhs) {
                    // All non-AT&T (including private and non-secure) AccessPoints are sorted by signal level.
                    // AT&T AccessPoints are sorted by category order and then signal level.
                    int d;
                    if(lhs.getCategory() == hotspotCategory.Att || rhs.getCategory() == hotspotCategory.Att) {
                        // When either side is Att, entries are ordered by ascending category
                        // sortOrder first, and by level only when the two sortOrder values are
                        // equal.
                        d = lhs.getCategory().sortOrder() - rhs.getCategory().sortOrder();
                        // if the result is zero, the categories are equal; compare the signal level
                        if( d==0){
                            // Levels are signal strengths in dBm, so rhs minus lhs puts the
                            // stronger signal first: lhs -50 and rhs -70 give -20, which places
                            // lhs ahead.
                            d = rhs.getLevel() - lhs.getLevel();
                        }
                    }else{
                        // Two non-Att entries ignore category, so a Private entry can sort ahead
                        // of a Known or Partner one on signal alone.
                        d = rhs.getLevel() - lhs.getLevel();
                    }
                    return d;
                }
            });

        } catch (Exception e) {
            // The exception is logged and swallowed; the returned value is whatever
            // mSelectedAccessPoint held when it was thrown.
            sLog.writeLn(TAG, "getInRangeAccessPoints() exception: " + e.toString());
        }

        return mSelectedAccessPoint;
    }

    //--------------------------------------------------------------------------
    // CheckForAutoConnect automatically connects to the first access point in the Wi-Fi list scanned,
    // if it is preferred.
    public void checkForAutoConnect(Vector<AccessPoint> listOfAccessPoints) {
        // Acts only while mFirstScanIsDone is false and no network is connected: the first element
        // of the vector, in whatever order the caller built it, is selected if it is preferred.
        // The select call is user-initiated with no password and no VPN follow-up, so no
        // auto-switch state is set and success ends with a COMPLETED status. mFirstScanIsDone is
        // set even when nothing was selected.
        if (!mFirstScanIsDone && getSelectedAccessPoint() == null) {
            AccessPoint smartestAccessPoint = listOfAccessPoints.isEmpty() ?  null : listOfAccessPoints.firstElement();
            if (smartestAccessPoint != null) {
                if (smartestAccessPoint.isPreferred()) {
                    sLog.writeLn(TAG, "Attempting to automatically connect to " + smartestAccessPoint.getSSID(), true);

                    try {
                        select(smartestAccessPoint, false, null, true);
                    } catch (Exception e) {
                        sLog.writeLn("select hotsopt:" + ((smartestAccessPoint == null) ? "null" : smartestAccessPoint.getSSID()) +
                                " exception: " + e.getLocalizedMessage(), true);
                    }
                }
            }
        }

        mFirstScanIsDone = true;
    }

    /**
     * Marks the shared status as not selected and FAILED with the given code, and pushes it to the
     * Controller. During an auto-switch it also clears the auto-switch state and asks
     * AutoSwitchWiFiScheduler to cancel, with error_type 1 and a toast request. startService
     * returns null when no service could be started; only then, or when the context is null, does
     * it fall back to Controller.cancelAutoSwitchWiFi(true).
     */
    private void handleSelectError(Context applicationContext, ConnectionStatus.ErrorCode errorCode) {
        sLog.writeLn(TAG, "Error during select(): " + errorCode, true);

        mConnectionStatus.setState(ConnectionStatus.State.ACCESS_POINT_NOT_SELECTED);
        mConnectionStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
        mConnectionStatus.setLastError(errorCode);
        Controller.getInstance().updateWifiConnectionStatus(mConnectionStatus);

        //If a failure occurs while doing auto-switch to WiFi, cancel auto-switch to WiFi:
        if (mDoingAutoSwitchWiFi) {
            mDoingAutoSwitchWiFi = false;
            mAccessPointForAutoSwitchWiFi = null;

            //Send a "cancel" action to the AutoSwitchScheduler for processing:
            if (applicationContext != null) {
                Intent intent = new Intent(applicationContext, AutoSwitchWiFiScheduler.class);
                intent.setAction("cancel");
                intent.putExtra("error_type", 1);
                intent.putExtra("show_toast", true);
                if (applicationContext.startService(intent) != null) {
                    return;
                }
            }

            //If there's a problem posting an intent to the AutoSwitchWiFiScheduler,
            //then look for the Controller singleton:
            Controller controller = Controller.getInstance();
            if (controller != null) {
                controller.cancelAutoSwitchWiFi(true);
            }
        }
    }

    /**
     * Returns true when every character of the trimmed text is 0-9, a-f or A-F, counted by
     * matching each character against the table: " 1aF " trims to 1aF, gives 3 hits of 3 and
     * passes, while 12g gives 2 of 3 and fails. An empty or all-blank string gives 0 of 0 and
     * returns true; a null text throws on trim.
     */
    private static boolean isHexadecimal(String text) {
        final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'A', 'B', 'C', 'D',
                'E', 'F' };

        text = text.trim();

        int hexDigitsCount = 0;
        for(char symbol : text.toCharArray()) {
            for(char hexDigit : hexDigits) {
                if(symbol == hexDigit) {
                    ++hexDigitsCount;
                    break;
                }
            }
        }
        return hexDigitsCount == text.length();
    }

    /**
     * Adds a new saved configuration for a secured access point using its passcode, then switches
     * to it. Capabilities containing WPA get a WPA-PSK setup with the passcode as pre-shared key;
     * otherwise capabilities containing WEP put the passcode in WEP key slot 0; anything else is
     * added with no key management chosen. The passcode is wrapped in double quotes and must be
     * non-null, because concat throws on null.
     */
    private void ConnectToPrivateHotspot(AccessPoint accessPoint){
        //Handles up to WPA2 encryption
        String httppassword = accessPoint.getPasscode();
        String httpssid = accessPoint.getSSID();
        String caps = accessPoint.getCapabilities();
        WifiManager myWifiManager  = (WifiManager) AGNCApp.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiCfgConn = new WifiConfiguration();
        wifiCfgConn.SSID = String.format("\"%s\"", httpssid);
        wifiCfgConn.status = 1;
        // Priority 40 is the same value AddAccessPoint gives its open configurations.
        wifiCfgConn.priority = 40;
        String converted_pass = "\"".concat(httppassword).concat("\"");
        // Recorded on the Controller so that the authentication-error branch of onReceive can name
        // this SSID and then clear it.
        Controller.getInstance().selectedPrivateHotspot = accessPoint.getSSID();
        // A WPA2 network also enters this branch, since WPA2 contains WPA; RSN and WPA protocols
        // with both CCMP and TKIP ciphers cover either kind.
        if (caps.contains("WPA")){
            //WPA or WPA2 just works with this configuration.
            wifiCfgConn.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiCfgConn.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiCfgConn.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiCfgConn.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiCfgConn.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiCfgConn.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiCfgConn.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiCfgConn.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiCfgConn.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiCfgConn.preSharedKey = converted_pass;
        }
        else if (caps.contains("WEP")){
            //WEP just works with this configuration.
            wifiCfgConn.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiCfgConn.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiCfgConn.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiCfgConn.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiCfgConn.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiCfgConn.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiCfgConn.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiCfgConn.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiCfgConn.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            // The quoted passcode goes into slot 0, and slot 0 is made the transmit key.
            wifiCfgConn.wepKeys[0] = converted_pass;
            wifiCfgConn.wepTxKeyIndex = 0;
        }
        // addNetwork returns -1 on failure, which is reported through ShowAuthError. On success
        // the new id is stored on the access point and the current link is dropped before enabling
        // it; mSuccess takes the disconnect result, not the enable or reconnect result.
        int netId = myWifiManager.addNetwork(wifiCfgConn);
        if (netId != -1) {
            accessPoint.setNetworkId(netId);
            mSuccess = myWifiManager.disconnect();
            myWifiManager.enableNetwork(netId, true); // disable all others
            myWifiManager.reconnect();
        }
        else {
            // Something went wrong
            Controller.getInstance().ShowAuthError(accessPoint.getSSID());
        }
    }

    //--------------------------------------------------------------------------
    // If Wi-Fi access point is a public hotspot, this method connects to it directly.
    // If Wi-Fi access point is private hotspot, the method called to automatically connect is ConnectToPrivateHotspot
    public void select(AccessPoint accessPointToSelect, boolean connectVpnAfterSelect, String password, boolean userInitiated) throws Exception {
        // Starts a selection without waiting for it to finish: resets the shared status to
        // IN_PROGRESS, records the target, password and VPN choice for onReceive, then hands the
        // connect request to WifiManager and returns. Private access points go through
        // ConnectToPrivateHotspot; every other category connects through an existing network id or
        // a newly added open configuration. Completion is detected later in onReceive. A null
        // access point throws at the first log call.
        initialize();

        sLog.writeLn(TAG, "Attempting to select access point: \"" + accessPointToSelect.getSSID() + "\"", true);

        mConnectVpnAfterSelect = connectVpnAfterSelect;

        mConnectionStatus.setCompletionCode(ConnectionStatus.CompletionCode.IN_PROGRESS);
        mConnectionStatus.setState(ConnectionStatus.State.ACCESS_POINT_NOT_SELECTED);
        mConnectionStatus.setLastError(ConnectionStatus.ErrorCode.NO_ERROR);
        mConnectionStatus.setExtraErrorMsg("");
        mConnectionStatus.setState(ConnectionStatus.State.ACCESS_POINT_NOT_SELECTED);
        Controller.getInstance().updateWifiConnectionStatus(mConnectionStatus);

        // Set before any WifiManager call, so intents produced by the calls below are matched
        // against this target.
        mAccessPointBeingSelected = accessPointToSelect;
        mSelecting = true;
        mSelected = false;

        sUserPassword = password;

        mSuccess = false;
        mEnabled = false;
        mAssociated = false;
        mAssociating = false;
        mReAssociated = false;

        // A select that is not user-initiated is treated as an auto-switch: its failure goes
        // through the cancel path in handleSelectError, and its password-less success triggers
        // autoReconnect in onReceive.
        if (userInitiated) {
            //Not doing auto-switch to WiFi:
            mDoingAutoSwitchWiFi = false;
        } else {
            //Doing auto-switch to WiFi:
            mDoingAutoSwitchWiFi = true;
            mAccessPointForAutoSwitchWiFi = accessPointToSelect;
        }

        if (accessPointToSelect.getCategory() == hotspotCategory.Private) {
            ConnectToPrivateHotspot(accessPointToSelect);
        } else {
            // Quotes are stripped here and added back by the format below, so a stored SSID with
            // or without quotes ends up with exactly one pair.
            String ssid = accessPointToSelect.getSSID().replace("\"", "");
            WifiManager wifiMgr = (WifiManager)AGNCApp.getInstance().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (wifiMgr != null) {
                int networkId;

                // A negative id means no saved configuration, so an open network is added. The
                // returned id is stored on the access point and passed to enableNetwork, and -1
                // on failure is reported as a select error.
                if (accessPointToSelect.getNetworkId() < 0) {
                    WifiConfiguration config = new WifiConfiguration();
                    config.SSID = String.format("\"%s\"", ssid);
                    // NONE key management makes this an open configuration; the protocol and
                    // cipher bits are set broadly, as in AddAccessPoint.
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    config.allowedAuthAlgorithms.clear();
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                    networkId = wifiMgr.addNetwork(config);
                    if (networkId < 0) {
                        handleSelectError(AGNCApp.getInstance().getApplicationContext(),
                                ConnectionStatus.ErrorCode.ACCESS_POINT_UNABLE_TO_GET_NETWORK_ID);
                        return;
                    }
                    accessPointToSelect.setNetworkId(networkId);
                } else {
                    networkId = accessPointToSelect.getNetworkId();
                }

                // mSuccess takes the disconnect result only; the enable and reconnect results are
                // not kept.
                mSuccess = wifiMgr.disconnect();
                wifiMgr.enableNetwork(networkId, true); // disable all others
                wifiMgr.reconnect();
            }
        }
    }

    /**
     * Static view of the auto-switch flag, letting other components tell whether the selection in
     * flight was started by auto-switch.
     */
    public static boolean isDoingSelectForAutoSwitchWiFi() {
        return mDoingAutoSwitchWiFi;
    }

    //--------------------------------------------------------------------------

    /** Adds the selected network to the configuration list, leaving it
     * disabled.  If the access point is already in the configuration list
     * nothing new is added.
     * @param apToAdd Access point to add
     * @return true - access point was already in config list or was added successfully
     * false - an error occured.
     */
    private boolean AddAccessPoint(AccessPoint apToAdd) {
        // Adds an open, disabled configuration only when mSuccess is true and the access point has
        // no network id yet, then enables whatever id it ends up with through EnableNewSelection,
        // with announce set. When mSuccess is false and there is no id, nothing is added and the
        // select error path runs. Returns true exactly when the access point holds a non-negative
        // id afterward, even if enabling it failed.
        WifiManager wifiMgr = (WifiManager) AGNCApp.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        boolean rc = false;

        if (wifiMgr != null) {
            Context applicationContext = AGNCApp.getInstance().getApplicationContext();

            if (mVerbose)
                Toast.makeText(applicationContext,
                        applicationContext.getString(R.string.msg_adding) + apToAdd.getSSID(), Toast.LENGTH_SHORT).show();

            int netId = apToAdd.getNetworkId();
            // A non-negative id means a configuration already exists, so addNetwork is skipped; a
            // false mSuccess from the earlier step also skips it.
            if ((mSuccess) && (netId < 0)) {
                // If call to add network below is successful, it will return the id.
                //  Otherwise, it returns -1.
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = "\"".concat(apToAdd.getSSID()).concat("\"");
                // Added as disabled with priority 40; EnableNewSelection enables it afterward.
                config.status = WifiConfiguration.Status.DISABLED;
                config.priority = 40;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedAuthAlgorithms.clear();
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                netId = wifiMgr.addNetwork(config);
                sLog.writeLn(TAG, "AddAccessPoint:  AddNetwork() returned id = " + netId , false);
                if (netId >= 0) {
                    sLog.writeLn(TAG, "Setting access point ["+apToAdd.getSSID()+"] network Id to " + netId , false);
                    apToAdd.setNetworkId(netId);
                }
            }

            // Read again from the access point, so both a pre-existing id and one just assigned by
            // addNetwork take the enable branch.
            netId = apToAdd.getNetworkId();
            if (netId >= 0) {
                sLog.writeLn(TAG, "AddAccessPoint: \"" + apToAdd.getSSID() + "\" has network Id of " + netId
                        + ". Calling EnableNewSelection().", false);
                // Status moves to ACCESS_POINT_NETWORK_ADDED before enabling, even when the id
                // already existed.
                mConnectionStatus.setState(ConnectionStatus.State.ACCESS_POINT_NETWORK_ADDED);
                Controller.getInstance().updateWifiConnectionStatus(mConnectionStatus);
                EnableNewSelection(apToAdd, true);
            } else {
                handleSelectError(applicationContext, ConnectionStatus.ErrorCode.ACCESS_POINT_UNABLE_TO_GET_NETWORK_ID);
                sLog.writeLn(TAG, "AddAccessPoint: EnableNewSelection NOT called because \"" + apToAdd.getSSID()
                        + "\" has network Id of " + netId, false);
            }

            rc = (apToAdd.getNetworkId() >= 0) ? true : false;
        }

        return rc;
    }

    //--------------------------------------------------------------------------
    /** Enables a network that has already been added to the configuration list.
     * @param apToAdd the access point to enable
     * @param announce true causes a message to be shown identifying which selection
     * is being disabled and which is being enabled.
     */
    private void EnableNewSelection(AccessPoint apToAdd, boolean announce) {
        // Enables an already configured network only while mSuccess is true and mEnabled is false.
        // It first replaces mSelectedAccessPoint with the currently connected network, so the
        // announcement can name the network being switched away from. On success it moves the
        // status to ACCESS_POINT_ENABLED and calls reAssociate; a failed enableNetwork goes to
        // handleSelectError, and an unmet guard only logs.
        mSelectedAccessPoint = getSelectedAccessPoint();

        WifiManager wifiMgr = (WifiManager)AGNCApp.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) {
            if ((mSuccess) && (!mEnabled)) {
                Context applicationContext = AGNCApp.getInstance().getApplicationContext();

                sLog.writeLn(TAG,
                        "EnableNewSelection: mSuccess is true and mEnabled is false for \"" + apToAdd.getSSID(),
                        false);

                if (announce) {
                    if ((mSelectedAccessPoint != null) && (mSelectedAccessPoint.getSSID() != null)) {
                        if (mVerbose)
                            Toast.makeText(applicationContext,
                                    applicationContext.getString(R.string.msg_disabling) + " " + mSelectedAccessPoint.getSSID(), Toast.LENGTH_SHORT).show();

                        sLog.writeLn(TAG,
                                "EnableNewSelection: " + AGNCApp.getInstance().getApplicationContext().getString(R.string.msg_disabling) + " "
                                        + mSelectedAccessPoint.getSSID(),
                                false);
                    }

                    // The enabling toast is shown whenever announce is true, while the disabling
                    // toast above also requires mVerbose.
                    Toast.makeText(applicationContext,
                            applicationContext.getString(R.string.msg_enabling) + " " + apToAdd.getSSID(), Toast.LENGTH_SHORT).show();

                    sLog.writeLn(TAG, "EnableNewSelection: Enabling selection of " + apToAdd.getSSID(), false);
                }

                // enableNetwork with true also disables every other saved network, so after this
                // call only the new selection is eligible for connection.
                mSuccess = wifiMgr.enableNetwork(apToAdd.getNetworkId(), true);

                sLog.writeLn(TAG, "EnableNewSelection: mSuccess is: " + mSuccess + ", after calling enableNetwork for Id: " + apToAdd.getNetworkId(),
                        false);

                if (mSuccess) {
                    sLog.writeLn(TAG, "EnableNewSelection: successfully called wifiMgr.enableNetwork");
                    mConnectionStatus.setState(ConnectionStatus.State.ACCESS_POINT_ENABLED);
                    Controller.getInstance().updateWifiConnectionStatus(mConnectionStatus);
                    reAssociate(apToAdd);
                } else {
                    sLog.writeLn(TAG, "EnableNewSelection: wifiMgr.enableNetwork FAILED");
                    handleSelectError(applicationContext, ConnectionStatus.ErrorCode.ACCESS_POINT_UNABLE_TO_ASSOCIATE);
                }
            } else {
                sLog.writeLn(TAG,
                        "EnableNewSelection: No action taken for \"" + apToAdd.getSSID() + "\" because mSuccess = "
                                + mSuccess + " and mEnabled = " + mEnabled,
                        false);
            }
        }
    }

    //--------------------------------------------------------------------------
    private void reAssociate(AccessPoint apToSelect){
        // Runs once per selection: it needs mSuccess from the enable step, with neither mSelected
        // nor mReAssociated set. It tries reassociate up to three times (i++ < 3 passes for i = 0,
        // 1 and 2), marks mReAssociated on the first success and sets the status to
        // ACCESS_POINT_ASSOCIATED, then tries reconnect up to three more times. A reassociate
        // failure is reported through handleSelectError; a reconnect failure is only logged.
        WifiManager wifiMgr = (WifiManager)AGNCApp.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if ((wifiMgr != null) && (mSuccess) && (!mSelected & !mReAssociated)) {
            Context applicationContext = AGNCApp.getInstance().getApplicationContext();
            // The associated toast appears before the first reassociate attempt, so it is shown
            // even if all three attempts fail.
            Toast.makeText(applicationContext, apToSelect.getSSID() + " " + applicationContext.getString(R.string.msg_access_point_associated), Toast.LENGTH_SHORT).show();

            int i = 0;

            while (i++ < 3) {
                mSuccess = wifiMgr.reassociate();

                if (mSuccess) {
                    mReAssociated = true;
                    break;
                }
            }

            if (mSuccess) {
                sLog.writeLn(TAG, "reAssociate call to wifiMgr.reassociate() successful");
                mConnectionStatus.setState(ConnectionStatus.State.ACCESS_POINT_ASSOCIATED);
                Controller.getInstance().updateWifiConnectionStatus(mConnectionStatus);

                i = 0;

                sLog.writeLn(TAG, "reAssociate calling wifiMgr.reconnect()", false);
                while (i++ < 3) {
                    mSuccess = wifiMgr.reconnect();

                    if (mSuccess) {
                        break;
                    }
                }

                if (mSuccess) {
                    sLog.writeLn(TAG, "reAssociate successfully called wifiMgr.reconnect");
                } else {
                    sLog.writeLn(TAG, "reAssociate - wifiMgr.reconnect Failed");
                }
            } else {
                sLog.writeLn(TAG, "reAssociate call to wifiMgr.reassociate() FAILED");
                handleSelectError(applicationContext, ConnectionStatus.ErrorCode.ACCESS_POINT_UNABLE_TO_ASSOCIATE);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Continues selecting the access point: enables it if it has a network id, otherwise adds it first
    private void continueSelect(boolean announce, boolean fromSave) {
        // Resumes a selection partway through the add and enable chain. With fromSave it retargets
        // to the saved auto-switch access point, and it returns early when there is no target. It
        // enables the target when it already has a network id, and otherwise adds it through
        // AddAccessPoint. Both paths need mSuccess to be true from an earlier step, or no network
        // is enabled.
        mAssociated = false;
        mAssociating = false;
        // mEnabled is cleared so that EnableNewSelection's guard can pass again.
        mEnabled = false;

        if (fromSave) {
            mAccessPointBeingSelected = mAccessPointForAutoSwitchWiFi;
        }

        if (mAccessPointBeingSelected == null) {
            sLog.writeLn(TAG, "In continueSelect - mAccessPointBeingSelected is null");
            return;
        }

        if (mAccessPointBeingSelected.getNetworkId() >= 0) {
            sLog.writeLn(TAG, "NetworkId >= 0. Calling EnableNewConnection("
                    + mAccessPointBeingSelected.getSSID() + ", " + announce + ").", false);

            EnableNewSelection(mAccessPointBeingSelected, announce);

            // announce is consumed by EnableNewSelection, so the value saved below is false after
            // an enable and the caller's value after an add.
            announce = false;
        } else {
            sLog.writeLn(TAG, "NetworkID < 0. Calling AddAccessPoint(" + mAccessPointBeingSelected.getSSID() + ").", false);

            AddAccessPoint(mAccessPointBeingSelected);
        }
        mSaveAnnounce = announce;
    }

    //--------------------------------------------------------------------------

    @Override
    public void onReceive(Context ctxt, Intent intent)
    {
        // Handles the registered Wi-Fi broadcasts as one if/else chain. Every branch except scan
        // results and RSSI requires a selection in progress, so an intent whose action matches but
        // whose guard fails, such as WIFI_STATE_CHANGED_ACTION with no target, drops through to
        // the final else and is logged as unknown. The network-state branch is where a selection
        // completes.
        WifiManager wifiMgr = (WifiManager) AGNCApp.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        String action = intent.getAction();

        sLog.writeLn(TAG, ">>> onReceive WiFi intent: " + action    + "; mInitialized=" + mInitialized + ", mSuccess=" + mSuccess +
                "\n                 mEnabled=" + mEnabled + ", mSelected=" + mSelected + ", mSelecting=" + mSelecting +
                "\n                 mAssociated=" + mAssociated + ", mAssociating=" + mAssociating + ", mReAssociated=" + mReAssociated +
                "\n                 mConnectVpnAfterSelect=" + mConnectVpnAfterSelect + ", mListenerExpectingScanResults=" + mListenerExpectingScanResults +
                ", mDoingAutoSwitchWiFi=" + mDoingAutoSwitchWiFi, true);
        sLog.writeLn(TAG, "> mAccessPointBeingSelected = " + ((mAccessPointBeingSelected == null) ? "<null>" : mAccessPointBeingSelected.getSSID()), false);
        if (mAccessPointBeingSelected != null) {
            sLog.writeLn(TAG, "> AccessPointBeingSelected signal strength = " + mAccessPointBeingSelected.getSignalStrengthPercentage(), false);
        }

        // The state is read from WifiManager rather than from the intent extras; only the unknown
        // state leads to an action, a toast with the reason taken from ConnectivityManager's Wi-Fi
        // NetworkInfo.
        if (wifiMgr != null && action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                && mAccessPointBeingSelected != null) {
            int wifiState = wifiMgr.getWifiState();
            sLog.writeLn(TAG, "WIFI_STATE_CHANGED_ACTION: " +
                    ((wifiState == WifiManager.WIFI_STATE_DISABLED) ? "Disabled." :
                            ((wifiState == WifiManager.WIFI_STATE_ENABLED) ? "Enabled." :
                                    ((wifiState == WifiManager.WIFI_STATE_ENABLING) ? "Enabling." :
                                            ((wifiState == WifiManager.WIFI_STATE_DISABLING) ? "Disabling." : "Unknown.")))), false);

            if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
                ConnectivityManager connManager = (ConnectivityManager) ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                String reason = wifiNetwork.getReason();

                Toast.makeText(ctxt, ctxt.getString(R.string.err_wifi_error)+":\n"+reason, Toast.LENGTH_SHORT).show();

                sLog.writeLn(TAG, "Received WIFI_STATE_UNKNOWN, reason = " + reason, false);
            }
        } else if (wifiMgr != null && action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                && mAccessPointBeingSelected != null) {
            //Remove saved hotspot IP since the state of network
            //has changed and hotspot should be checked again.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance()
                    .getApplicationContext());
            preferences.edit()
                    .remove("mSuccessProbeIPAddress")
                    .apply();

            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo == null) {
                return;
            }
            int ipAddr = wifiInfo.getIpAddress();
            // NetworkInfo comes from the intent extras, while the SSID, IP and supplicant state
            // used below come from WifiManager at the time the intent is handled.
            NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            String statedetail = netInfo.getState().name();
            sLog.writeLn(TAG, "NETWORK_STATE_CHANGED_ACTION: new state = " + statedetail + ", ipAddr = " + ipAddr, false);
            sLog.writeLn(TAG, String.format("*** Access point selected '%s' -- NETWORK_STATE_CHANGED_ACTION ***", wifiInfo.getSSID()));
            // The verbose status is skipped when the SSID reads 0X in either case.
            if (wifiInfo.getSSID() != null && !wifiInfo.getSSID().equalsIgnoreCase("0X")) {
                Controller.getInstance().updateVerboseConnectionStatus(String.format("Access point selected '%s'", wifiInfo.getSSID()));
            }

            // Events for another network are dropped, but a null or empty SSID is let through and
            // tested against the completion conditions below.
            if (wifiInfo.getSSID() != null && !wifiInfo.getSSID().isEmpty() &&
                    !wifiInfo.getSSID().replace("\"", "").equals(mAccessPointBeingSelected.getSSID().replace("\"", ""))) {
                sLog.writeLn(TAG, "event is not for AP being selected, discarding");
                return;
            }

            // Completion needs all three conditions: a selection in progress, a non-zero IPv4
            // address and supplicant COMPLETED. An intent that arrives before an address is
            // assigned (ipAddr 0) leaves the selection open for a later intent.
            if (mSelecting && ipAddr != 0 && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                selected_time = SystemClock.elapsedRealtime();
                mSelected = true;
                mSelecting = false;
                mListenerExpectingScanResults = false;
                // Clearing the target makes every selection-guarded branch of onReceive ignore
                // intents until the next select.
                mAccessPointBeingSelected = null;
                sLog.writeLn(TAG, String.format("*** Access point '%s' is CONNECTED ***", wifiInfo.getSSID()));
                Controller.getInstance().updateVerboseConnectionStatus(String.format("Access point '%s' is connected", wifiInfo.getSSID()));

                // A stored password means the selection was one step of a larger login, so it
                // continues with the VPN or a hotspot login, and the shared status is not marked
                // COMPLETED here.
                if (sUserPassword != null) {
                    if (mConnectVpnAfterSelect) {
                        mConnectVpnAfterSelect = false;
                        sLog.writeLn(TAG, String.format("Calling vpnContinueConnect() after selecting partner hotspot."));
                        Controller.getInstance().vpnContinueConnect(sUserPassword);
                    } else {
                        sLog.writeLn(TAG, String.format("Calling login() after selecting partner hotspot."));
                        new WifiConnectionController().login(sUserPassword, null);
                    }
                } else {
                    mConnectionStatus.setCompletionCode(ConnectionStatus.CompletionCode.COMPLETED);
                    mConnectionStatus.setState(ConnectionStatus.State.ACCESS_POINT_SELECTED);
                    Controller.getInstance().updateWifiConnectionStatus(mConnectionStatus);
                    // A password-less auto-switch completes by clearing the auto-switch state and
                    // calling autoReconnect; a false result cancels the auto-switch through the
                    // Controller.
                    if (mDoingAutoSwitchWiFi) {
                        mDoingAutoSwitchWiFi = false;
                        mAccessPointForAutoSwitchWiFi = null;
                        sLog.writeLn(TAG, "Calling autoReconnect to complete auto-switch to WiFi ...");
                        Controller.getInstance().updateVerboseConnectionStatus("Calling autoReconnect to " + "complete auto-switch to WiFi ...");
                        if (!Controller.getInstance().autoReconnect(true)) {
                            sLog.writeLn(TAG, "Cancelling auto-switch to WiFi because autoReconnect failed");
                            Controller.getInstance().updateVerboseConnectionStatus("Cancelling auto-switch to WiFi because autoReconnect failed");
                            Controller.getInstance().cancelAutoSwitchWiFi(true);
                        }
                    }
                }
            }
        } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) && mAccessPointBeingSelected != null) {
            SupplicantState suppState =
                    (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            sLog.writeLn(TAG, "SUPPLICANT_STATE_CHANGED_ACTION: " +
                    ((suppState == SupplicantState.ASSOCIATING) ? "Associating." :
                            ((suppState == SupplicantState.ASSOCIATED) ? "Associated." :
                                    ((suppState == SupplicantState.COMPLETED) ? "Completed." :
                                            ((suppState == SupplicantState.DISCONNECTED) ? "Disconnected." :
                                                    ((suppState == SupplicantState.DORMANT) ? "Dormant." :
                                                            ((suppState == SupplicantState.FOUR_WAY_HANDSHAKE) ? "Four-Way Handshake." :
                                                                    ((suppState == SupplicantState.GROUP_HANDSHAKE) ? "Group Handshake." :
                                                                            ((suppState == SupplicantState.INACTIVE) ? "Inactive." :
                                                                                    ((suppState == SupplicantState.INVALID) ? "Invalid." :
                                                                                            ((suppState == SupplicantState.SCANNING) ? "Scanning." :
                                                                                                    ((suppState == SupplicantState.UNINITIALIZED) ? "Uninitialized." : "Unknown."))))))))))), false);
            // DORMANT and DISCONNECTED are ignored; the other states drive a small state machine
            // while mEnabled is false. ASSOCIATING marks associating, ASSOCIATED marks associated,
            // and COMPLETED either finishes association (when associating) or sets mEnabled (when
            // already associated). So ASSOCIATING, ASSOCIATED, COMPLETED sets mEnabled on the
            // third intent, while ASSOCIATING followed directly by COMPLETED needs a second
            // COMPLETED to set it.
            if (suppState != SupplicantState.DORMANT && suppState != SupplicantState.DISCONNECTED) {
                if (!mEnabled && (suppState == SupplicantState.ASSOCIATING)) {
                    mAssociated = false;
                    mAssociating = true;
                    sLog.writeLn(TAG, "Setting mAssociated = FALSE and mAssociating = TRUE.", false);
                    mConnectionStatus.setState(ConnectionStatus.State.ACCESS_POINT_ASSOCIATING);
                    Controller.getInstance().updateWifiConnectionStatus(mConnectionStatus);
                    Controller.getInstance().updateVerboseConnectionStatus("Associating to access point ..");
                } else if (!mEnabled && (suppState == SupplicantState.ASSOCIATED)) {
                    sLog.writeLn(TAG, "\tSetting mAssociated = TRUE.", false);
                    mConnectionStatus.setState(ConnectionStatus.State.ACCESS_POINT_ASSOCIATED);
                    Controller.getInstance().updateWifiConnectionStatus(mConnectionStatus);
                    mAssociating = false;
                    mAssociated = true;
                } else if (!mEnabled && mAssociating && (suppState == SupplicantState.COMPLETED)) {
                    sLog.writeLn(TAG, "COMPLETED while associating. Setting mAssociated = TRUE.", false);
                    mAssociated = true;
                    mAssociating = false;
                } else if (!mEnabled && mAssociated && (suppState == SupplicantState.COMPLETED)) {
                    // Setting mEnabled stops the branches above from running again for this
                    // selection, and makes EnableNewSelection's guard fail.
                    mEnabled = true;
                    sLog.writeLn(TAG, "Setting mEnabled = TRUE, calling reAssociate(" + mAccessPointBeingSelected.getSSID() + ").", false);
                } else if (!mEnabled && suppState == SupplicantState.INACTIVE) {
                    Controller.getInstance().updateVerboseConnectionStatus("Selected Hotspot is Inactive");
                } else if (!mEnabled && suppState == SupplicantState.INVALID) {
                    Toast.makeText(ctxt, "Selected Hotspot is Invalid", Toast.LENGTH_LONG).show();
                    Controller.getInstance().updateVerboseConnectionStatus("Selected Hotspot is Invalid");
                } else if (!mEnabled && suppState == SupplicantState.UNINITIALIZED) {
                    Toast.makeText(ctxt, "Hotspot is UNINITIALIZED", Toast.LENGTH_LONG).show();
                    Controller.getInstance().updateVerboseConnectionStatus("Hotspot is UNINITIALIZED");
                } else {
                    sLog.writeLn(TAG, "\t******** SUPPLICANT_STATE_CHANGED_ACTION Intent was not processed.", false);
                }
            }

            // Check for error authenticating
            // When connecting to private hotspot with invalid credentials, it is handled by removing
            // that hotspot's configuration and forcing the user to restart the whole selection process.
            if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                String ssid = wifiInfo.getSSID();
                //Delete the failed hotspot's wifi configuration to refresh available networks
                List<WifiConfiguration> configuredNetworks = wifiMgr.getConfiguredNetworks();
                // Every saved configuration whose quote-stripped SSID equals the target's is
                // removed and the list saved, so the next attempt at that network starts without
                // stored credentials.
                String failedSsid = mAccessPointBeingSelected.getSSID();
                if (configuredNetworks != null && failedSsid != null) {
                    for (WifiConfiguration wifiConfig : configuredNetworks) {
                        if (wifiConfig != null && wifiConfig.SSID != null
                                && wifiConfig.SSID.replace("\"", "").equals(failedSsid.replace("\"", ""))) {
                            wifiMgr.removeNetwork(wifiConfig.networkId);
                            wifiMgr.saveConfiguration();
                        }
                    }
                }
                // The error names the SSID recorded by ConnectToPrivateHotspot rather than the one
                // from WifiInfo, and the recorded value is cleared so that a later error does not
                // reuse it.
                ssid = Controller.getInstance().selectedPrivateHotspot;
                Controller.getInstance().selectedPrivateHotspot = null;
                Controller.getInstance().ShowAuthError(ssid);
                sLog.writeLn("ERROR_AUTHENTICATING", "ERROR_AUTHENTICATING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
        } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            // Scan results either notify a waiting listener once, through
            // mNetworkUpdateAvailableIntent, or are only logged.
            sLog.writeLn(TAG, "Scan results available", false);

            //Update any listeners that scan results are ready:
            if (mListenerExpectingScanResults) {
                ctxt.sendBroadcast(mNetworkUpdateAvailableIntent);
                mListenerExpectingScanResults = false;
            } else if ((mAccessPointBeingSelected != null) && (mAssociated) && (!mSelected) && (!mReAssociated)){
                sLog.writeLn(TAG, "Calling reAssociate()", false);
            }
        } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) && mAccessPointBeingSelected != null) {
            // The connected flag defaults to false when the extra is missing, and is only logged.
            boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            sLog.writeLn(TAG, "SUPPLICANT_CONNECTION_CHANGE_ACTION: ");
            sLog.writeLn(TAG, "\tConnected state = " +  connected);
        }  else if (action.equals("android.net.wifi.RSSI_CHANGED")) {
            // newRssi is read by its literal key, with -1 when absent; the value is only logged.
            int newRssi = intent.getIntExtra("newRssi", -1);
            sLog.writeLn(TAG, "Signal strength changed to: " + newRssi);
        } else {
            // e.g. NETWORK_IDS_CHANGED_ACTION
            sLog.writeLn(TAG, "\t******** Unknown intent was not handled.", false);
        }
    }

    /**
     * Returns the protocol configured in preferences for an unpublished hotspot, or null. Every
     * condition must hold: the feature preference is true, the stored SSID equals theSsid exactly
     * with any quotes included, and both the stored method and login template are non-empty. Any
     * exception from resolving the method text with valueOf is swallowed and yields null; a
     * resolved protocol gets Partner as its unpublished category before it is returned.
     */
    private HotspotProtocol checkForUnpublishedProtocol(String theSsid) {
        HotspotProtocol unpublishedProtocol = null;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance()
                .getApplicationContext());
        boolean enabled = preferences.getBoolean("pref_unpublished_wifi_enabled", false);

        if (enabled) {
            String ssid = preferences.getString("pref_unpublished_ssid", "");
            String method = null;

            if (ssid.equals(theSsid)) {
                //Unpublished Wi-Fi hotspot has been enabled for this Access point.
                method = preferences.getString("pref_unpublished_method", "");
                if (method.equals("")) {
                    method = null;
                }

                String loginTemp = preferences.getString("pref_unpublished_login_template", "");
                if (loginTemp.equals("")) {
                    //Unpublished Wi-Fi login template is missing from Access point.
                    method = null;
                }
            }

            if (method != null) {
                try {
                    HotspotProtocol protocol = HotspotProtocol.valueOf(method);
                    protocol.setUnpublishedCategory(hotspotCategory.Partner);
                    unpublishedProtocol = protocol;
                    sLog.writeLn("Using Unpublished Hotspot " + theSsid, true);
                    sLog.writeLn("METHOD: " + protocol.toString(), true);
                } catch (Exception ignore) {
                }
            }
        }

        return unpublishedProtocol;
    }

    /**
     * Returns the stored login template under the same conditions as checkForUnpublishedProtocol:
     * feature on, exact SSID match, and non-empty template and method. The method text itself is
     * not resolved here; when any condition fails, the result is null.
     */
    private String checkForUnpublishedLoginTemplate(String theSsid) {
        String unpublishedTemplate = null;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance()
                .getApplicationContext());
        boolean enabled = preferences.getBoolean("pref_unpublished_wifi_enabled", false);
        if (enabled) {
            String ssid = preferences.getString("pref_unpublished_ssid", "");

            if (ssid.equals(theSsid)) {
                //Unpublished Wi-Fi hotspot has been enabled for this Access point.
                String template = preferences.getString("pref_unpublished_login_template", "");
                if (template.equals("")) {
                    template = null;
                }

                String method = preferences.getString("pref_unpublished_method", "");
                if (method.equals("")) {
                    //Unpublished Wi-Fi method is missing from Access point.
                    template = null;
                }

                if (template != null) {
                    unpublishedTemplate = template;
                    sLog.writeLn("Using Unpublished Hotspot " + theSsid, true);
                    sLog.writeLn("LOGIN TEMPLATE: " + template, true);
                }
            }
        }

        return unpublishedTemplate;
    }

    /**
     * An unpublished override wins outright and skips the security check. Otherwise a security
     * designator in capabilities moves a ThirdParty network to Private. Open networks and directory
     * hotspots keep whatever category getProtocolOf assigned.
     */
    public HotspotProtocol determineProtocol(ScanResult scanResult) {
        // retValue is the object returned by getProtocolOf or valueOf, and setCategory changes it
        // in place, so callers see the new category through its getCategory. For example,
        // capabilities [WPA2-PSK-CCMP][ESS] on a ThirdParty SSID yield Private, while [ESS] alone
        // keeps ThirdParty.
        HotspotProtocol retValue;
        hotspotCategory category = hotspotCategory.ThirdParty;

        //unpublished settings
        retValue = checkForUnpublishedProtocol(scanResult.SSID);

        if (retValue == null) {
            retValue = HotspotProtocol.getProtocolOf(scanResult.SSID);
            // Security check.
            {
                //determine if one of the security designators is in the scanResult.capabilities

                boolean match = false;
                for (String designator : SECURITY_DESIGNATORS) {
                    if (scanResult.capabilities.contains(designator)) {
                        match = true;
                        break;
                    }
                }

                //if it has security and is third party, make it a Private hotspot
                if (retValue.getCategory() == hotspotCategory.ThirdParty && match) {
                    category = hotspotCategory.Private;
                }
            }

            // category can change only from ThirdParty to Private, so this write happens only for
            // a secured third-party network.
            if (category != hotspotCategory.ThirdParty) {
                retValue.setCategory(category);
            }

        }

        return retValue;
    }

    //If all conditions are met for unpublished hotspot then,
    //corresponding APIs for Login_Template will be called to fetch unpublished SSIDs.
    public String determineLoginTemplate(ScanResult scanResult) {
        //unpublished settings
        String loginTemplate = checkForUnpublishedLoginTemplate(scanResult.SSID);

        // The unpublished template wins; otherwise the database is queried by the raw SSID. A
        // database exception is logged and null is returned, so callers can pass a null template
        // into AccessPoint.
        if (loginTemplate == null) {
            DBManager dbManager = AGNCApp.getInstance().getDBManager();
            try {
                loginTemplate = dbManager.getLoginTemplate(scanResult.SSID);
            } catch (Exception e) {
                sLog.writeLn(TAG, "determineLoginTemplate Exception: " + e.getLocalizedMessage(), false);
            }
        }
        return loginTemplate;
    }
}
