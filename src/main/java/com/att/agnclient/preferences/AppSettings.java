/*
 * Stores the application's settings in the default SharedPreferences of the application instance,
 * behind static getters and setters that each open a fresh editor and commit synchronously. Keys
 * that hold one value per account append the "account.user" text from getAcctDotUserID to a
 * prefix. The auto-reconnect and auto-switch getters return either the Service Manager defaults or
 * the user's own values, depending on two override flags. Access types are stored as the fixed
 * texts below and mapped to and from Service Manager service types. Two values live only in static
 * fields for the life of the process: the session info and the install popup flag.
 */
package com.att.agnclient.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.vpnAuthorization.SessionInfo;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.wificlient.AGNCApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Application settings kept in the default SharedPreferences of the application. Keys that other
 * classes also read directly (pref_account, pref_user, pref_access_type, pref_auto*...) must keep
 * their names and value types.
 */
public class AppSettings {

	// Keys shared with the preference screens and other classes
	private static final String KEY_ACCOUNT = "pref_account";
	private static final String KEY_USER = "pref_user";
	private static final String KEY_ACCESS_TYPE = "pref_access_type";
	private static final String KEY_DEFAULT_SERVICE_TYPE = "pref_default_service_type";
	private static final String KEY_SELECTABLE_IND = "pref_svc_selectable_ind";
	private static final String KEY_AUTH_SVCS_MATRIX = "pref_auth_svcs_matrix";
	private static final String KEY_DEVICE_TYPE = "pref_mobile_device_type";
	private static final String KEY_AUTORECONNECT_DEFAULT = "pref_autoreconnect_default";
	private static final String KEY_AUTORECONNECT_USER = "pref_autoreconnect_user";
	private static final String KEY_ASW_OVERRIDE_ALLOWED = "pref_autoswitch_WiFi_override";
	private static final String KEY_ASW_USER_OVERRIDE = "pref_autoswitch_WiFi_user_override";
	private static final String KEY_ASW_ENABLED_DEFAULT = "pref_autoswitch_WiFi_default";
	private static final String KEY_ASW_ENABLED_USER = "pref_autoswitch_WiFi_enabled";
	private static final String KEY_ASW_PROMPT_DEFAULT = "pref_autoswitch_WiFi_prompt_default";
	private static final String KEY_ASW_PROMPT_USER = "pref_autoswitch_WiFi_prompt_user";
	private static final String KEY_ASW_INTERVAL_DEFAULT = "pref_autoswitch_WiFi_interval_default";
	/**
	 * The user key holds text from an EditTextPreference and is read through getIntText, while the
	 * default key holds an int; writing the other type under either key would make
	 * SharedPreferences throw ClassCastException on read.
	 */
	private static final String KEY_ASW_INTERVAL_USER = "pref_autoswitch_WiFi_interval_user";
	private static final String KEY_ASW_SIGNAL_DEFAULT = "pref_autoswitch_WiFi_signal_default";
	private static final String KEY_ASW_SIGNAL_USER = "pref_autoswitch_WiFi_signal_user";
	private static final String KEY_UPDATES_USE_WIFI = "pref_updates_use_wifi";
	private static final String KEY_NOT_NOTIFY_FUTURE = "pref_not_notify_future";
	/**
	 * Holds text, not a float, and is parsed by getHotspotRange.
	 */
	private static final String KEY_RANGE = "pref_range";

	// Keys used by this class only
	private static final String KEY_PASSWORD_PREFIX = "pref_pswd_";
	/**
	 * Prefix keys get the account.user text appended, so each account.user has its own entry:
	 * account "a" and user "b" give "pref_pswd_a.b".
	 */
	private static final String KEY_SAVE_PASSWORD_PREFIX = "pref_save_pswd_";
	private static final String KEY_USER_DEFAULT_SVC_PREFIX = "pref_default_svc_";
	private static final String KEY_INITIAL_SMAUTH_PREFIX = "pref_initial_smauth_";
	private static final String KEY_INITIAL_SMAUTH_USER = "pref_initial_smauth_user";
	private static final String KEY_STOP_ASKING_SMAUTH = "pref_stop_asking_initial_smauth";
	private static final String KEY_SMX_SERVER_TYPE = "pref_smx_server_type";
	private static final String KEY_CFG_DATA_PKG = "pref_cfg_data_pkg";
	private static final String KEY_SESSION_TOKEN_USED = "pref_session_token_used";
	private static final String KEY_ASW_SAVED_RESPONSE = "pref_asw_saved_response";
	private static final String KEY_ASW_SAVED_UNTIL = "pref_asw_saved_until";
	private static final String KEY_LAST_MOBILE_SIGNAL = "pref_last_mobile_signal";
	private static final String KEY_LOGOFF_URL = "pref_logoff_url";
	private static final String KEY_LOGIN_TIME = "pref_wispr_login_time";
	private static final String KEY_LOGOFF_TIME = "pref_wispr_logoff_time";
	private static final String KEY_PENDING_SMRS_CONID = "pref_pending_smrs_conid";
	private static final String KEY_PENDING_VPN_CONID = "pref_pending_vpn_conid";
	private static final String KEY_PENDING_WIFI_CONID = "pref_pending_wifi_conid";
	private static final String KEY_SMRS_ADDRESS_LIST = "pref_smrs_address_list";
	private static final String KEY_MDM_DEVICE_ID = "pref_mdm_device_id";
	private static final String KEY_EE55_2000_ID = "pref_ee55_2000_id";
	private static final String KEY_SM_AUTH_ID = "pref_sm_auth_id";
	private static final String KEY_DO_NOT_SELL_SHOWN = "pref_do_not_sell_shown";
	private static final String KEY_DISCONNECT_AND_EXIT = "pref_disconnect_and_exit";

