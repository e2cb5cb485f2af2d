/*
 * Drives a hotspot's WISPr session for one access point (login, logoff and a status probe) and
 * writes usage records along the way. doWisprLogin validates the stored credentials and builds the
 * encoded user name and password. It then probes a known page through Gateway and hands the
 * response to GatewayAccessProtocol, retrying IO failures up to five attempts. Every login that
 * passes the early returns writes a connect record whose id is parked in AppSettings as the
 * pending connection. doWisprLogoff or a failed login consumes that id with a disconnect record.
 * Login and logoff times also live in AppSettings, and durations are computed from them there.
 */
package com.att.agnclient.wispr;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.att.agnclient.focus.WifiFocusRecord;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionStatus.State;
import com.att.agnclient.hotspot.hotspotCategory;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.network.Gateway;
import com.att.agnclient.network.HostResponse;
import com.att.agnclient.network.Network;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.smrs.SMRSRecordCreator;
import com.att.agnclient.vpnAuthorization.SessionInfo;
import com.att.agnclient.wifinetwork.WifiNetworkModel;
import com.att.agnclient.wispr.WisprException.ResultCode;
import com.att.wificlient.AGNCApp;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

/**
 * Smart Client provides the high level WISPr login, logoff and status interface for a hotspot.
 */
public class SmartClient {

   private static final String TAG = "SMART_CLIENT";
   private static EventLog sLog = EventLog.getInstance();

   public static final int LOGIN = 0;
   public static final int LOGOFF = 1;
   public static final int GET_STATUS = 2;
   /**
    * Counts attempts, not extra retries: an IO failure on attempts one to four loops again, and a
    * failure on the fifth is reported.
    */
   private static final int MAX_RETRIES = 5;

   private AccessPoint mAccessPoint = null;

   /**
    * Stays null with the constructors that take no credentials, so isLoginInfoAdequate rejects any
    * login from such an instance with LOGIN_CREDENTIALS_MISSING.
    */
   private String mUserId = null;
   private String mPassword;
   
   private String mAccount = "";
   /**
    * Derived by encodeEAv6 from the account, user id and password; these encoded values, not
    * mUserId and mPassword, are what GatewayAccessProtocol receives.
    */
   private String mEA_UserName = "";
   private String mEA_Password;
   /**
    * Only the values "6", "G" and "I" change the service code that encodeEAv6 reports; any other
    * value keeps the numeric login-string byte.
    */
   private String mEA_Service = "2WZ1";
   private String mEA_Domain = "a.net";

   /**
    * The fields from here down are snapshots taken during login and logoff and are copied as they
    * are into the connect and disconnect records.
    */
   private int mConnectTimeMs   = 0;
   private String mLoginId      = null;
   private String mService      = null;
   /**
    * Incremented at the start of each loop pass and never reset, so it keeps counting across calls
    * on the same instance; it is reported as the record's Retry value.
    */
   private int mRetry           = 0;
   private String mGatewayIp    = null;
   private String mStartDate    = null;
   private String mStartTime    = null;
   private int mInitSignalStrength  = 0;
   private int mLastSignalStrength  = 0;
   private Time mLoginTime         = new Time();
   private Time mLogoffTime        = new Time();
   private Time mTime              = new Time();
   private String mEndDate      = null;
   private String mEndTime      = null;
   private int mInitConnectSpeed    = 0;
   private String mConnectTimestamp = null;
   private int mFocusResultcode     = 0;
   
   /**
    * Leaves mAccessPoint null, so doWisprLogin fails validation with UNVERIFIED_HOTSPOT, while
    * doWisprLogoff takes its early path and returns true.
    */
   public SmartClient() {

   }

