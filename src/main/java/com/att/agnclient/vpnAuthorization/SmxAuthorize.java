/*
 * Runs one service-manager authorization or password-change request on an AsyncTask background
 * thread. It reports the outcome through completion code, error code and reason fields that
 * callers read afterwards. The constructor picks the server list and fills the shared static
 * SmxData with credentials or a challenge reply; it also decides whether a stored session token
 * replaces the password. doInBackground calls doGetVpnAuthorization, which builds a packet with
 * SmxProtocolUnit, posts it to addresses from selectServiceManager until one answers, maps the
 * reply's status and return codes to results, and on success runs the MDM registration and policy
 * step. That step can park the background thread in block() until the UI thread, reached through
 * publishProgress, leads to unblock(). onPostExecute turns the codes into a user-facing status
 * message.
 */
package com.att.agnclient.vpnAuthorization;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.att.agnclient.controller.AuthorizationController;
import com.att.agnclient.controller.Controller;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.ConnectionStatus.CompletionCode;
import com.att.agnclient.home.ConnectionStatus.ErrorCode;
import com.att.agnclient.home.ConnectionStatus.State;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.hotspot.hotspotCategory;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.Trace;
import com.att.agnclient.mdm.FCMListenerService;
import com.att.agnclient.mdm.MDMAdminReceiver;
import com.att.agnclient.mdm.ffd0.FFD0;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit.SmxServiceType;
import com.att.agnclient.vpnEventMonitoring.VpnEventMonitor;
import com.att.agnclient.wispr.Messages;
import com.att.agnclient.wispr.SmartClient;
import com.att.agnclient.wispr.WisprException;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Progress values are ConnectionStatus.State items published from the background thread and
 * handled on the UI thread in onProgressUpdate. The Boolean result is the busy flag that
 * onPostExecute hands to smxAuthClientCompleted.
 */