	// Texts stored under pref_access_type (the entry values of the access type list)
	public static final String ACCESS_TEXT_INTERNET = "Internet";
	public static final String ACCESS_TEXT_SSLT = "Managed VPN-SSL";
	public static final String ACCESS_TEXT_SSLT_DA = "Managed VPN-SSL DualAccess";
	public static final String ACCESS_TEXT_IPSEC = "Managed VPN-IPSec";
	public static final String ACCESS_TEXT_IPSEC_DA = "Managed VPN-IPSec DualAccess";
	public static final String ACCESS_TEXT_DEFAULT = "Default";

	private static final String MDM_DEVICE_ID_UNKNOWN = "UNKNOWN";
	private static final double DEFAULT_HOTSPOT_RANGE = 10.0;
	private static final int DEFAULT_ASW_INTERVAL = 60;		// seconds
	private static final int DEFAULT_ASW_SIGNAL_LEVEL = 50;	// percent
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; the remembered auto-switch answer lasts this long or
	 * seven times it.
	 */
	private static final long ONE_DAY_MS = 24L * 60 * 60 * 1000;

	// Layout of the date/time texts of the SMRS records
	private static final String SMRS_DATE_TIME_FORMAT = "yyyy-MM-dd-HH:mm:ss";
	/**
	 * Returned by ConvertLocalDateTimeToGMT in place of a date when the text cannot be parsed.
	 */
	private static final String SMRS_DATE_TIME_UNKNOWN = "UNKNOWN";

	// The session info lives as long as the process does
	private static SessionInfo sSessionInfo = null;
	// The "install a region" popup is shown once per process
	private static boolean sShowInstallPopup = true;