   /**
    * Rejects a null access point up front; credentials stay unset, so logins from this instance
    * fail the credential check while logoff and status still work.
    */
   public SmartClient(AccessPoint accessPoint) throws WisprException {
      if (accessPoint == null) {
         sLog.writeLn(TAG, "mAccessPoint is invalid");
         throw new WisprException(ResultCode.UNVERIFIED_HOTSPOT, "hotspot is invalid");
      }
      mAccessPoint = accessPoint;
   }
   
   /**
    * Constructor for logging in using EA (Enhanced Authentication) to the mAccessPoint
    * @param uid User ID
    * @param pwd Password
    * @param accessPoint AccessPoint to be logged in
    * @param account Account string
    * @throws WisprException
    */
   public SmartClient(AccessPoint accessPoint, String account, String uid, String pwd,
         String service, String domain) throws WisprException {
      if (accessPoint == null) {
         sLog.writeLn(TAG, "mAccessPoint is invalid");
         throw new WisprException(ResultCode.UNVERIFIED_HOTSPOT, "hotspot is invalid");
      }
      // Service and domain replace the defaults, so passing null for either replaces the default
      // with null.
      mAccessPoint = accessPoint;
      mUserId = uid;
      mPassword = pwd;
      mAccount = account;
      mEA_Service = service;
      mEA_Domain = domain;
      sLog.writeLn(TAG, "SmartClient called for WISPR_LOGIN: uid = " + uid +", pwd = " +"*****.");
   }
   
   /**
    * Reads both times from AppSettings rather than from this instance, so it reflects the last
    * stored login and logoff; e.g., 1,000 and 61,000 give 60,000 ms.
    */
   public long getLoginDuration() {
      return AppSettings.getLogoffTime() - AppSettings.getLoginTime();
   }

