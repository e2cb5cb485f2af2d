/*
 * Process-wide application object that keeps shared state in static fields and starts background
 * work when the app process launches. onCreate records the instance and context, initializes
 * WorkManager, may schedule a hotspot update job, creates the database manager and has it clean up
 * old data, installs a TLS provider, then enables connection monitoring. Several static accessors
 * dereference INSTANCE or the stored context, so they need onCreate to have run first. The
 * notification channel is built lazily on first request, and its name and id are cached for later
 * calls.
 */
package com.att.wificlient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.att.agnclient.database.HotspotUpdateJobService;
import com.att.agnclient.databases.DBManager;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.Trace;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.wifinetwork.ConnectionStateMonitor;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Base class for maintaining global application state.
 */
public class AGNCApp extends Application {

	/**
	 * Assigned in onCreate; getInstance returns null before then, and every static helper that
	 * dereferences it would throw.
	 */
	private static AGNCApp INSTANCE;
	private static EventLog sLog   = EventLog.getInstance();
	private static final String TAG = "AGNCapp";
	private static Trace debug = new  Trace(false);
    private static Context sMainContext = null;
    private static boolean sAdminMode;
	/**
	 * Cached flag only: getHotspotDBInitialized overwrites it from the database manager on each
	 * read, so a value set through the setter lasts only until the next read.
	 */
	private static boolean sHotspotDBInitialized = false;
	private static boolean sLockPortPrefs = false;
	private static boolean checkedForInitialSMAuth = false;

	/**
	 * Null means the channel has not been set up yet; below API 26 both this and the id become
	 * empty strings instead.
	 */
	private static String sNotificationChannelName = null;	// name of the notification channel to be used
	private static String sNotificationChannelId = null;	// id of the notification channel to be used

	public static boolean isLockPortPrefs() {
        return sLockPortPrefs;
    }

    public static void setLockPortPrefs(boolean lockPortPrefs) {
        sLockPortPrefs = lockPortPrefs;
    }

    private static Activity sHomeActivity;

    //DB manager, database contains the hotspot info
    private DBManager db_mana;

    private static String sPublicIP = "";

	public enum AccessType {
        INTERNET,
        SSLT,
        SSLT_DA,
        IPSEC,
        IPSEC_DA,
        DEFAULT
    }
	
	
	
	public static boolean sUseCPPA = true; //setting default scheme is CPPA and preferences choose

	private static SmxProtocolUnit.MobileDeviceType mDeviceType = SmxProtocolUnit.MobileDeviceType.UNKNOWN;

	//lazily creates the DB manager
	public DBManager getDBManager() {
        // Created on first request so callers such as SplashScreen share one instance; onCreate
        // also assigns a fresh manager directly.
        if(db_mana == null){
            db_mana = new DBManager(this);
        }
        return db_mana;
    }

	@Override
	public void onCreate()  {
		super.onCreate();
		debug.TRACE(TAG,"onCreate has been called.");
		sAdminMode=false;

		// Must come before setAppContext and any static helper, because those read INSTANCE and
		// the stored context.
		INSTANCE = this;
        setAppContext(INSTANCE.getApplicationContext());
        // WorkManager is initialized explicitly with a default configuration here, ahead of the
        // job scheduling that follows.
        WorkManager.initialize(this, new Configuration.Builder().build());

        // The update job is scheduled only when the stored setting does not say to stop future
        // notifications.
        if (!AppSettings.getNotNotifyFuture()) {
            HotspotUpdateJobService.scheduleNow(INSTANCE.getApplicationContext());
        }

		// Replaces any manager that getDBManager may already have created lazily, then asks it to
		// remove old database data.
		db_mana = new DBManager(this);
		db_mana.cleanUpOldDB();

		//Bring the security provider for TLS 1.2 in older devices
		try {
			// Updates the security provider through Google Play services when needed; each of the
			// four caught failures is only printed, so startup continues either way.
			ProviderInstaller.installIfNeeded(getApplicationContext());
			SSLContext sslContext;
			// Requesting and initializing a TLSv1.2 context with default key managers, trust
			// managers and randomness checks that the protocol is available; the engine it creates
			// is not kept.
			sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);
			sslContext.createSSLEngine();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		// Connection monitoring is enabled last, after the context and database manager exist.
		new ConnectionStateMonitor().enable(this);
	}


	
	public static AGNCApp getInstance(){
		return INSTANCE;
	}

    public static void setAppContext(Context c) {
        sMainContext = c;
    }

    public static Context getAppContext() {
        return sMainContext;
    }

    public static boolean AdminMode() {
        return sAdminMode;
    }

    public static void setAdminMode(boolean adminMode) {
        sAdminMode = adminMode;
    }

    public static void setHomeActivity(Activity a) {
        sHomeActivity = a;
    }

    public Activity getHomeActivity() {
        return sHomeActivity;
    }