	/**
	 * Uses the default preferences file of the application, so these keys are the same ones the
	 * preference screens read and write.
	 */
	public static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance());
	}

	/**
	 * Each call returns a new editor, and only changes made on that editor are written by its
	 * commit; methods that set several keys keep one editor so they land in one commit.
	 */
	private static SharedPreferences.Editor edit() {
		return getSharedPreferences().edit();
	}

	// ---- Account and credentials

	public static String getUserAccount() {
		return getSharedPreferences().getString(KEY_ACCOUNT, "");
	}

	public static String getUserID() {
		return getSharedPreferences().getString(KEY_USER, "");
	}

	public static String getAcctDotUserID() {
		// Suffix of the per-account keys: account "a" and user "b" give "a.b"; with nothing stored
		// it is just ".".
		return getUserAccount() + "." + getUserID();
	}

	/**
	 * Stores account and user id; the access type only when one is given.
	 */
	public static void configureAccessPrefs(String account, String userId, AGNCApp.AccessType type) {
		// One editor so account, user and access type are written together in a single commit.
		SharedPreferences.Editor editor = edit();
		editor.putString(KEY_ACCOUNT, account);
		editor.putString(KEY_USER, userId);
		// A null type leaves whatever access type is already stored untouched.
		if (type != null) {
			editor.putString(KEY_ACCESS_TYPE, accessTypeText(type));
		}
		editor.commit();
	}

	public static String getPassword(String acctDotUser) {
		// "" when no password was stored for that account.user.
		return getSharedPreferences().getString(KEY_PASSWORD_PREFIX + acctDotUser, "");
	}

	public static void setPassword(String acctDotUser, String password) {
		edit().putString(KEY_PASSWORD_PREFIX + acctDotUser, password).commit();
	}

	public static void deletePassword(String acctDotUser) {
		// After removal getPassword returns "" again.
		edit().remove(KEY_PASSWORD_PREFIX + acctDotUser).commit();
	}

	public static boolean isSavePSWD(String acctDotUser) {
		return getSharedPreferences().getBoolean(KEY_SAVE_PASSWORD_PREFIX + acctDotUser, false);
	}

	public static void setSavePSWD(String acctDotUser, boolean save) {
		edit().putBoolean(KEY_SAVE_PASSWORD_PREFIX + acctDotUser, save).commit();
	}

	// ---- Access type and service

	private static String accessTypeText(AGNCApp.AccessType type) {
		// The switch needs a non-null type; DEFAULT and any type not listed map to "Default".
		switch (type) {
			case INTERNET:	return ACCESS_TEXT_INTERNET;
			case SSLT:		return ACCESS_TEXT_SSLT;
			case SSLT_DA:	return ACCESS_TEXT_SSLT_DA;
			case IPSEC:		return ACCESS_TEXT_IPSEC;
			case IPSEC_DA:	return ACCESS_TEXT_IPSEC_DA;
			default:		return ACCESS_TEXT_DEFAULT;
		}
	}

	/**
	 * The access type chosen in the settings; DEFAULT for "Default" and when none is chosen.
	 */
	public static AGNCApp.AccessType getAccessType() {
		String text = getAccessTypeString();
		// Matches are exact and case-sensitive; any text that is not one of the five access texts,
		// including "Default", gives DEFAULT.
		if (text.equals(ACCESS_TEXT_INTERNET))
			return AGNCApp.AccessType.INTERNET;
		if (text.equals(ACCESS_TEXT_SSLT))
			return AGNCApp.AccessType.SSLT;
		if (text.equals(ACCESS_TEXT_SSLT_DA))
			return AGNCApp.AccessType.SSLT_DA;
		if (text.equals(ACCESS_TEXT_IPSEC))
			return AGNCApp.AccessType.IPSEC;
		if (text.equals(ACCESS_TEXT_IPSEC_DA))
			return AGNCApp.AccessType.IPSEC_DA;
		return AGNCApp.AccessType.DEFAULT;
	}

	public static String getAccessTypeString() {
		// Falls back to "Default", so this cannot tell an unset key from an explicit Default;
		// isAccessTypePrefSet reads with "" to make that distinction.
		return getSharedPreferences().getString(KEY_ACCESS_TYPE, ACCESS_TEXT_DEFAULT);
	}

	public static void setAccessType(AGNCApp.AccessType type) {
		edit().putString(KEY_ACCESS_TYPE, accessTypeText(type)).commit();
	}

	public static void setAccessTypeToDefault() {
		setAccessType(AGNCApp.AccessType.DEFAULT);
	}

	public static boolean isAccessTypePrefSet() {
		return !getSharedPreferences().getString(KEY_ACCESS_TYPE, "").isEmpty();
	}

	public static AGNCApp.AccessType returnAccessType(SmxProtocolUnit.SmxServiceType serviceType) {
		// Plain == tests, so a null or any other service type (MBL_DEFAULT_SVC, INTERNET) ends in
		// INTERNET.
		if (serviceType == SmxProtocolUnit.SmxServiceType.VPN_SSL)
			return AGNCApp.AccessType.SSLT;
		if (serviceType == SmxProtocolUnit.SmxServiceType.VPN_SSL_DA)
			return AGNCApp.AccessType.SSLT_DA;
		if (serviceType == SmxProtocolUnit.SmxServiceType.VPN_IPSEC)
			return AGNCApp.AccessType.IPSEC;
		if (serviceType == SmxProtocolUnit.SmxServiceType.VPN_IPSEC_DA)
			return AGNCApp.AccessType.IPSEC_DA;
		return AGNCApp.AccessType.INTERNET;
	}

	public static SmxProtocolUnit.SmxServiceType returnSmxServiceType(AGNCApp.AccessType type) {
		// Reverse of returnAccessType for the VPN types: SSLT gives VPN_SSL and back to SSLT.
		// DEFAULT gives MBL_DEFAULT_SVC, which returnAccessType turns into INTERNET, so that round
		// trip does not come back to DEFAULT.
		switch (type) {
			case INTERNET:	return SmxProtocolUnit.SmxServiceType.INTERNET;
			case SSLT:		return SmxProtocolUnit.SmxServiceType.VPN_SSL;
			case SSLT_DA:	return SmxProtocolUnit.SmxServiceType.VPN_SSL_DA;
			case IPSEC:		return SmxProtocolUnit.SmxServiceType.VPN_IPSEC;
			case IPSEC_DA:	return SmxProtocolUnit.SmxServiceType.VPN_IPSEC_DA;
			default:		return SmxProtocolUnit.SmxServiceType.MBL_DEFAULT_SVC;
		}
	}

	private static SmxProtocolUnit.SmxServiceType serviceTypeOf(String name, SmxProtocolUnit.SmxServiceType fallback) {
		// valueOf needs the exact constant name; a null or unknown name yields the fallback
		// instead of an IllegalArgumentException.
		if (name == null)
			return fallback;
		try {
			return SmxProtocolUnit.SmxServiceType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	/**
	 * The default service the Service Manager gave this account.user; MBL_DEFAULT_SVC until known.
	 */
	public static SmxProtocolUnit.SmxServiceType getUserDefaultServiceEaV6(String acctDotUser) {
		return serviceTypeOf(getSharedPreferences().getString(KEY_USER_DEFAULT_SVC_PREFIX + acctDotUser, null),
				SmxProtocolUnit.SmxServiceType.MBL_DEFAULT_SVC);
	}

	public static void setUserDefaultServiceEaV6(String acctDotUser, String serviceTypeName) {
		// Stored as the constant name; a name that matches no constant reads back as
		// MBL_DEFAULT_SVC.
		edit().putString(KEY_USER_DEFAULT_SVC_PREFIX + acctDotUser, serviceTypeName).commit();
	}

	public static boolean isCurrentUserVPNService() {
		// Looks at the stored default service of the current account.user only; the access type
		// chosen in the settings plays no part.
		SmxProtocolUnit.SmxServiceType type = getUserDefaultServiceEaV6(getAcctDotUserID());
		return type == SmxProtocolUnit.SmxServiceType.VPN_SSL
				|| type == SmxProtocolUnit.SmxServiceType.VPN_SSL_DA
				|| type == SmxProtocolUnit.SmxServiceType.VPN_IPSEC
				|| type == SmxProtocolUnit.SmxServiceType.VPN_IPSEC_DA;
	}

	/**
	 * null when no service type is stored.
	 */
	public static SmxProtocolUnit.SmxServiceType getDefaultServiceType() {
		return serviceTypeOf(getSharedPreferences().getString(KEY_DEFAULT_SERVICE_TYPE, null), null);
	}

	public static void setDefaultServiceType(SmxProtocolUnit.SmxServiceType type) {
		// type must not be null, as name() is called on it.
		edit().putString(KEY_DEFAULT_SERVICE_TYPE, type.name()).commit();
	}

	/**
	 * Stored as the character code (an int, as the login dialog resets it to -1); "" when unset.
	 */
	public static String getSelectableInd() {
		// -1 marks an unset value; a stored 65 reads back as "A".
		int code = getSharedPreferences().getInt(KEY_SELECTABLE_IND, -1);
		return code < 0 ? "" : String.valueOf((char) code);
	}

	public static void setSelectableInd(byte asciiChar) {
		// Masking with 0xff stores the byte as 0..255, so a negative byte such as -1 becomes 255
		// and is not mistaken for the unset marker.
		edit().putInt(KEY_SELECTABLE_IND, asciiChar & 0xff).commit();
	}

	/**
	 * The matrix lists the authorized services, one login-string character per service
	 * (see SmxProtocolUnit.SmxServiceType.loginString()). It is stored as the set of the access
	 * type texts of those services.
	 */
	public static void setAuthSvcsMatrix(byte[] asciiMatrix) {
		// DEFAULT is not among the candidates, so the login character of MBL_DEFAULT_SVC is never
		// recorded.
		AGNCApp.AccessType[] types = { AGNCApp.AccessType.INTERNET, AGNCApp.AccessType.SSLT, AGNCApp.AccessType.SSLT_DA,
				AGNCApp.AccessType.IPSEC, AGNCApp.AccessType.IPSEC_DA };
		Set<String> services = new HashSet<String>();
		// Each byte is tried against all five login strings; bytes matching none are dropped,
		// repeated characters collapse in the set, and an empty array stores an empty set.
		for (byte b : asciiMatrix) {
			String c = String.valueOf((char) (b & 0xff));
			for (AGNCApp.AccessType type : types) {
				// The byte is compared as a one-character text, so only a login string of exactly
				// one character can match.
				if (returnSmxServiceType(type).loginString().equals(c)) {
					services.add(accessTypeText(type));
				}
			}
		}
		edit().putStringSet(KEY_AUTH_SVCS_MATRIX, services).commit();
	}

	public static SmxAuthorize.SmxServerType getSmxServerType() {
		// PROD_US_SMX when unset, and also when the stored name matches no constant.
		String name = getSharedPreferences().getString(KEY_SMX_SERVER_TYPE, SmxAuthorize.SmxServerType.PROD_US_SMX.name());
		try {
			return SmxAuthorize.SmxServerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return SmxAuthorize.SmxServerType.PROD_US_SMX;
		}
	}

	/**
	 * Read back from the same text ("Handset"/"Tablet") that the SMX request builders read.
	 */
	public static SmxProtocolUnit.MobileDeviceType getDeviceType() {
		// Trimmed and compared ignoring case, so " tablet " reads as TABLET; anything else,
		// including "", reads as UNKNOWN.
		String text = getSharedPreferences().getString(KEY_DEVICE_TYPE, "").trim();
		if (text.equalsIgnoreCase("Handset"))
			return SmxProtocolUnit.MobileDeviceType.HANDSET;
		if (text.equalsIgnoreCase("Tablet"))
			return SmxProtocolUnit.MobileDeviceType.TABLET;
		return SmxProtocolUnit.MobileDeviceType.UNKNOWN;
	}

	public static void setDeviceType(SmxProtocolUnit.MobileDeviceType type) {
		// UNKNOWN and null are written as "", which getDeviceType reads back as UNKNOWN.
		String text = (type == SmxProtocolUnit.MobileDeviceType.HANDSET) ? "Handset" :
				(type == SmxProtocolUnit.MobileDeviceType.TABLET) ? "Tablet" : "";
		edit().putString(KEY_DEVICE_TYPE, text).commit();
	}

	public static String getCfgDataPKG() {
		// "" when unset; no setter for this key exists in this class.
		return getSharedPreferences().getString(KEY_CFG_DATA_PKG, "");
	}

	// ---- Session, auto-reconnect, auto-switch Wi-Fi

	public static SessionInfo getSessionInfo() {
		// null until set; the value is not persisted, so it is null again after the process
		// restarts.
		return sSessionInfo;
	}

	/**
	 * null deletes the session info (and with it the session token).
	 */
	public static void setSessionInfo(SessionInfo sessionInfo) {
		sSessionInfo = sessionInfo;
	}

	public static String getIsSessionTokenUsed() {
		// "N" when nothing was stored.
		return getSharedPreferences().getString(KEY_SESSION_TOKEN_USED, "N");
	}

	public static void setIsSessionTokenUsed(String yesNo) {
		edit().putString(KEY_SESSION_TOKEN_USED, yesNo).commit();
	}

	/**
	 * The user's own choices count only while the Service Manager allows overriding and the user
	 * has turned the override on; otherwise the Service Manager's defaults apply.
	 */
	private static boolean isUserOverrideOn() {
		// Both flags are required: a user override switch left on has no effect once the Service
		// Manager stops allowing overrides.
		return getAutoSwitchWiFiAllowUserOverride()
				&& getSharedPreferences().getBoolean(KEY_ASW_USER_OVERRIDE, false);
	}

	private static int getIntText(String key, int fallback) {
		try {
			// The key must hold text; it is trimmed and parsed, so " 90 " gives 90 while "abc" or
			// "" gives the fallback.
			return Integer.parseInt(getSharedPreferences().getString(key, Integer.toString(fallback)).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public static boolean getAutoReconnectDefault() {
		return getSharedPreferences().getBoolean(KEY_AUTORECONNECT_DEFAULT, false);
	}

	public static void setAutoReconnectDefault(boolean enabled) {
		edit().putBoolean(KEY_AUTORECONNECT_DEFAULT, enabled).commit();
	}

	public static boolean getAutoReconnectUserPref() {
		if (!isUserOverrideOn())
			return getAutoReconnectDefault();
		// With the override on, a missing user key still falls back to the Service Manager
		// default.
		return getSharedPreferences().getBoolean(KEY_AUTORECONNECT_USER, getAutoReconnectDefault());
	}

	public static boolean getAutoSwitchWiFiAllowUserOverride() {
		return getSharedPreferences().getBoolean(KEY_ASW_OVERRIDE_ALLOWED, false);
	}

	public static void setAutoSwitchWiFiAllowUserOverride(boolean allowed) {
		edit().putBoolean(KEY_ASW_OVERRIDE_ALLOWED, allowed).commit();
	}

	public static boolean getAutoSwitchWiFiEnabledDefault() {
		return getSharedPreferences().getBoolean(KEY_ASW_ENABLED_DEFAULT, false);
	}

	public static void setAutoSwitchWiFiEnabledDefault(boolean enabled) {
		edit().putBoolean(KEY_ASW_ENABLED_DEFAULT, enabled).commit();
	}

	public static boolean getAutoSwitchWiFiEnabled() {
		if (!isUserOverrideOn())
			return getAutoSwitchWiFiEnabledDefault();
		return getSharedPreferences().getBoolean(KEY_ASW_ENABLED_USER, getAutoSwitchWiFiEnabledDefault());
	}

	public static boolean getAutoSwitchWiFiUserPromptDefault() {
		// Unlike the other defaults here, prompting is on when nothing was stored.
		return getSharedPreferences().getBoolean(KEY_ASW_PROMPT_DEFAULT, true);
	}

	public static void setAutoSwitchWiFiUserPromptDefault(boolean prompt) {
		edit().putBoolean(KEY_ASW_PROMPT_DEFAULT, prompt).commit();
	}

	public static boolean getAutoSwitchWiFiUserPrompt() {
		if (!isUserOverrideOn())
			return getAutoSwitchWiFiUserPromptDefault();
		return getSharedPreferences().getBoolean(KEY_ASW_PROMPT_USER, getAutoSwitchWiFiUserPromptDefault());
	}

	public static int getAutoSwitchWiFiIntervalDefault() {
		// 60 seconds when the Service Manager never sent a value.
		return getSharedPreferences().getInt(KEY_ASW_INTERVAL_DEFAULT, DEFAULT_ASW_INTERVAL);
	}

	public static void setAutoSwitchWiFiIntervalDefault(int seconds) {
		edit().putInt(KEY_ASW_INTERVAL_DEFAULT, seconds).commit();
	}

	/**
	 * The user value is the text of an EditTextPreference.
	 */
	public static int getAutoSwitchWiFiInterval() {
		if (!isUserOverrideOn())
			return getAutoSwitchWiFiIntervalDefault();
		// With the override on and the user text "30", the result is 30; with the override off,
		// the stored default int is used whatever the user typed.
		return getIntText(KEY_ASW_INTERVAL_USER, getAutoSwitchWiFiIntervalDefault());
	}

	public static int getAutoSwitchWiFiSignalLevelDefault() {
		return getSharedPreferences().getInt(KEY_ASW_SIGNAL_DEFAULT, DEFAULT_ASW_SIGNAL_LEVEL);
	}

	public static void setAutoSwitchWiFiSignalLevelDefault(int percent) {
		edit().putInt(KEY_ASW_SIGNAL_DEFAULT, percent).commit();
	}

	public static int getAutoSwitchWiFiSignalLevel() {
		if (!isUserOverrideOn())
			return getAutoSwitchWiFiSignalLevelDefault();
		// Same choice as the interval: a user text of "70" gives 70 only while the override is on,
		// otherwise the default of 50 or the stored default.
		return getIntText(KEY_ASW_SIGNAL_USER, getAutoSwitchWiFiSignalLevelDefault());
	}

	/**
	 * Remembers the user's answer to the auto-switch question: delayIndex 0 for one day, 1 for
	 * one week.
	 */
	public static void setAutoSwitchWiFiRememberUserResponse(boolean response, int delayIndex) {
		// delayIndex 1 gives 7 * 86,400,000 = 604,800,000 ms; every other value, not only 0, gives
		// one day.
		long delay = (delayIndex == 1) ? 7 * ONE_DAY_MS : ONE_DAY_MS;
		SharedPreferences.Editor editor = edit();
		editor.putBoolean(KEY_ASW_SAVED_RESPONSE, response);
		// Stored as an absolute expiry time in wall-clock milliseconds.
		editor.putLong(KEY_ASW_SAVED_UNTIL, System.currentTimeMillis() + delay);
		editor.commit();
	}

	public static boolean isASWUserResponseSaved() {
		// With the key absent the limit is 0, so this is false; a change of the system clock moves
		// the expiry.
		return System.currentTimeMillis() < getSharedPreferences().getLong(KEY_ASW_SAVED_UNTIL, 0);
	}

	public static boolean getASWSavedUserResponse() {
		// Returns the stored answer even after it has expired; isASWUserResponseSaved tells
		// whether it still applies.
		return getSharedPreferences().getBoolean(KEY_ASW_SAVED_RESPONSE, false);
	}

	public static String getLastKnownMobileSignalStrength() {
		return getSharedPreferences().getString(KEY_LAST_MOBILE_SIGNAL, "");
	}

	public static void setLastKnownMobileSignalStrength(String percent) {
		edit().putString(KEY_LAST_MOBILE_SIGNAL, percent).commit();
	}

	/**
	 * No hotspot session outlives the process, so the last one is an empty, inactive session.
	 */
	public static AccessPoint.HotspotSession getLastHotspotSession() {
		// Builds a new AccessPoint only to create the inner HotspotSession, giving a fresh object
		// on every call.
		return new AccessPoint().new HotspotSession();
	}

	// ---- WISPr, SMRS

	/**
	 * "" when no logoff URL is stored.
	 */
	public static String getLogoffUrl() {
		return getSharedPreferences().getString(KEY_LOGOFF_URL, "");
	}

	public static void deleteLogoffUrl(String ssid) {
		edit().remove(KEY_LOGOFF_URL).commit();
	}

	/**
	 * LogoffURL the hotspot gateway gave at WISPr login ("" when it gave none).
	 */
	public static void setLogoffUrl(String logoffUrl) {
		edit().putString(KEY_LOGOFF_URL, logoffUrl).commit();
	}

	public static long getLoginTime() {
		// 0 when no login time was ever stored.
		return getSharedPreferences().getLong(KEY_LOGIN_TIME, 0);
	}

	public static void setLoginTime(long millis) {
		edit().putLong(KEY_LOGIN_TIME, millis).commit();
	}

	public static long getLogoffTime() {
		return getSharedPreferences().getLong(KEY_LOGOFF_TIME, 0);
	}

	public static void setLogoffTime(long millis) {
		edit().putLong(KEY_LOGOFF_TIME, millis).commit();
	}

	public static String getPendingSMRSConId() {
		// "" when no connection id is pending.
		return getSharedPreferences().getString(KEY_PENDING_SMRS_CONID, "");
	}

	public static void setPendingSMRSConId(String conId) {
		edit().putString(KEY_PENDING_SMRS_CONID, conId).commit();
	}

	public static String getPendingVpnConId() {
		return getSharedPreferences().getString(KEY_PENDING_VPN_CONID, "");
	}

	public static void setPendingVpnConId(String conId) {
		edit().putString(KEY_PENDING_VPN_CONID, conId).commit();
	}

	public static String getPendingWifiConId() {
		return getSharedPreferences().getString(KEY_PENDING_WIFI_CONID, "");
	}

	public static void setPendingWifiConId(String conId) {
		edit().putString(KEY_PENDING_WIFI_CONID, conId).commit();
	}

	public static String getSMRSAddressList() {
		// The whole list is kept as one string, stored and returned as given.
		return getSharedPreferences().getString(KEY_SMRS_ADDRESS_LIST, "");
	}

	public static void setSMRSAddressList(String addressList) {
		edit().putString(KEY_SMRS_ADDRESS_LIST, addressList).commit();
	}

	/**
	 * Turns a local "yyyy-MM-dd-HH:mm:ss" into the same layout in GMT; "UNKNOWN" for an empty or
	 * unreadable text.
	 */
	public static String ConvertLocalDateTimeToGMT(String localDateTime) {
		// New formatters on every call since SimpleDateFormat keeps parse state and must not be
		// shared between threads; the local one uses the device's default time zone.
		SimpleDateFormat local = new SimpleDateFormat(SMRS_DATE_TIME_FORMAT, Locale.US);
		SimpleDateFormat gmt = new SimpleDateFormat(SMRS_DATE_TIME_FORMAT, Locale.US);
		// Only the output formatter is moved to GMT: a local 10:00:00 in a zone five hours behind
		// GMT comes out as 15:00:00.
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			// Parsing is lenient by default, so an out-of-range field such as minute 61 rolls over
			// instead of failing, and text after a complete match is ignored.
			Date date = local.parse(localDateTime);
			return gmt.format(date);
		} catch (ParseException e) {
			return SMRS_DATE_TIME_UNKNOWN;
		}
	}

	// ---- MDM

	public static String getMDMDeviceId() {
		// "UNKNOWN" when unset, which is also what clearMDMDeviceId brings it back to.
		return getSharedPreferences().getString(KEY_MDM_DEVICE_ID, MDM_DEVICE_ID_UNKNOWN);
	}

	public static void setMDMDeviceId(String deviceId) {
		edit().putString(KEY_MDM_DEVICE_ID, deviceId).commit();
	}

	public static void clearMDMDeviceId() {
		edit().remove(KEY_MDM_DEVICE_ID).commit();
	}

	public static String getEE552000Id() {
		// "" when unset.
		return getSharedPreferences().getString(KEY_EE55_2000_ID, "");
	}

	public static void setEE552000Id(String id) {
		edit().putString(KEY_EE55_2000_ID, id).commit();
	}

	public static void setSMAuthId(String id) {
		// Write only: this class has no getter for this key.
		edit().putString(KEY_SM_AUTH_ID, id).commit();
	}

	// ---- Hotspot directory, home screen

	public static boolean getUseWifiOnly() {
		// false when unset, meaning updates are not restricted to Wi-Fi.
		return getSharedPreferences().getBoolean(KEY_UPDATES_USE_WIFI, false);
	}

	public static void setUseWifiOnly(boolean wifiOnly) {
		edit().putBoolean(KEY_UPDATES_USE_WIFI, wifiOnly).commit();
	}

	public static boolean getNotNotifyFuture() {
		return getSharedPreferences().getBoolean(KEY_NOT_NOTIFY_FUTURE, false);
	}

	public static void setNotNotifyFuture(boolean notNotify) {
		edit().putBoolean(KEY_NOT_NOTIFY_FUTURE, notNotify).commit();
	}

	/**
	 * Search range in miles, the text of an EditTextPreference.
	 */
	public static double getHotspotRange() {
		try {
			// Stored as text and trimmed: " 5 " gives 5.0, while "" or "abc" gives the 10.0
			// default, as parseDouble throws NumberFormatException on them.
			return Double.parseDouble(getSharedPreferences().getString(KEY_RANGE, Double.toString(DEFAULT_HOTSPOT_RANGE)).trim());
		} catch (NumberFormatException e) {
			return DEFAULT_HOTSPOT_RANGE;
		}
	}

	public static boolean getShowInstallPopup() {
		// Held in memory only, so it is true again after each process start.
		return sShowInstallPopup;
	}

	public static void setShowInstallPopup() {
		// One-way: nothing in this class sets the flag back to true.
		sShowInstallPopup = false;
	}

	public static boolean getDoNotSellShowState() {
		return getSharedPreferences().getBoolean(KEY_DO_NOT_SELL_SHOWN, false);
	}

	public static void setDoNotSellShowState(boolean shown) {
		edit().putBoolean(KEY_DO_NOT_SELL_SHOWN, shown).commit();
	}

	public static boolean getDoneInitialSMAuth(String acctDotUser) {
		// false until set for that account.user.
		return getSharedPreferences().getBoolean(KEY_INITIAL_SMAUTH_PREFIX + acctDotUser, false);
	}

	public static void setDoneInitialSMAuth(String acctDotUser, boolean done) {
		// One editor records both the flag of this account.user and which account.user set it
		// last.
		SharedPreferences.Editor editor = edit();
		editor.putBoolean(KEY_INITIAL_SMAUTH_PREFIX + acctDotUser, done);
		editor.putString(KEY_INITIAL_SMAUTH_USER, acctDotUser);
		editor.commit();
	}

	public static String getDoneInitialSMAuthUser() {
		// "" when no account.user has set the flag yet.
		return getSharedPreferences().getString(KEY_INITIAL_SMAUTH_USER, "");
	}

	public static boolean getStopAskingForInitialSMAuth() {
		return getSharedPreferences().getBoolean(KEY_STOP_ASKING_SMAUTH, false);
	}

	public static void setStopAskingForInitialSMAuth(boolean stop) {
		edit().putBoolean(KEY_STOP_ASKING_SMAUTH, stop).commit();
	}

	public static boolean isDisconnectAndExit() {
		// Read only here; no setter exists in this class.
		return getSharedPreferences().getBoolean(KEY_DISCONNECT_AND_EXIT, false);
	}

	// ---- Server addresses a run can set in place of the fixed ones (unset: the code's own addresses)

	/** Service manager "host[:port]" used instead of the fixed address lists, or "" */
	public static String getSmxAddressOverride() {
		// The key is written inline rather than as a constant; an empty value means the built-in
		// address lists apply.
		return getSharedPreferences().getString("pref_smx_address", "");
	}

	/** URL of the Internet probe page used instead of the fixed one, or "" */
	public static String getProbeUrlOverride() {
		// An empty value keeps the built-in probe page.
		return getSharedPreferences().getString("pref_probe_url", "");
	}

	/** Base URL of the hotspot directory downloads used instead of the fixed one, or "" */
	public static String getHotspotDirUrlOverride() {
		// An empty value keeps the built-in directory base URL.
		return getSharedPreferences().getString("pref_hotspot_dir_url", "");
	}

	/** URL of the problem report upload used instead of the fixed one, or "" */
	public static String getUploadUrlOverride() {
		// An empty value keeps the built-in upload URL.
		return getSharedPreferences().getString("pref_upload_url", "");
	}

	/** Collector "host[:port]" the usage records go to instead of the collectors the code and the service manager name, or "" */
	public static String getCollectorOverride() {
		// An empty value leaves the collectors as named by the code and the service manager.
		return getSharedPreferences().getString("pref_collector_host", "");
	}
}