   /** 
     * WISPr Login to the mAccessPoint
     * @return true if successful; otherwise, returns false.
    * @throws WisprException 
     */
   public boolean doWisprLogin() throws WisprException {

      boolean isLoggedIn = false;
      WisprException wisprException = null; 

      sLog.writeLn(TAG, "doWisprLoginRequest.");
      sLog.writeLn(TAG, "======= Begin Smart Client Login ========");

      // Private and Known hotspots need no portal login, so they return success without writing
      // any record or storing a login time.
      if (mAccessPoint != null
        && (mAccessPoint.mCategory == hotspotCategory.Private ||
            mAccessPoint.mCategory == hotspotCategory.Known)) {
         /* Check for Private or Known networks */
         sLog.writeLn(TAG, "Return from doWisprLogin since this is Private or Know hotspot");     
         return true;
      }
      
      // Two clocks: wall time feeds mConnectTimeMs for the record, and elapsedRealtime, which
      // ignores clock changes, times the success log and WisprDoneTime; both start before the
      // loop, so retries count toward them.
      final long timeBeforeConnect = System.currentTimeMillis();      
      final long timeBeforeConnectHighPrecision = SystemClock.elapsedRealtime();
     
      // Each pass is one attempt; only a retryable IO failure loops back via continue, and every
      // other outcome reaches the break or the throw below.
      do {
         mRetry++;
         try {
            // Validation must come first, because encodeEAv6 dereferences the login template and
            // the password that it checks.
            isLoginInfoAdequate();
            encodeEAv6();
            Gateway mGateway = new Gateway();
            sLog.writeLn(TAG, "doWisprLoginRequest. Calling requestHttpGET with PROBE_URL: http://www.probe.example/agnc/probe.html");
            // An empty override falls back to the built-in probe URL.
            HostResponse resp = mGateway.requestHttpGET(AppSettings.getProbeUrlOverride().isEmpty() ? "http://www.probe.example/agnc/probe.html" : AppSettings.getProbeUrlOverride(), null, true);
            if (resp == null) {
               sLog.writeLn(TAG, ">>> *** ERROR in doWisprLogin -- NULL response!! *** <<<");
            }
            // A 200 carrying the probe page's body and title means traffic already reaches the
            // internet, so login succeeds without WISPr and without writing records.
            if (resp != null
              && (resp.getHttpResponseCode() == 200)
              && (resp.getContents() != null)
              && (resp.getContents().contains("Global Network Client Probe Page"))) {
               String title = resp.getTitle();
               if (title != null && title.contains("Probe Page")) {
                  sLog.writeLn(TAG, "Got probe page response in doWisprLogin - No need for WISPr");
                  return true;
               }
            }
            // Kept only when present, so a null response leaves the value from a previous attempt
            // in place.
            if (resp != null && resp.getHostIp() != null) {
               /*
                * This is the IP of the gateway/controller
                */
               mGatewayIp = resp.getHostIp();
            }
            GatewayAccessProtocol gap = 
               new GatewayAccessProtocol(mAccessPoint.getMethod(), mEA_UserName, mEA_Password,
                              mAccessPoint.getSSID());
            isLoggedIn = gap.doLogin(resp);

         } catch (ConnectTimeoutException e) {
            sLog.writeLn(TAG, "Exception happened during login: " + e.toString());
            if (mRetry < MAX_RETRIES) {
               continue;
            }
            isLoggedIn = false;
            wisprException = new WisprException(ResultCode.HTTP_TIMEOUT, "Connection timeout during login");
         } catch (IOException e) {
            sLog.writeLn(TAG, "Exception happened during login: " + e.toString());
            if (mRetry < MAX_RETRIES) {
              continue;
            }
            isLoggedIn = false;
            wisprException = new WisprException(ResultCode.IO_EXCEPTION, "IO exception happened during login " + e.getLocalizedMessage());
         } catch (ParserConfigurationException e) {
            sLog.writeLn(TAG, "Exception happened during login: " + e.toString());
            isLoggedIn = false;
            wisprException = new WisprException(ResultCode.SAX_PARSER_CONFIGURATION_EXCEPTION, ResultCode.SAX_PARSER_CONFIGURATION_EXCEPTION.errorMessage());
         } catch (SAXException e) {
            sLog.writeLn(TAG, "Exception happened during login: " + e.toString());
            isLoggedIn = false;
            wisprException = new WisprException(ResultCode.SAX_PARSER_EXCEPTION, ResultCode.SAX_PARSER_EXCEPTION.errorMessage());
         } catch (WisprException e) {
            isLoggedIn = false;
            sLog.writeLn(TAG, "Exception happened during login: " + e.toString());
            wisprException = e;
            // A rejected login also drops a stored session token that is still valid.
            if (wisprException.getResultCode()== ResultCode.LOGIN_REJECTED) {
               SessionInfo sessionInfo = AppSettings.getSessionInfo();
               if (sessionInfo != null && sessionInfo.isSessionTokenValidAndNotExpired()) {
                  AppSettings.setSessionInfo(null);
              }
            }
         } catch (Exception e) {
            sLog.writeLn(TAG, "Exception happened during login: " + e.toString());
            isLoggedIn = false;
            wisprException = new WisprException(ResultCode.CLIENT_INTERNAL_ERROR, e.getLocalizedMessage());
         }
         
         // E.g., readings 1,200 ms apart log 1.2 seconds, and the later reading is stored as
         // WisprDoneTime.
         if (isLoggedIn) {
            final long timeAfterConnectHighPrecision = SystemClock.elapsedRealtime();
            WifiNetworkModel.setWisprDoneTime(timeAfterConnectHighPrecision);
            final double d = (double)(timeAfterConnectHighPrecision - timeBeforeConnectHighPrecision) / 1000.0;
            sLog.writeLn(TAG, "WISPr Login succeeded in " + d + " seconds");
         } 

         // Reached on success and on final failure alike, so the record fields describe the last
         // attempt.
         mTime = new Time(); 
         mTime.setToNow();
         
         sLog.writeLn(TAG, "Login done.");

         mLoginTime.setToNow();
         // Stored in AppSettings so that the disconnect record and getLoginDuration can measure
         // against a later logoff time.
         AppSettings.setLoginTime(mLoginTime.toMillis(false));
         mTime.format("[%m-%d-%Y %T] ");
         // Start and end fields both come from this one mTime reading, so a login record shows
         // identical start and end values; %T gives hours, minutes and seconds.
         mStartDate = mTime.format("%Y-%m-%d");
         mStartTime = mTime.format("%T");
         // Wall time from before the first attempt, e.g., 3,400 ms across two attempts, cast to
         // int.
         mConnectTimeMs = (int)(System.currentTimeMillis() - timeBeforeConnect);
         mConnectTimestamp = String.valueOf(mTime.toMillis(false));
         mInitSignalStrength = 0;
         mInitConnectSpeed = 0;
         // Signal and link speed default to 0 and stay 0 if any Wi-Fi lookup throws; the failure
         // is swallowed so that record writing still proceeds.
         try {
           
           WifiManager wifiManager = (WifiManager)
               AGNCApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
           final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
           mInitSignalStrength = AccessPoint.getSignalStrength(wifiInfo.getRssi()); 
           mInitConnectSpeed = wifiInfo.getLinkSpeed();
           // getLinkSpeed reports Mbps, so multiplying by 1,000,000 stores bits per second: 54
           // becomes 54,000,000.
           mInitConnectSpeed = mInitConnectSpeed * 1000000;
         } catch (Exception e){
         }
         mEndDate = mTime.format("%Y-%m-%d");
         mEndTime = mTime.format("%T");
         // 0 marks success; a failure maps its ResultCode to the record's code.
         mFocusResultcode = (wisprException != null ? wisprException.getResultCode().getFocusResultCode() : 0);
         createWifiFocusConnectRecord();
         
         // On failure a disconnect record closes the connect record just written, using the
         // pending connection id. Both records are written after this attempt's code is set.
         if (wisprException != null) {
            createWifiFocusDisconnectRecord();
           throw wisprException;
         }
         
         break;
      } while (true);
      
      // False here means the portal exchange finished without an exception but did not log in; no
      // exception is thrown in that case.
      return isLoggedIn;
   }
   