    public static void setHotspotDBInitialized(boolean intialied) {
        sHotspotDBInitialized = intialied;
    }

    public static boolean getHotspotDBInitialized() {
        // Queries the database manager on every call and refreshes the cached flag; this needs
        // onCreate to have run, since getInstance is dereferenced.
        sHotspotDBInitialized = getInstance().getDBManager().isDBinitailized();
        return sHotspotDBInitialized;
    }

    public static boolean getCheckedForInitialSMAuth() {
        return checkedForInitialSMAuth;
    }

    public static void setCheckedForInitialSMAuth(boolean c) {
        checkedForInitialSMAuth = c;
    }

    public static String getAppVersion() {
        // Returned when the package lookup throws or yields no info.
        String appVersion = "0.0.0.0";
        try {
            // Looks up a fixed package name rather than the running context's own name, so if they
            // differ the lookup throws and the fallback version is returned.
            PackageInfo pi = INSTANCE.getApplicationContext().getPackageManager().
                    getPackageInfo("com.att.wificlient", 0);

            if (pi != null) {
                appVersion = pi.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            sLog.writeLn("getAppVersion() Exception getting package 'com.att.wificlient': " +
                    nnfe.getLocalizedMessage(), true);
        }
        return appVersion;
    }

    /**
     * Returns true when the extended focus tab is enabled (testing/dev the setting is enabled).
     * @return Boolean
     */
    public static boolean logFocus() {
        // Reads a developer setting from the default preferences, false when unset.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(INSTANCE.getApplicationContext());
        if (sp != null) {
            return sp.getBoolean("pref_focus_logging", false);
        }
        return false;
    }

    /**
     * Returns the app version stored as accepted, or an empty string if none.
     * @return String
     */
    public static String getAcceptedVersion() {
        String val = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(INSTANCE.getApplicationContext());
        if (sp != null) {
            val = sp.getString("pref_accepted_pla_version", "");
        }
        return val;
    }

    public static boolean hasPlaBeenAccepted() {
        // Acceptance means the stored accepted version equals the current version name, so an
        // update with a new version name counts as not accepted until a new value is stored; with
        // nothing stored the empty string never matches a nonempty version.
        return getAppVersion().equals(getAcceptedVersion());
    }

	@Override
	public void onLowMemory()
	{
		sLog.writeLn(TAG,"onLowMemory has been called.");
		super.onLowMemory();
	}

    public void setPublicIP(String ip) {
	    sPublicIP = ip;
    }

    public static String getPublicIP() {
	    return sPublicIP;
    }

	// The notification channel is only used beginning in Android v8 (Oreo)
	private static void setupChannelIfRequired() {
		// Setup runs once: after the first call the name is non-null, so later calls return the
		// cached values.
		if ( sNotificationChannelName == null ) {
			if ( Build.VERSION.SDK_INT >= 26 ) {
				// createChannel sets the id as a side effect and returns the name.
				sNotificationChannelName = createChannel();
			} else {
				sNotificationChannelName = "";
				sNotificationChannelId = "";
			}
		}
	}

	public static String getChannelName()
	{
		setupChannelIfRequired();
		return sNotificationChannelName;
	}

	public static String getChannelId()
	{
		setupChannelIfRequired();
		Log.d(TAG, "getChannelId: Returning notification channel ID of (" + sNotificationChannelId + ")");
		return sNotificationChannelId;
	}

	// Creates the notification channel, using the package name as its id,
	// and returns the channel name.
	@TargetApi( Build.VERSION_CODES.O )
	public static String createChannel() {

		Log.d(TAG, "createChannel: Entering createChannel");

		// Uses the stored application context, so this throws if called before onCreate has set
		// it.
		NotificationManager notificationManager = (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		PackageManager packageManager = getAppContext().getPackageManager();
		ApplicationInfo appInfo = null;

		try {
			// A lookup failure is ignored and leaves appInfo null, so the fixed fallback name
			// below is used.
			appInfo = packageManager.getApplicationInfo(getAppContext().getApplicationInfo().packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {}

		// The user-visible name of the channel.
		CharSequence name = "Sample Wi-Fi App";
		if ( appInfo != null ) {
			name = packageManager.getApplicationLabel(appInfo);
		}

		// The package name doubles as the channel id, so each call reuses one id; creating a
		// channel with an existing id updates it rather than adding another.
		sNotificationChannelId = getAppContext().getPackageName();
		// Low importance makes notifications on this channel silent.
		NotificationChannel channel = new NotificationChannel(sNotificationChannelId, name, NotificationManager.IMPORTANCE_LOW);

		// Configure the notification channel.
		channel.setLightColor(Color.BLUE);
		// Private visibility hides notification content on a secure lock screen.
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		notificationManager.createNotificationChannel(channel);

		Log.d(TAG, "createChannel: Channel created. Returning channel name: " + name);

		return name.toString();
	}
}