public class SmxAuthorize
        extends AsyncTask<Void, ConnectionStatus.State, Boolean>   // params, progress, result
{
	public final static boolean hideGroupInfo = true;
	/**
	 * Passed to the Trace instance below, so it governs the trace.TRACE and trace.TRACE_DUMP calls
	 * made while a request is built.
	 */
	public final static boolean AUTH_TRACE     = false;

    /**
     * Read right after block() returns in doMDMRegisterandPolicyCheck to decide whether device
     * admin mode was enabled. onProgressUpdate sets it from isMDMActiveLocally when there is no
     * home activity to ask the user.
     */
    public  boolean  isActionSuccess;

	private static EventLog           eLog      = EventLog.getInstance();
	/**
	 * Static, so it outlives each task. A challenge-reply instance reuses the credentials and
	 * response that the previous request left here, and getSmxData and setDualAccess reach it
	 * without an instance.
	 */
	private static com.att.agnclient.vpnAuthorization.SmxData mSmxData  = null;

	private final Trace      trace  = new Trace(AUTH_TRACE);
	/**
	 * When true, every smxLog overload also writes to logcat in addition to the EventLog.
	 */
	private        boolean   smxLogUseLogcat = false;

	/**
	 * CHANGE_PASSWORD routes doInBackground through doChangePassWord; any other value runs the
	 * normal authorization directly.
	 */
	public  enum RequestCode { NONE, AUTH_REQUEST, CHANGE_PASSWORD }
	/**
	 * Chooses the address list in selectServiceManager and the domain pair in getDomain.
	 */
	public  enum SmxServerType {QA_SMX, DEV_SMX, PROD_US_SMX, PROD_EMEA_SMX}
	/**
	 * NEXT_CARD_CODE and NEW_PIN are set from the reply's request indicator. NEW_PIN_LAST only
	 * arrives through a ChallengeReply, where it sets isPinLast.
	 */
	public  enum ChallengeType {
		NONE,
		NEXT_CARD_CODE,
		NEW_PIN_LAST,
		NEW_PIN
	}
	/**
	 * Pairs a challenge type with the user's answer; the private constructor copies the answer
	 * into mSmxData according to the type.
	 */
	public static class ChallengeReply
	{
		private ChallengeType mType = ChallengeType.NONE;
		private String mReply       = "";

		public ChallengeReply(ChallengeType newType, String newReply)
		{
			mType  = newType;
			mReply = newReply;
		}

		public ChallengeType getType()  { return mType;  }
		public String        getReply() { return mReply; }
	}

	/**
	 * Port handed to every SmxHTTP client, for both the EE30 authorization post and the EE32
	 * query.
	 */
	final  int    mSmxPort = 80;

	// Service manager ("Smx") addresses used for authorization.
	final  String mSmxProdUS21R      = "203.0.113.21";
	final  String mSmxProdUS22R      = "203.0.113.22";
	final  String mSmxProdUS25R      = "203.0.113.25";
	final  String mSmxProdIPv6US23R  = "[2001:db8:0:5402::18]";   // IPv6
	final  String mSmxProdIPv6US24R  = "[2001:db8:0:5c01::18]";   // IPv6

	final  String mSmxProdEmeaIP	 = "203.0.113.176";

	// QA smx server selected, Dev only verifys IPv4, QA verifys IPv4 & IPv6.
	final  String mSmxDevIP	        = "203.0.113.201";
	final  String mSmxQa4IP		    = "203.0.113.207";
	final  String mSmxQa5IP    	    = "203.0.113.224";
	final  String mSmxQa6Ip          = "203.0.113.133";
	final  String mSmxQa7Ip          = "203.0.113.173";
	final  String mSmxQA4IPv6   	  = "[2001:db8:123f:302::207]";

	/**
	 * Rebuilt on each selectServiceManager call for the current server type. sSmxIdx then indexes
	 * the entry after the one last returned.
	 */
	private        String[]  mSmxArray        = null;
	private        int       sSmxIdx          = 0;
	/**
	 * Counts selectServiceManager calls on this instance. The constructor makes call 1, so the
	 * first network attempt is call 2; a stored successful address is removed from preferences
	 * only from call 3 on.
	 */
	private        int       mMethodCallCount = 0;

	/**
	 * Filled from the reply's challenge text when the server asks for a challenge; otherwise it is
	 * reset to empty at the start of each request.
	 */
	private        String    mChallengePrompt = "";
	private        ChallengeType mSmxChallenge = ChallengeType.NONE;
	private        ChallengeReply mChallengeReply = null;

	private        AccessPoint  mSelectedAccessPoint = null;

	private        AuthorizationController mController = null;

	/**
	 * True only while doGetVpnAuthorization is running. It is the value doInBackground returns, so
	 * a normal run returns false.
	 */
	private boolean mIsBusy = false;
	/**
	 * Latch for block/unblock: unblock sets it and block clears it after waking. An unblock that
	 * arrives before block is therefore not lost.
	 */
	private boolean mUnblocked = false;

	/**
	 * BuildAuthRequestPacket and buildQueryUserPacket write the request here through mIoBuf and
	 * return the used length. Only that prefix is ever posted.
	 */
	private byte[]              mAxl_ReqBuffer = new byte[SmxProtocolUnit.MAX_SVM_PU_LEN];
	private ByteBuffer 			mIoBuf = null;
	private RssBuffer 			mAxl_SessionData = null;

	/**
	 * Rebuilt for each request, so ParseResponsePacket runs on the same unit and SmxData that
	 * built the request.
	 */
	private SmxProtocolUnit mProtocolUnit = null;

	private RequestCode                 mRequestCode = RequestCode.NONE;
	/**
	 * Copied from the request code at construction and exposed through getLastRequest.
	 */
	private RequestCode                 mLastRequestCode = RequestCode.NONE;
	/**
	 * Starts as NOT_READY. The retry loop in doGetVpnAuthorization runs only while it stays
	 * NOT_READY, so every branch that ends an attempt must move it to COMPLETED, FAILED or
	 * IN_PROGRESS.
	 */
	private ConnectionStatus.CompletionCode mCompletionCode = ConnectionStatus.CompletionCode.NOT_READY;
	private ErrorCode                   mLastError = ErrorCode.NO_ERROR;
	private String                      mCompletionStatusMessage = "";
	/**
	 * User-facing failure text: a resource string, the translated server reason, or an exception
	 * message. It is set to null for return codes 0x14 and 0x19.
	 */
	private String                      mReasonCode = "";

	/**
	 * Assigned at the start of each doGetVpnAuthorization, so getCurrentRunning returns the
	 * request that started most recently.
	 */
	private static SmxAuthorize 		instance;

	private SmxProtocolUnit.SmxServiceType mService = null;
	private SmxServerType               mServerType = null;

	/**
	 * Every public constructor delegates here. The server type is fixed first. For a new request,
	 * the static mSmxData is then rebuilt from the credentials, with null strings stored as empty.
	 * When challengeReply is non-null, mSmxData is only patched with the reply. A challenge reply
	 * therefore needs an earlier request in this process to have filled mSmxData, because the
	 * session-info and access-point steps below read it.
	 */
	private SmxAuthorize(SmxServerType   smxType,
	                    RequestCode     request,
	                    AccessPoint selectedAccessPoint,
	                    AuthorizationController controller,
	                    boolean         isTunnelActive,
	                    String          strUserAccount,
	                    String          strUserId,
	                    String          strPassword,
	                    String          strNewPassword,
	                    ChallengeReply  challengeReply,
	                    SmxServiceType serviceType)
	{
		boolean isDebugBuild = "release".toLowerCase().contains("debug");
		if (isDebugBuild) smxLogUseLogcat = true;

		if ((strPassword == null) || (strPassword.isEmpty()))
		{
			smxLog(TAG, ">>> WARNING: password is null or empty in SmxAuthorize (continuing anyway) !!");
		}

		selectServiceManager(smxType);  // Set Smx type... make sure before any async tasks get started

		mRequestCode          = request;
		mLastRequestCode      = request;
		mController           = controller;
		mService              = serviceType;
		mSelectedAccessPoint  = selectedAccessPoint;
		mIsTunnelActive       = isTunnelActive;

		// START with the first Smx in the list (by definition idx 0) on a new request
      	sSmxIdx = 0;

		mChallengeReply = challengeReply;

		String appType = "release";
		String appDesc = String.format("SmxAuthorize: Build type: %s", appType);
		Log.d(TAG, appDesc);

		// A null reply marks a fresh request. The previous SmxData, including any earlier
		// response, is replaced.
		if (challengeReply == null)
		{
			smxLog(TAG, "SmxAuthorize started for normal auth request.");

			mSmxData                        = new com.att.agnclient.vpnAuthorization.SmxData();
			mSmxData.mAxl_UserAccount       = (strUserAccount == null) ? "" : strUserAccount;
			mSmxData.mAxl_UserId            = (strUserId == null) ? "" : strUserId;
			mSmxData.mAxl_UserPassword      = (strPassword == null) ? "" : strPassword;
			mSmxData.mAxl_UserNewPassword   = (strNewPassword == null) ?
					                          "" : strNewPassword;
		}
		else
		{
			smxLog(TAG, "SmxAuthorize started for challenge reply.");

			// SmxData was initialized for the initial request.

			if (mSmxData == null)
			{
				smxLog(TAG, "ERROR:  SmxData was NULL while processing a challenge reply.");
			}
			else
			{
				// The reply goes into exactly one field: NEXT_CARD_CODE fills the card code, while
				// both PIN types fill the new PIN and clear the card code. Only NEW_PIN_LAST sets
				// isPinLast.
				if (mChallengeReply.getType() == ChallengeType.NEXT_CARD_CODE)
				{
					mSmxData.mAxl_UserNextCardCode = mChallengeReply.getReply();
					mSmxData.mAxl_UserNewPin       = "";
					mSmxData.isPinLast             = false;

					smxLog(TAG, "Challenge Reply Next Card Code = ********");
				}
				else if (mChallengeReply.getType() == ChallengeType.NEW_PIN)
				{
					mSmxData.mAxl_UserNextCardCode = "";
					mSmxData.mAxl_UserNewPin       = mChallengeReply.getReply();
					mSmxData.isPinLast             = false;

					smxLog(TAG, "Challenge Reply New PIN = ********");
				}
				else if (mChallengeReply.getType() == ChallengeType.NEW_PIN_LAST)
				{
					mSmxData.mAxl_UserNextCardCode = "";
					mSmxData.mAxl_UserNewPin       = mChallengeReply.getReply();
					mSmxData.isPinLast             = true;

					smxLog(TAG, "Challenge Reply New PIN = ********");
				}
				else
				{
					smxLog(TAG, "ERROR:  Invalid challenge reply, Type: " + mChallengeReply.getType());
				}
			}
		}

		// The stored session is matched against the key "account.userId". For account "a" and user
		// "u", the key "a.u" must equal sessionInfo.user exactly. If it matches and the session
		// was not password-based, the stored token replaces the password. isSessionToken then
		// tells the success path to reuse that token for the gateway.
		SessionInfo sessionInfo = AppSettings.getSessionInfo();
		if (sessionInfo != null) {
			if (sessionInfo.user.compareTo(mSmxData.mAxl_UserAccount+"."+mSmxData.mAxl_UserId) == 0) {
				if (sessionInfo.isPassword() == false) {
					mSmxData.mAxl_UserPassword = sessionInfo.getSession_token();
					mSmxData.isSessionToken = true;

				}
			}
		}

		// mWifiEntryType is true only for an access point in the Att category. With no access
		// point, both it and misWifi are false.
		if(mSelectedAccessPoint == null) {
			mSmxData.mWifiEntryType = false;
		}else{
			if(mSelectedAccessPoint.getCategory() == hotspotCategory.Att){
				mSmxData.mWifiEntryType = true;
			}else{
				mSmxData.mWifiEntryType = false;
			}
		}

		// misWifi is true for a Partner hotspot, or for an Att hotspot when a logoff URL is
		// configured.
		if(mSelectedAccessPoint == null){
			mSmxData.misWifi = false;
		}else{
			if(((mSelectedAccessPoint.getCategory() == hotspotCategory.Partner)) ||
					((mSelectedAccessPoint.getCategory() == hotspotCategory.Att) && (AppSettings.getLogoffUrl() != ""))){
				mSmxData.misWifi = true;
			}else{
				mSmxData.misWifi  = false;
			}
		}

		smxLog(TAG, "****** SmxAuthorize: ");
		smxLog(TAG, "requestCode: "            + mRequestCode);
		smxLog(TAG, "smxType: "                + smxType);
		smxLog(TAG, "service: "                + mService);
		smxLog(TAG, "selectedAccessPoint: "    + ((mSelectedAccessPoint == null) ? "(None)" : mSelectedAccessPoint.getSSID()));
		smxLog(TAG, "mAxl_UserAccount: "         + mSmxData.mAxl_UserAccount);
		smxLog(TAG, "mAxl_UserId: "              + mSmxData.mAxl_UserId);
		smxLog(TAG, "mAxl_UserPassword: **********");

		// Note: For non-password change requests, mAxl_UserNewPassword will be an empty string ("").
		if (mSmxData.mAxl_UserNewPassword != null)
		{
			smxLog(TAG, "mAxl_UserNewPassword: "     +
					(mSmxData.mAxl_UserNewPassword.length() > 0 ? "********" : ""));

		}

		smxLog(TAG, "Service Type: " + serviceType);

		mIsBusy            = false;

		// The stored MDM device id is cleared when this user differs from the last user that
		// completed initial SM auth, compared case-insensitively. It is kept if this app is
		// already an active device administrator.
		String appName = mSmxData.mAxl_UserAccount+"."+mSmxData.mAxl_UserId;
		String appLower = appName.toLowerCase();

		if(!appLower.equals(AppSettings.getDoneInitialSMAuthUser().toLowerCase())) {

		   if (!isMDMActiveLocally()) {
			   AppSettings.clearMDMDeviceId();
		   }

		}
	}

	/**
	 * Returns the last instance that entered doGetVpnAuthorization, or null before any has. The
	 * field is not cleared when that request ends.
	 */
	public static SmxAuthorize getCurrentRunning(){
		return instance;
	}

	/**
	 * Challenge-reply form: the reply text is also passed as the password, so challengeReply must
	 * not be null. No controller is attached.
	 */
	public SmxAuthorize(SmxServerType   smxType,
	                    RequestCode     request,
	                    AccessPoint selectedAccessPoint,
	                    boolean         isTunnelActive,
	                    String          strUserAccount,
	                    String          strUserId,
	                    ChallengeReply  challengeReply,
	                    SmxServiceType serviceType)
	{
		this(smxType, request, selectedAccessPoint, null, isTunnelActive, strUserAccount, strUserId,
				challengeReply.getReply(), null, challengeReply, serviceType);
	}

	/**
	 * Credentials form for authorization or password change. strNewPassword only matters for
	 * CHANGE_PASSWORD, and no controller is attached.
	 */
	public SmxAuthorize(SmxServerType   smxType,
	                    RequestCode     request,
	                    AccessPoint selectedAccessPoint,
	                    boolean         isTunnelActive,
	                    String          strUserAccount,
	                    String          strUserId,
	                    String          strPassword,
	                    String          strNewPassword,
	                    SmxServiceType serviceType)
	{
		this(smxType, request, selectedAccessPoint, null, isTunnelActive, strUserAccount, strUserId,
				strPassword, strNewPassword, null, serviceType);
		if ("release".toLowerCase().contains("debug")) smxLogUseLogcat = true;
	}

	public ConnectionStatus.CompletionCode 		getCompletionCode() 	{ return mCompletionCode;	}
	public RequestCode                          getLastRequest()        { return mLastRequestCode; }
	public SmxServerType                        getServiceManagerType() { return mServerType;}
	/**
	 * Because selectServiceManager advances sSmxIdx after choosing, this returns the entry that
	 * follows the address last returned, wrapping to 0 at the end of the list.
	 */
	public String                               getSmxIP()              { return mSmxArray[sSmxIdx];};
	public ConnectionStatus.ErrorCode           getLastError()          { return mLastError;	}
	public String						        getReasonCode()     	{ return mReasonCode;	}

	public String                               getChallengePrompt()    { return mChallengePrompt; }
	public ChallengeType                        getSmxChallenge()       { return mSmxChallenge; }

	public static com.att.agnclient.vpnAuthorization.SmxData getSmxData() { return mSmxData; }

	/**
	 * Only affects the current shared SmxData; before any request has created one, it does
	 * nothing.
	 */
	public static  void    setDualAccess(Boolean daul)
	{
		if (mSmxData != null)
		{
			mSmxData.mAxl_Daul_Access_Mode = daul;
		}
	}

	/**
	 * Runs off the UI thread. For a password change, the progress dialog is requested first and
	 * reachability is checked before authorizing. The return value is mIsBusy, which
	 * doGetVpnAuthorization sets back to false when it finishes.
	 */
	@Override
	protected Boolean doInBackground(Void... v)
	{
		smxLog("pw", "onDialog done is called");
		if (mRequestCode == RequestCode.CHANGE_PASSWORD) {
			this.publishProgress(State.AUTH_CHANGING_PW);
			doChangePassWord();
		} else {
			doGetVpnAuthorization();
		}
		return mIsBusy;
	}

	@Override
	protected void onProgressUpdate(ConnectionStatus.State... state) {
		super.onProgressUpdate(state);
		State s = state[0];
		switch (s){
			case AUTH_CHANGING_PW:
				if (mRequestCode == RequestCode.CHANGE_PASSWORD) {
					NDHomeActivity activity = NDHomeActivity.getInstance();
					if (activity != null) {
						activity.showProgressDialog("ChangePasswordDialog", "Changing password ...");
					}
				}
				break;
			// The background thread is waiting in block() at this point, so unblock() has to be
			// reached somehow. enableMDM is posted to the activity; with no activity, the admin
			// state is read here and the waiter is released at once.
			case AUTH_REQUESTING_MDM:
				Log.d(TAG, "onProgressUpdate: AUTH_REQUESTING_MDM");
				if (NDHomeActivity.getInstance() != null) {
					NDHomeActivity.getInstance().runOnUiThread( new Runnable() {
						@Override
						public void run() {
							NDHomeActivity.getInstance().enableMDM();
						}
					});
				}
				else {
					smxLog(TAG, "*** NDHomeActivity is NULL:  updateVpnConnectionStatus (State = " + s + ") ***");
					isActionSuccess = isMDMActiveLocally();
					unblock();
				}
				break;
			default:
				smxLog(TAG, "progress update is " + s);
		}
	}
	@Override
	protected void onPostExecute(Boolean isBusy){
		smxAuthClientCompleted(isBusy);
	}

	/**
	 * Runs one request to completion on the calling thread. It resets the result fields, builds
	 * the packet, and loops over service managers until the completion code leaves NOT_READY. It
	 * then maps the reply, records a successful user, and runs the MDM step. Results are left in
	 * the fields read by the getters and by smxAuthClientCompleted.
	 */
	public void doGetVpnAuthorization()
	{
		instance = this;
		trace.TRACE(TAG, "*** SmxAuthorize executing request " + mRequestCode);

		// Clears results from any earlier run of this instance so a retry cannot report stale
		// codes.
		mLastError                = ConnectionStatus.ErrorCode.NO_ERROR;
		mReasonCode               = "";
		mSmxChallenge             = ChallengeType.NONE;
		mChallengePrompt          = "";
		mCompletionCode           = CompletionCode.NOT_READY;

		Context myContext = AGNCApp.getInstance().getApplicationContext();

		// A second call while one is running does nothing except log. The result fields keep the
		// values just reset above.
		if (mIsBusy)
		{
			smxLog(TAG,	"### SmxAuthorize is busy. The " + mRequestCode + " operation has been terminated. ###" + "\r\n");
		}
		else
		{
			mIsBusy = true;

			// responseBuffer wraps the response array held in mSmxData. The bytes SmxHTTP writes
			// there are the ones ParseResponsePacket later reads through the same SmxData.
			com.att.agnclient.vpnAuthorization.SmxResponse mSMResponse = mSmxData.mSMResponse;

			ByteBuffer responseBuffer = ByteBuffer.wrap(mSMResponse.response_buffer);
			mIoBuf = ByteBuffer.wrap(mAxl_ReqBuffer);

			mProtocolUnit = new SmxProtocolUnit(mService, mAxl_SessionData, mIoBuf, mSmxData);

			int reqLen = 0;
			try {
				reqLen = mProtocolUnit.BuildAuthRequestPacket();

				// The buffer is rewrapped to the built length so the dump and the posts see only
				// reqLen bytes of the shared backing array.
				mIoBuf = ByteBuffer.wrap(mAxl_ReqBuffer, 0, reqLen);
				mIoBuf.position(0);

				trace.TRACE_DUMP("Auth request packet built: " + reqLen + " bytes.", mIoBuf.array(), 0,reqLen - 1, true, true);

				// For password change, TUNNEL must be DOWN.
				if ((mIsTunnelActive == true) && (mRequestCode == RequestCode.CHANGE_PASSWORD))
				{
					// Password cannot be changed while the VPN tunnel is active.

					mCompletionCode = CompletionCode.FAILED;
					mLastError      = ErrorCode.AUTH_PASSWORD_CHANGE_NOT_PERMITTED_TUNNEL_ACTIVE;
					mReasonCode     = myContext.getString(com.att.wificlient.R.string.err_password_change_not_permitted);
				}
			}
			catch (UnsupportedEncodingException e) {
				EventLog.getInstance().writeLn(TAG, "Exception in SmxAuthorize thrown by BuildAuthRequestPacket:\n" + e.getLocalizedMessage(), true);
				mCompletionCode = CompletionCode.FAILED;
				mLastError      = ErrorCode.AUTH_CLIENT_INTERNAL_ERROR;
				mReasonCode     = myContext.getString(com.att.wificlient.R.string.err_internal_auth_error);
			}

			// Only a packet that was built without error and not rejected by the tunnel check
			// reaches the network loop.
			if (mCompletionCode == CompletionCode.NOT_READY)
			{
				if (reqLen > 0)
				{   // Tries the service managers in turn until one answers or all have been tried.
					int stat = -1;
					// Counts posts. When attempt number mSmxArray.length gets no reply, the loop
					// stops with AUTH_HOST_UNREACHABLE. For example, with the five production US
					// addresses, the fifth empty reply ends it.
					int smxAttempt = 0;
					while (mCompletionCode == CompletionCode.NOT_READY)
					{
						smxAttempt++;

						// Clearing status and buffer first keeps a previous attempt's reply from
						// being read as this one's.
						mSmxData.mSMResponse.clear_status();
						mSmxData.mSMResponse.clear_buffer();

						// selectServiceManager is called again on each attempt. A stored
						// successful address is preferred; otherwise a random index is drawn each
						// time.
						String smxIP = selectServiceManager(mServerType);
						
						// The EE30 path is appended to the address, and the port is given to
						// SmxHTTP separately.
						SmxHTTP httpClient =
								new SmxHTTP(smxIP + "/EE30", mSmxPort);

						smxLog(TAG, String.format("SmxAuthorize attempt %d Smx: %s...", smxAttempt, smxIP), true);

						// The view is rewound before every post so each attempt sends the whole
						// packet from byte 0.
						mIoBuf = ByteBuffer.wrap(mAxl_ReqBuffer, 0, reqLen);
						mIoBuf.position(0);

						mSmxData.mSMResponse.response_length = httpClient.post(mIoBuf, reqLen, responseBuffer);

						if (mSmxData.mSMResponse.response_length == 0)
						{
							smxLog(TAG, "...no response from SMX");

							if (smxAttempt==mSmxArray.length)
							{
								mCompletionCode = CompletionCode.FAILED;
								mLastError = ErrorCode.AUTH_HOST_UNREACHABLE;
							}
							// The completion code is still NOT_READY unless this was the last
							// allowed attempt, so the loop tries again.
							continue;  // Re-test while() condition
						}

						smxLog(TAG, "...SMX Returned response (" + mSmxData.mSMResponse.response_length + ") bytes", true);

						// Replies at or above SMX_MAX_RESPOSE_BUFFER_LEN are never parsed; they
						// end the request with AUTH_SMX_DATA_OVERRUN.
						if (mSmxData.mSMResponse.response_length < SmxData.SMX_MAX_RESPOSE_BUFFER_LEN) // use the maximum instead of actual buffer[] size for detection
						{
							stat = mProtocolUnit.ParseResponsePacket();

							smxLog(TAG, "stat = " + stat + " after ParseResponsePacket");
						}
						else
						{
							mCompletionCode = CompletionCode.FAILED;
							mLastError = ErrorCode.AUTH_SMX_DATA_OVERRUN;

						}

						// Status code 0 counts as success only if nothing above has already failed
						// the attempt.
						if ((mCompletionCode == CompletionCode.NOT_READY) && (mSmxData.mSMResponse.status_code == 0))
						{
							smxLog(TAG, "SM Auth status code = 0 (OK). Setting CompletionCode.COMPLETED");
							mCompletionCode = CompletionCode.COMPLETED;

							// Long-Lived Session Token processing
							if ((mSmxData.mSessionInfo.user != null) &&
								(mSmxData.mSessionInfo.getSession_token() != null))
							{
								smxLog(TAG, "Storing session info...");
								AppSettings.setSessionInfo(mSmxData.mSessionInfo);
							}

							// Use Session token to connect to gateway
							if (mSmxData.isSessionToken)
							{
								// storedSessionInfo may be the one saved just above. Its token
								// bytes and their length become the gateway session token.
								SessionInfo storedSessionInfo = AppSettings.getSessionInfo();
								mSmxData.mAxl_SessionToken       = storedSessionInfo.getSession_token().getBytes();
								mSmxData.mAxl_SessionTokenLength = storedSessionInfo.getSession_token().getBytes().length;

								smxLog("SM_TEST: use stored session token to connect to gateway");
								smxLog("SM_TEST: session token length: " + mSmxData.mAxl_SessionTokenLength);
							}

							// Tunnel Server List processing
							if ((mCompletionCode == CompletionCode.COMPLETED) &&
								((mService == SmxServiceType.VPN_DEFAULT) ||
								 (mService == SmxServiceType.VPN_IPSEC)   ||
								 (mService == SmxServiceType.VPN_IPSEC_DA)||
								 (mService == SmxServiceType.VPN_SSL)     ||
								 (mService == SmxServiceType.VPN_SSL_DA)))
							{
								// Both IPV4 and IPV6 Tunnel Servers are both empty, Error happening.
								if ((mSmxData.mAxl_TunnelServer.isEmpty()) && (mSmxData.mAxl_TunnelServer_Ipv6.isEmpty()))
								{
									smxLog(TAG, "Error: SMX returned no valid tunnel servers");
									mCompletionCode = CompletionCode.FAILED;
									mLastError      = ErrorCode.AUTH_NO_VALID_TUNNEL_SERVERS;
								}
								else
								{
									// Even only one kind of server is not empty, randomize it.

									smxLog(TAG, "Tunnel Server List, before randomize:");
									smxLog(TAG, mSmxData.toString());

									mSmxData.randomizeTunnelServerList(false);
									mSmxData.randomizeTunnelServerList(true);

									smxLog(TAG, "Tunnel Server List, AFTER randomize:");
									smxLog(TAG, mSmxData.toString());
								}
							}

							// mDaul_Access_Mode processing
							SmxProtocolUnit.SmxServiceType vpn_Service = mService;

							// MBL_DEFAULT_SVC defers to the service named in the reply's
							// mMBLDefaultService, so dual access follows the actual VPN type. For
							// example, MBL_DEFAULT_SVC with mMBLDefaultService VPN_SSL_DA sets
							// dual access to true.
							if(mService == SmxProtocolUnit.SmxServiceType.MBL_DEFAULT_SVC) {
								vpn_Service = mSmxData.mMBLDefaultService;
							}
							boolean isDualMode = ((vpn_Service == SmxServiceType.VPN_IPSEC_DA) ||
									(vpn_Service == SmxServiceType.VPN_SSL_DA));

							mSmxData.mAxl_Daul_Access_Mode = isDualMode;

						}
						else if ((mCompletionCode == CompletionCode.FAILED) &&
								 (mLastError == ErrorCode.AUTH_SMX_DATA_OVERRUN))
						{
							// The code is already FAILED, so the continue ends the loop instead of
							// retrying.
							mReasonCode = "App memory limits exceeded during authorization.  Please contact support.";
							smxLog(TAG, "SMX_DATA_OVERRUN ERROR:  Smx returned " + mSmxData.mSMResponse.response_length + " bytes in EE31 when maximum expected was 65535", true);
							continue;  // Re-test while() condition
						}
						else if (mSmxData.mSMResponse.status_code == (byte) 0x80)
						{
							smxLog(TAG, "Service Manger detected syntax/edit error in request" + stat);
							mCompletionCode = CompletionCode.FAILED;

							// The cached session token is dropped so the user is prompted for a password next time.
							mLastError      = ErrorCode.AUTH_UNABLE_TO_PARSE_RESPONSE;

							if (AppSettings.getSessionInfo() != null)
							{
								AppSettings.setSessionInfo(null);
							}
						}
						else if ((mSmxData.mSMResponse.status_code == (byte) 0xFF) ||
								 (mSmxData.mAxl_RequestIndicator == 0x11) ||
								 (mSmxData.mAxl_RequestIndicator == 0x12))
						{
							smxLog(TAG, "Service Manger returned status_code: " + mSmxData.mSMResponse.status_code);
							mCompletionCode = CompletionCode.FAILED;
							mReasonCode = mSmxData.mSMResponse.reason_code;

							smxLog(TAG, "mReasonCode = '" + mReasonCode + "'");

							// The raw reason code is logged before translation; only the
							// translated text reaches the user.
							mReasonCode = Messages.translateReplyMessage(mReasonCode);

							// Make sure we display any required services configured in the Admin portal.
							if (((mSmxData.mSMResponse.cfg_failure_data != null)) && (mSmxData.mSMResponse.cfg_failure_data.isEmpty() == false))
							{
								mReasonCode += "This feature (" + mSmxData.mSMResponse.cfg_failure_data+ ") is required by your service administrator.";
							}

							if ((mSmxData.mAxl_RequestIndicator == 0x11) || (mSmxData.mAxl_RequestIndicator == 0x12))
							{
								// Smx has encountered a challenge
								mCompletionCode = CompletionCode.IN_PROGRESS;
								// IN_PROGRESS ends the loop without counting as a failure. The
								// translated reason becomes the status message, and
								// smxAuthClientCompleted leaves it in place.
								mCompletionStatusMessage = mReasonCode;

								// Indicator 0x11 maps to NEXT_CARD_CODE and 0x12 to NEW_PIN;
								// NEW_PIN_LAST is never chosen here.
								mSmxChallenge = (mSmxData.mAxl_RequestIndicator == 0x11) ? ChallengeType.NEXT_CARD_CODE : ChallengeType.NEW_PIN;
								mChallengePrompt = mSmxData.mAxl_ChallengeText;

								smxLog(TAG, "mSmxData.mAxl_RequestIndicator: " + mSmxData.mAxl_RequestIndicator + ".");
							}
							else
							{
								byte returnCode = mSmxData.mSMResponse.return_code;
								smxLog(TAG, "Handling return_code" + mSmxData.mSMResponse.return_code);

								// Return codes for bad or revoked credentials, an expired
								// password, not-authorized users and session-token problems also
								// drop the stored session info, so the next attempt cannot reuse
								// the token. Communication errors, server-internal errors and
								// unknown codes keep it.
								switch (returnCode)
								{
									case 0x04:
									case 0x28:
									{
										mLastError = ErrorCode.AUTH_CREDENTIALS_INVALID;

										if (AppSettings.getSessionInfo() != null) {
											AppSettings.setSessionInfo(null);
										}
										break;
									}

									case 0x08:
									{
										mLastError = ErrorCode.AUTH_CREDENTIALS_PWD_INVALID;

										if (AppSettings.getSessionInfo() != null) {
											AppSettings.setSessionInfo(null);
										}
										break;
									}

									case 0x18:
									case 0x1C:
									{
										mLastError = ErrorCode.AUTH_USER_ID_REVOKED;

										if (AppSettings.getSessionInfo() != null) {
											AppSettings.setSessionInfo(null);
										}
										break;
									}

									case 0x0C:  // Password expired
									{
										mLastError = ErrorCode.AUTH_PASSWORD_EXPIRED;

										if (AppSettings.getSessionInfo() != null) {
											AppSettings.setSessionInfo(null);
										}
										break;
									}

									case 0x5D:
									case 0x5E:
									case 0x5F:
									case 0x71:
									case 0x70:
									{
										mLastError = ErrorCode.AUTH_SESSION_TOKEN_ERROR;

										if (AppSettings.getSessionInfo() != null) {
											AppSettings.setSessionInfo(null);
										}
										break;
									}
									case 0x0D:  // Unexpected
									{
										smxLog(TAG, "INTERNAL ERROR:  AUTH_CHALLENGE was not correctly handled.");
										mLastError = ErrorCode.AUTH_CLIENT_INTERNAL_ERROR;
										break;
									}
									case 0x20:
									case 0x21:
									case 0x53:
									{
										mLastError = ErrorCode.AUTH_COMMUNICATION_ERROR;
										break;
									}

									case 0x14:
									case 0x19:
									{
										// The error depends on access type: Internet access, or a
										// device without VPN support, gets
										// AUTH_USER_NOT_AUTHORIZED_INT; every other case gets
										// AUTH_USER_NOT_AUTHORIZED_VPN.
										if(AppSettings.getAccessType() == AGNCApp.AccessType.INTERNET || !VpnEventMonitor.deviceSupportsVpn()){
											mLastError = ErrorCode.AUTH_USER_NOT_AUTHORIZED_INT;
										}else{
											mLastError = ErrorCode.AUTH_USER_NOT_AUTHORIZED_VPN;
										}
										// Unlike the other return codes, this clears the
										// translated reason to null.
										mReasonCode = null;
										if (AppSettings.getSessionInfo() != null) {
											AppSettings.setSessionInfo(null);
										}
										break;
									}
									case 0x57:
									case 0x59:
									case (byte) 0xFF:
									{
										mLastError = ErrorCode.AUTH_SERVICE_MANAGER_INTERNAL_ERROR;

										break;
									}

									default:
									{
										mLastError = ErrorCode.AUTH_GENERAL_AUTHORIZATION_FAILURE;
										break;
									}
								}
							}
						}
						else
						{
							// Any status other than 0, 0x80 or 0xFF, with no challenge indicator,
							// fails here.
							smxLog(TAG, "Unknown Service Manager status code: " + mSmxData.mSMResponse.status_code);
							mCompletionCode = CompletionCode.FAILED;
							mLastError = ErrorCode.AUTH_UNKNOWN_SERVICE_MANAGER_STATUS;
						}
					}

					smxLog(TAG, "Authorize completed...");
				}
				else
				{
					// A zero build length leaves nothing to send and is reported as an unreachable
					// host.
					smxLog(TAG, "Internet not connected.  Unable to reach SMX.");
					mCompletionCode = CompletionCode.FAILED;
					mLastError = ErrorCode.AUTH_HOST_UNREACHABLE;
				}
			}
			else
			{
				smxLog(TAG, "Unexpected completion code. Was expecting CompletionCode.NOT_READY and received CompletionCode."
				         + mCompletionCode);
			}

			// Update last SMX success.
			if ((mCompletionCode == CompletionCode.COMPLETED) &&
			    (mLastError      == ErrorCode.NO_ERROR))
			{
				smxLog(TAG, "Successful SMX auth");

				if (mSmxData != null)
				{
					smxLog(TAG, "Storing initial SMX auth");
					// The key is the trimmed "account.userId". The constructor compares it
					// case-insensitively with the next user when deciding whether to clear the MDM
					// device id.
					String str = mSmxData.mAxl_UserAccount.trim() + "." + mSmxData.mAxl_UserId.trim();
					AppSettings.setDoneInitialSMAuth(str, true);
				}
			}

			// Password changes skip MDM. The MDM step can still turn a COMPLETED result into
			// FAILED, and it may block this thread while the user is asked to enable admin mode.
			if ((mCompletionCode == CompletionCode.COMPLETED) &&
			    (mLastError      == ErrorCode.NO_ERROR) &&
                (mRequestCode != RequestCode.CHANGE_PASSWORD))
			{

				smxLog(TAG,"Performing MDM register and policy check...");
				doMDMRegisterandPolicyCheck();
				smxLog(TAG,"Back from MDM register and policy check...");
			}

			// Cleared before logging, so doInBackground returns false for every request that got
			// past the busy check.
			mIsBusy = false;

			String completionString = "SmxAuthorize done.  CompletionCode: " + mCompletionCode;
			// Error details are appended only when the request did not complete and an error code
			// was set; an IN_PROGRESS challenge still logs as no error.
			if ((mCompletionCode != CompletionCode.COMPLETED) &&
			    (mLastError      != ErrorCode.NO_ERROR))
			{
				completionString += "  Error: " + mLastError + "  Reason: " + mReasonCode;
			}
			else
			{
				completionString += " No error!";
			}


			smxLog(TAG, completionString, true);

			// The response summary is dumped only after a COMPLETED request.
			if (mCompletionCode == CompletionCode.COMPLETED)
			{
				logSmxData();
			}
			else
			{
				smxLog(TAG, "CompletionCode." + mCompletionCode + " after SMX Authorize");
			}
		}
	}

	/**
	 * UI-thread follow-up with the busy flag returned by doInBackground. A normal run sets a
	 * default status message for the final code and, for password changes, always pushes a rebuilt
	 * message to the Controller.
	 */
	public void smxAuthClientCompleted(Boolean stat) {
		Context myContext = AGNCApp.getInstance().getApplicationContext();

		if (stat == false) {
			switch (mCompletionCode) {
				case COMPLETED:
					// A message that is already set, such as a challenge's translated reason, is
					// kept. IN_PROGRESS and NOT_READY have no case and leave the message
					// untouched.
					if ((mRequestCode == RequestCode.AUTH_REQUEST) && (mCompletionStatusMessage.equals(""))) {
						mCompletionStatusMessage = myContext.getString(com.att.wificlient.R.string.msg_smx_auth_req_succeeded);
					} else if ((mRequestCode == RequestCode.CHANGE_PASSWORD) && (mCompletionStatusMessage.equals(""))) {
						mCompletionStatusMessage = myContext.getString(com.att.wificlient.R.string.msg_smx_pwd_chg_succeeded);
					}
					break;
				case FAILED:
					if ((mRequestCode == RequestCode.AUTH_REQUEST) && (mCompletionStatusMessage.equals(""))) {
						mCompletionStatusMessage = myContext.getString(com.att.wificlient.R.string.msg_smx_auth_req_failed);
					} else if ((mRequestCode == RequestCode.CHANGE_PASSWORD) && (mCompletionStatusMessage.equals(""))) {
						mCompletionStatusMessage = myContext.getString(com.att.wificlient.R.string.msg_smx_pwd_chg_failed);
					}
					break;
				case CANCELED:
					mCompletionStatusMessage = myContext.getString(com.att.wificlient.R.string.msg_smx_auth_operation_canceled);
					break;
			}

			if (mCompletionCode == CompletionCode.CANCELED) {
				smxLog(TAG, "SMX Authorize was canceled.");
			} else {
				smxLog(TAG, "SMX Authorize succeeded.");
			}
		} else {
			// The busy branch only logs. Neither branch actually sends anything to mController.
			if (mCompletionCode == CompletionCode.CANCELED) {
				mIsBusy = false;
				smxLog(TAG, "SMX Authorize was canceled.");
			} else {
				if (mController == null) {
					smxLog(TAG, "SmxAuthorize is busy.  Controller is null, so no busy message was sent.");
				} else {
					smxLog(TAG, "SmxAuthorize is busy. Busy message sent to Controller.");
				}
			}
		}

		// Report the password change result to the UI.
		if (mRequestCode == RequestCode.CHANGE_PASSWORD) {

			// For a password change, the message is always rebuilt, replacing the one from the
			// switch above. A failure appends the reason text when the error is a general
			// authorization failure, and the error code's name otherwise.
			if (mCompletionCode != null) {
				switch (mCompletionCode) {
					case COMPLETED:
						mCompletionStatusMessage = myContext.getString(com.att.wificlient.R.string.msg_smx_pwd_chg_succeeded);
						break;
					case FAILED:
						mCompletionStatusMessage = myContext.getString(com.att.wificlient.R.string.msg_smx_pwd_chg_failed);
						if ((mLastError != null) && ((mLastError == ErrorCode.AUTH_GENERAL_AUTHORIZATION_FAILURE) ||
								 (mLastError.toString() == ""))) {
							mCompletionStatusMessage += ((mReasonCode != null) ? mReasonCode.toString() : "");
						} else {
							mCompletionStatusMessage += ((mLastError != null) ? mLastError.toString() : "");
						}
						break;
					case CANCELED:
						mCompletionStatusMessage = myContext.getString(com.att.wificlient.R.string.msg_smx_auth_operation_canceled);
						break;
				}
			}
			// Reached for every password change, whatever the outcome.
			Controller.getInstance().updateUIChangePW(mCompletionStatusMessage);
		}
	}

	
	/**
	 * Rebuilds the address list for smxType, or uses the single override address. It picks the
	 * stored last-successful address if it is in the list, or a random index if none is stored. It
	 * returns the chosen address and advances sSmxIdx past it. For example, with five entries and
	 * the stored address at index 4, it returns entry 4 and leaves sSmxIdx at 0.
	 */
	public String selectServiceManager(SmxServerType smxType)
	{
		mMethodCallCount++;

		// Only replaces the remembered type; a null smxType on a later call therefore sets it to
		// null.
		if ((mServerType == null) || (smxType != mServerType))
		{
			mServerType = smxType;
		}

		if (mServerType == SmxServerType.DEV_SMX)
		{
			mSmxArray = new String[]{mSmxDevIP};
		}
		else if (mServerType == SmxServerType.QA_SMX)
		{
			mSmxArray = new String[]{mSmxQa4IP,mSmxQa5IP,mSmxQa6Ip,mSmxQa7Ip,mSmxQA4IPv6};
		}
		else if (mServerType == SmxServerType.PROD_US_SMX)
		{
			mSmxArray = new String[]{mSmxProdUS21R,mSmxProdUS22R,mSmxProdUS25R,mSmxProdIPv6US23R,mSmxProdIPv6US24R};
		}
		else if (mServerType == SmxServerType.PROD_EMEA_SMX)
		{
			mSmxArray = new String[]{mSmxProdEmeaIP};
		}
		// A non-empty override replaces the whole list with one address, so every attempt goes to
		// it.
		if (!AppSettings.getSmxAddressOverride().isEmpty())
		{
			mSmxArray = new String[]{AppSettings.getSmxAddressOverride()};
		}
		
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
		// A stored value that matches no entry leaves sSmxIdx where it was, and no random index is
		// drawn.
		String sSmxNum = sPref.getString("mSuccessProbeIPAddress", null);

		if (sSmxNum != null)
		{
            for (int s=0; s < mSmxArray.length; s++)
            {
                if (mSmxArray[s].equals(sSmxNum))
                {
                    sSmxIdx = s;

                    // The stored address steers only the constructor call and the first attempt.
                    // From the third call on, it is removed, so later retries fall back to random
                    // choice.
                    if (mMethodCallCount > 2)
                    {
                        sPref.edit().remove("mSuccessProbeIPAddress").apply();
                    }
                    break;
                }
            }
        }
		else
		{
			// A single-entry list always uses index 0; longer lists start at a uniformly random
			// entry.
			sSmxIdx = mSmxArray.length > 1 ? (new SecureRandom()).nextInt(mSmxArray.length) : 0;
		}

		smxLog(TAG, String.format("Smx idx: %d, IP:%s (type: %s) selected.", sSmxIdx, mSmxArray[sSmxIdx], mServerType.toString()));

		String smxIP = mSmxArray[sSmxIdx];
		// The index is advanced after the address is taken, so getSmxIP reports the next entry.
		sSmxIdx++;
		sSmxIdx %= mSmxArray.length;
		return smxIP;
	}

	/**
	 * Uses this request's service and the server type fixed by the constructor.
	 */
	public String getDomain()
	{
		return getDomain(mService, mServerType);
	}
	
	
	/**
	 * Maps server type and service to a domain. INTERNET gets one domain and every other service
	 * gets the second. The two production types share the same pair. A null smxType throws
	 * NullPointerException from the enum switch.
	 */
	public static String getDomain(SmxProtocolUnit.SmxServiceType service, SmxServerType smxType)
	{
		String domain = "";
		switch(smxType)
		{
			case DEV_SMX:
				domain = (service == SmxProtocolUnit.SmxServiceType.INTERNET) ?
				new StringBuilder().append("w").append(".").append("com").toString() : new StringBuilder().append("u").append(".").append("com").toString();
				break;
			case QA_SMX:
				domain = (service == SmxProtocolUnit.SmxServiceType.INTERNET) ?
				new StringBuilder().append("s").append(".").append("com").toString() : new StringBuilder().append("t").append(".").append("com").toString();
				break;
			case PROD_US_SMX:
				domain = (service == SmxProtocolUnit.SmxServiceType.INTERNET) ?
				new StringBuilder().append("a").append(".").append("net").toString() : new StringBuilder().append("b").append(".").append("net").toString();
				break;
			case PROD_EMEA_SMX:
				domain = (service == SmxProtocolUnit.SmxServiceType.INTERNET) ?
				new StringBuilder().append("a").append(".").append("net").toString() : new StringBuilder().append("b").append(".").append("net").toString();
				break;
			default:
				domain = "";
				break;
		}
		return domain;
	}
	
	/**
	 * Called only after a COMPLETED request, so mSmxData holds a parsed reply.
	 */
	public void logSmxData()
	{
		smxLog(TAG, "Summary of response data returned by Service Manager:\n" + mSmxData.toString(), false);
	}

	private static final String TAG = "SMX_AUTHORIZE";

	/**
	 * Checks plain internet reachability with a probe request before posting the change. With no
	 * connection, it logs in through WISPr on a preferred hotspot for the duration of the request
	 * and logs off afterwards. Otherwise it fails with AUTH_HOST_UNREACHABLE without contacting
	 * any service manager.
	 */
	private void doChangePassWord(){
		URL url = null;
		HttpURLConnection urlc = null;
		Boolean isReachable = false;
		try {
			// A non-empty probe override replaces the built-in probe address.
			url = new URL(AppSettings.getProbeUrlOverride().isEmpty() ? "http://probe.example/probe.html" : AppSettings.getProbeUrlOverride());
			urlc = (HttpURLConnection) url.openConnection();
			// Connect waits at most 5000 ms. Only HTTP 200 counts as reachable; redirects and
			// other codes do not.
			urlc.setConnectTimeout(5000);
			urlc.connect();
			if(urlc.getResponseCode() == 200) {
				smxLog("test", "code is 200");
				isReachable = true;
			}else{
				smxLog("test", "code is not 200");
			}
		} catch (UnknownHostException e) {
			smxLog("test", e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			smxLog("test", e.toString());
			e.printStackTrace();
		}catch(Exception e){
			smxLog("test", e.toString());
		} finally {
			// Disconnects whenever a connection object was created, including after an exception.
			if(url != null && urlc != null){
				urlc.disconnect();
			}
		}
		smxLog("changepw", "is reachable is " + isReachable);
		if(isReachable){
			doGetVpnAuthorization();
		}else{
			// Only a preferred access point gets a temporary hotspot login. Any other case fails
			// immediately.
			if(( mSelectedAccessPoint != null ) && ( mSelectedAccessPoint.isPreferred() )){
				boolean isTmpCreated = createTemporaryWifiConnection();
				smxLog("changepw", "tmp internet is created " + isTmpCreated);
				if( isTmpCreated ){
					doGetVpnAuthorization();
					// Logoff runs after the request whatever its result; its outcome is only
					// logged.
					boolean isTmpDestroy = destroyTemporaryWifiConnection();
					smxLog("changepw", "tmp internet is destoryed " + isTmpDestroy);
				}else{
					mCompletionCode = ConnectionStatus.CompletionCode.FAILED;
					mLastError      = ConnectionStatus.ErrorCode.AUTH_HOST_UNREACHABLE;
				}
			}else{
				mCompletionCode = ConnectionStatus.CompletionCode.FAILED;
				mLastError      = ConnectionStatus.ErrorCode.AUTH_HOST_UNREACHABLE;
			}
		}

	}

	/**
	 * Logs in to the selected hotspot through WISPr with the account and user saved in default
	 * preferences. It returns false when there is no access point, the login fails, or any
	 * exception is thrown.
	 */
	private boolean createTemporaryWifiConnection()
	{
		boolean success = false;

		try
		{
			// A dummy password is passed to WISPr.

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
			String  account = sharedPref.getString("pref_account", "");
			String  user = sharedPref.getString("pref_user", "");
			String  userPW = "dummyPassword";


			if (mSelectedAccessPoint != null)
			{
				AGNCApp.AccessType accessType = AppSettings.getAccessType();
				// Maps the stored access type to a service login string; any type not listed falls
				// back to MBL_DEFAULT_SVC.
				String serviceType = (accessType == AGNCApp.AccessType.SSLT) ?
                        SmxProtocolUnit.SmxServiceType.VPN_SSL.loginString() :
                        (accessType == AGNCApp.AccessType.SSLT_DA) ?
                        SmxProtocolUnit.SmxServiceType.VPN_SSL_DA.loginString() :
                        (accessType == AGNCApp.AccessType.IPSEC) ?
                        SmxProtocolUnit.SmxServiceType.VPN_IPSEC.loginString() :
                        (accessType == AGNCApp.AccessType.IPSEC_DA) ?
                        SmxProtocolUnit.SmxServiceType.VPN_IPSEC_DA.loginString() :
                        (accessType == AGNCApp.AccessType.INTERNET) ?
                        SmxProtocolUnit.SmxServiceType.INTERNET.loginString() :
                         SmxProtocolUnit.SmxServiceType.MBL_DEFAULT_SVC.loginString();

				// The domain is always the INTERNET one for the stored server type, whatever the
				// access type picked above.
				SmxProtocolUnit.SmxServiceType service = SmxProtocolUnit.SmxServiceType.INTERNET;
				String Domain = SmxAuthorize.getDomain(service, AppSettings.getSmxServerType());

				try {
					SmartClient smartClient =
							new SmartClient(mSelectedAccessPoint,  account, user, userPW, serviceType, Domain);

					EventLog.getInstance().writeLn(TAG, String.format("Calling SmartClient.doWisprLoginRequest()."));
					success = smartClient.doWisprLogin();
				} catch (WisprException e) {
					EventLog.getInstance().writeLn(e.toString());
				}
			}
			else
			{
            	EventLog.getInstance().writeLn(TAG, "No selected access point in createTemporaryWifiConnection.");
			}
		}
		catch (Exception e)
		{
			EventLog.getInstance().writeLn(TAG, "Exception in createTemporaryWifiConnection: " + e.getLocalizedMessage());
		}

		return success;
	}

	/**
	 * Logs off WISPr on the access point held by Controller rather than on this task's
	 * mSelectedAccessPoint. It returns false if the logoff throws.
	 */
	private boolean destroyTemporaryWifiConnection()
	{
		boolean cancelSuccess     = false;

		smxLog(TAG, "Disconnecting the temporary V2 Wi-Fi connection");

		Controller currentController = Controller.getInstance();

		AccessPoint selectedAccessPoint = currentController.getSelectedAccessPoint();

		try
		{
			SmartClient smartClient = new SmartClient(selectedAccessPoint);
			cancelSuccess = smartClient.doWisprLogoff();
		}
		catch (WisprException e)
		{
			smxLog(TAG, "SmartClient logoff failed: " + e.toString());
		}

		return cancelSuccess;
	}
	
	/*
	 * Sends an EE32 user query to the service manager.
	 * */
	public void query() {
				
		// Shares the request buffer and the SmxData response with authorization. The reply is left
		// in mSmxData.mSMResponse without being parsed, and only a missing reply is logged.
		SmxResponse mSMResponse = mSmxData.mSMResponse;

		ByteBuffer responseBuffer = ByteBuffer.wrap(mSMResponse.response_buffer);
		mIoBuf = ByteBuffer.wrap(mAxl_ReqBuffer);

		mProtocolUnit = new SmxProtocolUnit(mService, mAxl_SessionData, mIoBuf, mSmxData);

		int reqLen = 0;
		try {
			// An encoding failure leaves reqLen at 0, which the branch below reports as a build
			// failure.
			reqLen = mProtocolUnit.buildQueryUserPacket();
			mIoBuf = ByteBuffer.wrap(mAxl_ReqBuffer, 0, reqLen);
			mIoBuf.position(0);
		} catch (UnsupportedEncodingException e) {
		}

		if (reqLen > 0) {
				mSmxData.mSMResponse.clear_status();
				mSmxData.mSMResponse.clear_buffer();

				// Counts toward mMethodCallCount like an authorization attempt and can clear the
				// stored successful address.
				String smxIP = selectServiceManager(mServerType);					

				SmxHTTP httpClient = new SmxHTTP(smxIP+"/EE32", mSmxPort);

				mIoBuf = ByteBuffer.wrap(mAxl_ReqBuffer, 0, reqLen);
				mIoBuf.position(0);
				mSmxData.mSMResponse.response_length = httpClient.post(mIoBuf, reqLen, responseBuffer);

				if (mSmxData.mSMResponse.response_length <= 0)
				{
					smxLog("ee32", "no response from server");
				}
		} else {
			smxLog("ee32", "failed to build packet");
		}
	}

	/**
	 * Called on the background thread. It waits on this object's monitor until unblock sets
	 * mUnblocked, then resets the latch for the next round. An interrupt ends the wait with the
	 * latch unchanged and returns to the caller, which then reads isActionSuccess.
	 */
	public synchronized void block()
	{
		smxLog("entered MDM block for vpn connection");
		try {
			while (!mUnblocked) {
				wait();
			}
			mUnblocked = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * notifyAll wakes the thread waiting in block(); setting the flag first keeps the wakeup if
	 * block has not started waiting yet.
	 */
	public synchronized void unblock()
	{
		smxLog("entered MDM unblock for vpn connection");
		mUnblocked = true;
		notifyAll();
	}

	/**
	 * Checked only for CHANGE_PASSWORD requests, which fail when it is true.
	 */
	private boolean mIsTunnelActive = false;

	/**
	 * True when this app's MDMAdminReceiver is an active device administrator.
	 */
	private boolean isMDMActiveLocally()
	{
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager)AGNCApp.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName compName = new ComponentName(AGNCApp.getInstance().getApplicationContext(), MDMAdminReceiver.class);
		return devicePolicyManager.isAdminActive(compName);
	}

	/**
	 * Acts on the reply's isRegRequired value. 0x01 asks the user for admin mode and registers
	 * through FCM. 0x00 may drop admin mode. 0x02 registers with the server without an id. Any
	 * failure sets FAILED with an MDM error and returns early. Other values then go through the
	 * policy sync below.
	 */
	private void doMDMRegisterandPolicyCheck()
	{
		smxLog(TAG, "Begin MDM register and policy check...");
		FCMListenerService register = FCMListenerService.getInstance();

		Log.d(TAG,"SMX isRegRequired: "+mSmxData.isRegRequired);

		// The UI thread is asked to enable admin mode, and this thread stays parked until unblock
		// is called.
		if(mSmxData.isRegRequired == (byte)0x01)
		{
			// Ask the user to enable device admin mode and wait until that is done.
			publishProgress(State.AUTH_REQUESTING_MDM);
			block();
            if (!isActionSuccess){
		    	mCompletionCode = ConnectionStatus.CompletionCode.FAILED;
                mLastError      = ErrorCode.MDM_FAILED_TO_ENABLE_ADMIN_MODE;
                mReasonCode     = "";
				smxLog(TAG,"MDM_FAILED_TO_ENABLE_ADMIN_MODE");
				return;
			}
			try
			{
				smxLog(TAG,"MDM register");
				// Registration runs only when the Play services check passes; if it does not pass,
				// nothing is registered and no failure is recorded.
				if(register.checkPlayService()) {
					Log.d(TAG, "doMDMRegisterandPolicyCheck: checkPlayService returned OK");
					register.register(mSmxData.mSMAuthId,
							mSmxData.mAxl_UserAccount,
							mSmxData.mAxl_UserId,
							mSmxData.mProjectId);
				}
			}
			catch (Exception ex)
			{
		    	mCompletionCode = ConnectionStatus.CompletionCode.FAILED;
                mLastError      = ErrorCode.MDM_FAILED_TO_REGISTER_TO_SERVER;
                mReasonCode     = ex.getLocalizedMessage();
				smxLog(TAG,"MDM: (after registar.register): " + ex.toString());
				return;
			}
		}
		else if (mSmxData.isRegRequired == (byte)0x00) {
			// un-register.
			if (!mSmxData.isMDMEnabled) {
				// With isRegRequired 0x00 and MDM disabled, this app's device-admin status is
				// removed if it is active.
				DevicePolicyManager devicePolicyManager = (DevicePolicyManager) AGNCApp.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName compName = new ComponentName(AGNCApp.getInstance().getApplicationContext(), MDMAdminReceiver.class);
				if (devicePolicyManager.isAdminActive(compName)) {
					devicePolicyManager.removeActiveAdmin(compName);
				}
				smxLog(TAG,"MDM disabled successfully");
			}
		} else if (mSmxData.isRegRequired == (byte) 0x02) {
			// register to server.
			try {
				smxLog(TAG,"Only Server register, with empty registration id");
				// Registers with the server using an empty registration id.
				register.registerToServer(mSmxData.mSMAuthId, mSmxData.mAxl_UserAccount,mSmxData.mAxl_UserId,"");
			}
			catch (Exception ex)
			{
		    	mLastError = ErrorCode.MDM_FAILED_TO_REGISTER_TO_SERVER;
		    	mCompletionCode = CompletionCode.FAILED;
                mReasonCode=  ex.getLocalizedMessage();
				smxLog(TAG,"MDM: (for 0x02): "  + ex.toString());
				return;
			}
		}
		
		// Policy sync runs only when settings came back and isRegRequired is neither 0x01 nor
		// 0x02, for example 0x00. After a 0x01 or 0x02 registration, nothing below runs.
		if(( mSmxData.mMDMSettings != null ) && ( mSmxData.isRegRequired != (byte)0x01 )&& ( mSmxData.isRegRequired != (byte)0x02 )){

			// Device attributes are pushed only when FFD0 reports a change for this project id.
			if(((FFD0) mSmxData.mMDMSettings).isMDMAttriChanged(register,mSmxData.mProjectId)){
				try{
					((FFD0) mSmxData.mMDMSettings).updateDeviceAttri(mSmxData.mSMAuthId,mSmxData.mAxl_UserAccount,mSmxData.mAxl_UserId);
				}
   			    catch (Exception ex){
   			    	
   			    	/* 
   			    	 * The failure is only fatal when the update carries a registration id and MDM is enabled.
   			    	 */

   			    	if( (((FFD0) mSmxData.mMDMSettings).updateContainsRegId()) && ( mSmxData.isMDMEnabled )){

	   			    	mLastError = ErrorCode.MDM_FAILED_TO_UPDATE_TO_SERVER;
	   			        mCompletionCode = CompletionCode.FAILED;
	   			        mReasonCode = ex.getLocalizedMessage();
	   			        smxLog(TAG,"MDM_FAILED_TO_UPDATE_TO_SERVER");
	   			        return;
   			    	}
   			    	else{
   			    		smxLog(TAG,"MDM_FAILED_TO_UPDATE_TO_SERVER");	
   			    	}
   			    }
			}
			
			// With MDM enabled, admin mode must still be active, and the policy check must pass
			// for the request to stay COMPLETED.
			if (mSmxData.isMDMEnabled){
				DevicePolicyManager devicePolicyManager = (DevicePolicyManager)AGNCApp.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName compName = new ComponentName(AGNCApp.getInstance().getApplicationContext(), MDMAdminReceiver.class);
				if(devicePolicyManager.isAdminActive(compName)){
					try {
                        // A true result from checkMDMSettings counts as a failed policy check.
                        if(((FFD0) mSmxData.mMDMSettings).checkMDMSettings(AGNCApp.getInstance(), devicePolicyManager,compName)){
                            mLastError = ErrorCode.MDM_FAILED_TO_ENABLE_POLICY_SETTINGS;
                            mCompletionCode = CompletionCode.FAILED;
                            mReasonCode = "you are required to change your password or encrypt device data";
                            smxLog(TAG,"MDM_FAILED_TO_ENABLE_POLICY_SETTINGS");
                            return;
                        } 
					}catch(Exception ex) {
                        mLastError = ErrorCode.MDM_FAILED_TO_ENABLE_POLICY_SETTINGS;
                        mCompletionCode = CompletionCode.FAILED;
                        mReasonCode = ex.getLocalizedMessage();
                        smxLog(TAG,"MDM_FAILED_TO_ENABLE_POLICY_SETTINGS");
                        return;
					}	
				}	
				else{
					// MDM is enabled in the reply but the app is not a device administrator, so
					// the request fails.
					mLastError = ErrorCode.MDM_FAILED_TO_ENABLE_ADMIN_MODE;
					mCompletionCode = CompletionCode.FAILED;
					mReasonCode = "";					
					smxLog(TAG,"MDM_FAILED_TO_ENABLE_ADMIN_MODE");
					return;
				}
			}		
			else{
				smxLog(TAG,"MDM is not enabled, ignore the FFD0 policy");
			}
		}
		else{
	       smxLog(TAG,"FFD0 is null, or DVC_REG_REQ is 0x01 or 0x02");
		}	
	}

	/**
	 * Each smxLog overload writes to the EventLog and, when smxLogUseLogcat is set, repeats the
	 * text to logcat at debug level.
	 */
	private void smxLog(String tag, String str)
	{
		eLog.writeLn(tag, str);

		if (smxLogUseLogcat)
		{
			Log.d(tag, str);
		}
	}


	/**
	 * Untagged form: the EventLog gets the text alone, while logcat uses this class's TAG.
	 */
	private void smxLog(String str)
	{
		eLog.writeLn(str);

		if (smxLogUseLogcat)
		{
			Log.d(TAG, str);
		}
	}


	/**
	 * The stamp flag is passed only to the EventLog.
	 */
	private void smxLog(String tag, String str, boolean stamp)
	{
		eLog.writeLn(tag, str, stamp);

		if (smxLogUseLogcat)
		{
			Log.d(tag, str);
		}
	}


	private void smxLog(String str, boolean stamp)
	{
		eLog.writeLn(str, stamp);

		if (smxLogUseLogcat)
		{
			Log.d(TAG, str);
		}
	}


	/**
	 * Byte arrays go to the EventLog as bytes; logcat gets them in the baToHex form, prefixed with
	 * the tag.
	 */
	private void smxLog(String tag, byte[] ba, boolean stamp)
	{
		eLog.writeLn(tag, ba, stamp);

		if (smxLogUseLogcat)
		{
			Log.d(TAG, String.format("%s - %s", tag, baToHex(ba)));
		}
	}

	/**
	 * The start and end bounds go to the EventLog. The logcat line prints the whole array in hex
	 * and only notes the bounds.
	 */
	private void smxLog(String tag, byte[] ba, int start, int end, boolean stamp)
	{
		eLog.writeLn(tag, ba, start, end, stamp);

		if (smxLogUseLogcat)
		{
			Log.d(TAG, String.format("%s - %s [start: %d, end %d]", tag, baToHex(ba), start, end));
		}
	}

	/**
	 * Formats a count followed by each byte as two lowercase hex digits and a space. For example,
	 * bytes 10 and -1 give "Bytes (2): 0a ff ". An empty array gives "*none*" after the count, and
	 * null gives "Bytes: NULL".
	 */
	private String baToHex(byte[] ba)
	{
		if (ba != null)
		{
			StringBuilder stringBuilder = new StringBuilder(String.format("Bytes (%d): ", ba.length));

			if (ba.length == 0)
			{
				stringBuilder.append("*none*");
			}
			else
			{
				for (byte b : ba)
				{
					stringBuilder.append(String.format("%02x", b) + " ");
				}
			}

			return stringBuilder.toString();
		}

		return "Bytes: NULL";
	}
}