   /**
    * Returns false when there is no active network; only TYPE_MOBILE counts as cellular.
    */
   boolean isActiveConnectisCellular(){
      ConnectivityManager cm =
         (ConnectivityManager)AGNCApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo active = cm.getActiveNetworkInfo();
      boolean isCellular = (active != null && (active.getType() == ConnectivityManager.TYPE_MOBILE));
      return isCellular;
   }

   /** 
     * WISPr Logoff from the mAccessPoint
     * @return true if successful; otherwise, returns false.
     * @throws WisprException 
     */
   public boolean doWisprLogoff() throws WisprException {

      boolean isLoggedOff = false;
      WisprException wisprException = null;
      
      sLog.writeLn(TAG, "doWisprLogoffRequest.");
      sLog.writeLn(TAG, "======== Begin Smart Client WISPr Logoff ========");
      
      String logoffUrl = AppSettings.getLogoffUrl();
      // Logoff is attempted only for a non-null hotspot that is neither Private nor Known and has
      // a stored logoff URL; every other case returns true without records or stored times.
      if (mAccessPoint != null  
         && (mAccessPoint.mCategory != hotspotCategory.Private &&
          mAccessPoint.mCategory != hotspotCategory.Known) && logoffUrl != null && !logoffUrl.isEmpty()) { 

         
      try {
         isLogoffInfoAdequate(logoffUrl);

         // Logoff proceeds even for a hotspot that is not preferred; this check only logs.
         if (mAccessPoint == null || !mAccessPoint.isPreferred()) {
            sLog.writeLn(TAG, String.format("Hostpot %s.  WISPr logoff continuing anyhow.",
               (mAccessPoint==null)?"is null":mAccessPoint + " is not logged in"));
         }
         
         Gateway mGateway = new Gateway();
         
         sLog.writeLn(TAG, "doWisprLogoffRequest calling mGateway.logoffRequest (" + logoffUrl + ").");

         HostResponse resp = mGateway.logoffRequest(logoffUrl);
         
         GatewayAccessProtocol gap = 
            new GatewayAccessProtocol(null, mEA_UserName, mEA_Password, mAccessPoint == null ? "" : mAccessPoint.getSSID());
         isLoggedOff = gap.doLogoff(resp);
         
      } catch (Exception e) {
        // Any failure deletes the stored logoff URL for this SSID before the exception is mapped.
        if (mAccessPoint != null) {
           AppSettings.deleteLogoffUrl(mAccessPoint.getSSID());
           sLog.writeLn(TAG, "Logoff Exception deleating logoff url");
        }
        
        sLog.writeLn(TAG, "Exception in logoff: " + e.toString());
         isLoggedOff = false;
        // The instanceof order matters: ConnectTimeoutException must be tested before its
        // superclass IOException.
        if(e instanceof ConnectTimeoutException) {
         wisprException = new WisprException(ResultCode.HTTP_TIMEOUT, "Connection timeout during login");
        } else if(e instanceof IOException) {
         wisprException = new WisprException(ResultCode.IO_EXCEPTION, "IO exception happened during login " + e.getLocalizedMessage());
        } else if (e instanceof ParserConfigurationException) {
         wisprException = new WisprException(ResultCode.SAX_PARSER_CONFIGURATION_EXCEPTION, ResultCode.SAX_PARSER_CONFIGURATION_EXCEPTION.errorMessage());
        } else if (e instanceof SAXException) {
         wisprException = new WisprException(ResultCode.SAX_PARSER_EXCEPTION, ResultCode.SAX_PARSER_EXCEPTION.errorMessage());
        } else if (e instanceof WisprException) {
         wisprException = (WisprException) e;
        } else {
           wisprException = new WisprException(ResultCode.CLIENT_INTERNAL_ERROR, e.getLocalizedMessage());
        }
      }

      // Stays 0 if the Wi-Fi lookup throws; the value is kept for the disconnect record.
      int signalStrength = 0;
      try {
        WifiManager wifiManager = (WifiManager)
               AGNCApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        signalStrength = AccessPoint.getSignalStrength(wifiInfo.getRssi()); 
      } catch (Exception e){
        sLog.writeLn(TAG, "Exception calucating signal strength: "+ e.getLocalizedMessage());
      }
      mLastSignalStrength = signalStrength;
      
      Time tm = new Time();
      tm.setToNow(); // 取得系統時間。
      mEndDate = tm.format("%Y-%m-%d");
      mEndTime = tm.format("%T");
      sLog.writeLn(TAG, "Logoff finished.");

      // The disconnect record measures its duration against this stored logoff time, so the time
      // must be written before createWifiFocusDisconnectRecord.
      mLogoffTime.setToNow();
      AppSettings.setLogoffTime(mLogoffTime.toMillis(false));
      // Written before any exception is rethrown, so failed logoffs also get a disconnect record.
      createWifiFocusDisconnectRecord();

      if (wisprException != null) {
         mFocusResultcode = wisprException.getResultCode().getFocusResultCode(); 
         throw wisprException;
      }
      mFocusResultcode = 0;
     
      return isLoggedOff;
     }
   // if not wispr login or this is know.
      else {
         sLog.writeLn(TAG, "Return from doWisprLogoff since this is Private or Know hotspot or Cellular");     
         return true; 
      }
    
   }

   /**
    * @return State - the hotspot connection state
    */
   public State doGetStatus() {
      boolean httpResponseIsProbe = false;

      sLog.writeLn(TAG, "doHotspotStatusRequest() called.");
      sLog.writeLn(TAG, "======== Begin Hotspot Status Check ========");

      try { 
         Gateway mGateway = new Gateway();
         httpResponseIsProbe = mGateway.probeSMXForInternet(true);
      } catch (Exception e) {
         sLog.writeLn(TAG, e.toString());
         httpResponseIsProbe = false;
      }
      
      // A successful probe means internet access, and a stored logoff URL separates a login made
      // through WISPr from a session that was already active.
      if(httpResponseIsProbe){
         if(!AppSettings.getLogoffUrl().isEmpty())
            return State.WISPR_LOGGED_IN;
         else
            return State.WISPR_SESSION_ACTIVE;
      }else{
         // A failed or throwing probe reports LOGGED_OFF only when the selected access point is
         // preferred.
         AccessPoint selectedAccessPoint = WifiNetworkModel.getInstance().getSelectedAccessPoint();
         //TODO: should we be checking for not the saved APs only, but also those without passwords (ie preferred APs + ie non-private APs?
         return ((selectedAccessPoint != null) && (selectedAccessPoint.isPreferred())) ? 
               State.WISPR_LOGGED_OFF : State.ACCESS_POINT_NOT_CONNECTED;
      }
   }
   
 
   /**
    * Returns true or throws, never false: the access point must be non-null and preferred, its
    * login template non-empty, and both the user id and password non-null.
    */
   private boolean isLoginInfoAdequate() throws WisprException {

     if (mAccessPoint == null || !mAccessPoint.isPreferred()) {
         sLog.writeLn(TAG, "mAccessPoint is invalid");
        throw new WisprException(ResultCode.UNVERIFIED_HOTSPOT, "hotspot is invalid");
     }   
      
     if (mAccessPoint.getLoginTemplate() == null || mAccessPoint.getLoginTemplate().isEmpty())
        throw new WisprException(ResultCode.UNVERIFIED_HOTSPOT, "login template of this hotspot is invalid");
      
     if(mUserId == null || mPassword == null)
        throw new WisprException(ResultCode.LOGIN_CREDENTIALS_MISSING, "Missing user credentials during login");   
     return true;
   }

   /**
    * Throws LOGOFF_URL_MISSING for a null or empty URL and otherwise returns true.
    */
   private boolean isLogoffInfoAdequate(String logoffUrl) throws WisprException {
      if (logoffUrl == null || logoffUrl.isEmpty()) {
         throw new WisprException(ResultCode.LOGOFF_URL_MISSING, "logoff URL is missing during logoff");
      }
      return true;
   }

   /**
    * Builds the encoded user name and password that GatewayAccessProtocol sends, and sets mLoginId
    * and mService for the records; it needs the non-empty template and non-null password that
    * isLoginInfoAdequate ensures.
    */
   private void encodeEAv6() {
      int index;
      final int baseOffset = 0;
      String prefix, account;

      // Cleared first so that a failure partway through leaves no credentials from an earlier
      // attempt.
      mEA_UserName = null;
      mEA_Password = null;
      sLog.writeLn(TAG, "encoding V7 string");

      // With a template such as PRE/%ACCOUNT%..., prefix becomes the text before the marker, here
      // PRE/; a template without the marker uses a fixed prefix.
      index = mAccessPoint.getLoginTemplate().indexOf("%ACCOUNT%", baseOffset);

      if (index >= baseOffset) {
         prefix =  mAccessPoint.getLoginTemplate().substring(baseOffset, index); //Exclude %ACCOUNT%

         index = mAccessPoint.getLoginTemplate().lastIndexOf("%");
         if (index > baseOffset) {
            account =  mAccessPoint.getLoginTemplate().substring(index + 1); //Exclude final %
            index  = account.indexOf("/");
         }
      }
      else {
         prefix = "ATT/";
      }
    
      sLog.writeLn(TAG, "Using V2 password formats");

      // The encoded password bytes are Base64 encoded over mPassword.length() plus the fixed
      // overhead, with output capped at MAX_EA_PASSWORD_LEN; the first outlen bytes of the buffer
      // form the string.
      byte [] doublesha = EnhancedAuthentication.encodePassword(this, mPassword);

      int requestLen = mPassword.length() +  EnhancedAuthentication.PASSWORD_ENCODING_OVERHEAD;
      byte sbuf[] = new byte[200];
      int outlen = EA5.Base64EncodeBuffer(doublesha,  requestLen, sbuf, EnhancedAuthentication.MAX_EA_PASSWORD_LEN);
      mEA_Password = new String(sbuf, 0, outlen);

      sLog.writeLn(TAG, "Using V7 user name formats");
      EA5.v6creds creds;      
      
      EA5 ea = new EA5();
      creds = ea.new v6creds();
      creds.version = 55;

      // The user's default service is looked up by account and user id joined with a dot, e.g.,
      // acct and u give acct.u.
      final com.att.agnclient.vpnAuthorization.SmxProtocolUnit.SmxServiceType userDefaultService = AppSettings.getUserDefaultServiceEaV6(mAccount + "." + mUserId);      
      String loginStringEaV6 = userDefaultService.loginString();
      sLog.writeLn(TAG, ">>> EAv7 Login String is: " + loginStringEaV6);

      // The first byte of the login string becomes cepType, e.g., a string starting with A gives
      // 65.
      creds.cepType = (byte) loginStringEaV6.getBytes()[0];
      creds.lineType = 87;
      creds.deviceType = getDeviceType();
      
      creds.passwordLength = mPassword.length();
      creds.passwordIndex = 1;
      
      byte[] cbuf = new byte[256];
      // Encodes into the 256-byte buffer and reports the used length in creds.out_username_len.
      ea.encode_V6UserName(creds,  cbuf, mAccount, mUserId);
      
      mEA_UserName = new String(cbuf, 0, creds.out_username_len);      
      mEA_UserName = prefix + mEA_UserName + "@" + mEA_Domain; 
      sLog.writeLn(TAG, ">>> EAv7 Username is: " + mEA_UserName);
      mLoginId = mEA_UserName;
      // mService defaults to the decimal value of cepType, e.g., "65"; the three service codes
      // below replace it.
      mService = "" + creds.cepType;
      if (mEA_Service.equals("6")) {
         mService = "i";
      } else if (mEA_Service.equals("G")) {
         mService = "vi";
      } else if (mEA_Service.equals("I")) {
         mService = "vida";
      }
      
  
   }
   
  

   /**
    * Reads the device-type preference lowercased and trimmed: handset gives 52, tablet gives 53,
    * and anything else, including a missing value, gives 54.
    */
   private byte getDeviceType() {
      
      Context context = AGNCApp.getInstance().getApplicationContext();
      
      //get the default shared preferences where the device type and CEP are stored
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String deviceTypeString = prefs.getString("pref_mobile_device_type", "").toLowerCase(Locale.getDefault()).trim();
      
      if(deviceTypeString.equals("handset")){
         return 52;  
      }
      else if(deviceTypeString.equals("tablet")) {         
         return 53;
      } else {
         return 54;
      }
      
   }
   
   /**
    * Writes a connect record from the fields set by the latest login, hands it to
    * SMRSRecordCreator, and stores its new connection id as pending so that a later disconnect
    * record can reuse it; each call replaces any pending id.
    */
   public void createWifiFocusConnectRecord() {
      WifiFocusRecord wifiFocusRecord = new WifiFocusRecord(WifiFocusRecord.RecordType.WIFICON); 
      final String conId = wifiFocusRecord.initialize("");
      wifiFocusRecord.LoginId = mLoginId;
      wifiFocusRecord.Service = mService;
      wifiFocusRecord.Account = mAccount;
      wifiFocusRecord.SSID = (mAccessPoint == null ? "" : mAccessPoint.getSSID());
      wifiFocusRecord.LocalIP = Network.getLocalIpAddress("ipv4");
      wifiFocusRecord.UserId = mUserId;
      wifiFocusRecord.Final = 1;
      wifiFocusRecord.Retry = mRetry;
      wifiFocusRecord.MSToConnect = mConnectTimeMs;
      wifiFocusRecord.GatewayIP = mGatewayIp;
      wifiFocusRecord.StartDate = mStartDate;
      wifiFocusRecord.StartTime = mStartTime;
      wifiFocusRecord.InitSignalStrngth = mInitSignalStrength;
      wifiFocusRecord.LastSignalStr = mLastSignalStrength;
      wifiFocusRecord.InitConnectSpeed = mInitConnectSpeed;
      wifiFocusRecord.ConnectTimestamp = mConnectTimestamp;
      wifiFocusRecord.EndDate = mEndDate;
      wifiFocusRecord.EndTime = mEndTime;
      wifiFocusRecord.ResultCode = mFocusResultcode;
      wifiFocusRecord.HotspotMAC = (mAccessPoint != null ? mAccessPoint.getBSSID() : "");
      
      wifiFocusRecord.createRecord();
      SMRSRecordCreator.getInstance().updateRecord(wifiFocusRecord);
      AppSettings.setPendingWifiConId(conId);
      if (AGNCApp.logFocus()) {
         EventLog.getInstance().writeLn(TAG, "Created Focus record for WISPr Login:\n " + wifiFocusRecord.toString(), true);
         sLog.writeLn(TAG, "Created Focus record for WISPr Login:\n " + wifiFocusRecord.toString());
      }
   }
   
   /**
    * Writes a disconnect record under the pending connection id and then clears the id, so only
    * the first call after a connect record produces one; without an id it only logs.
    */
   public void createWifiFocusDisconnectRecord() {
      WifiFocusRecord wifiFocusRecord = new WifiFocusRecord(WifiFocusRecord.RecordType.WIFIDIS);
      final String conId = AppSettings.getPendingWifiConId();
      
      if (conId != null && !conId.isEmpty()) {
         wifiFocusRecord.initialize(conId);
         int durationMs = (int)(AppSettings.getLogoffTime() - AppSettings.getLoginTime());
         // Durations are whole seconds and never negative: 90,500 ms gives 90, and a stored logoff
         // time earlier than the login time gives 0.
         wifiFocusRecord.Duration = (durationMs < 0 ? 0 : durationMs / 1000);
         wifiFocusRecord.EndDate = mEndDate;
         wifiFocusRecord.EndTime = mEndTime;
         wifiFocusRecord.ResultCode = mFocusResultcode;
         wifiFocusRecord.LastSignalStr = mLastSignalStrength;
         wifiFocusRecord.LastBSSID = (mAccessPoint == null ? "" : mAccessPoint.getBSSID());
         wifiFocusRecord.ResultCode = 0;
         
         // A fresh signal reading replaces mLastSignalStrength when the Wi-Fi lookup works; if it
         // throws, the stored value stays.
         try {
           
           WifiManager wifiManager = (WifiManager)
                 AGNCApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
           final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
           wifiFocusRecord.LastSignalStr = AccessPoint.getSignalStrength(wifiInfo.getRssi());
         }catch(Exception e) {}
 
         wifiFocusRecord.createRecord();
         SMRSRecordCreator.getInstance().updateRecord(wifiFocusRecord);
         AppSettings.setPendingWifiConId("");
         if (AGNCApp.logFocus()) {
            EventLog.getInstance().writeLn(TAG, "Created Focus record for WISPr Logoff:\n " + wifiFocusRecord.toString(), true);
            sLog.writeLn(TAG, "Created Focus record for WISPr Logoff:\n " + wifiFocusRecord.toString());
         }
      } else {
         sLog.writeLn(TAG, "Wifi ConId is missing.  Unable to create Wifi Disconnect record.");
      }
   }

}
