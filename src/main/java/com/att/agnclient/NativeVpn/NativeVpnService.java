/*
 * Runs as an Android service that brings up a VPN tunnel. connectVpn first checks that no tunnel
 * is active and settles which service type to request, using the user's access type and the stored
 * default. It then authorizes with the service manager through delegatedSmxAuthorize and tries the
 * returned tunnel servers one by one with each remaining protocol adapter through
 * delegatedConnectVpn. Authorization first looks for cellular or Wi-Fi Internet and can open a
 * temporary hotspot login through SmartClient; cancel, disconnect and a failed authorization log
 * off again. Each adapter outcome is a ResultCode whose RetryCode decides whether the next
 * adapter, the next tunnel server, or nothing more is tried, while the caller's ConnectionStatus
 * is filled in and Focus records are written along the way. The fields mServiceType, lastAdapter
 * and mSmxAuthorize carry state between these calls; adapters come from AdapterFactory, and
 * service and adapter events go to one shared VpnEventMonitor.
 */
package com.att.agnclient.NativeVpn;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.Trace;
import com.att.agnclient.network.InternetStatus;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.support.SupportUtilities;
import com.att.agnclient.utility.Utils;
import com.att.agnclient.vpnAuthorization.SmxAccessListEntry;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnAuthorization.SmxData;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnConfiguration.VpnConfiguration;
import com.att.agnclient.vpnConnection.VpnConnection;
import com.att.agnclient.vpnEventMonitoring.VpnEventMonitor;
import com.att.agnclient.wispr.SmartClient;
import com.att.agnclient.wispr.WisprException;
import com.att.wificlient.AGNCApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * This class manages VPN connectivity
 *
 */
public class NativeVpnService extends Service
{

	/**
	 * Retry categories that the result codes fall into.
	 *
	 */
	public enum RetryCode {
		OPERATION_PENDING,
		/**
		 * Ends the tunnel server loop in connectVpn. VPN_NO_ERROR and the two VPN_STATUS codes
		 * fall in this category.
		 */
		OPERATION_SUCCEEDED,
		/**
		 * In connectVpn this stops both the adapter loop and the tunnel server loop, so no further
		 * server is tried. VPN_CONNECT_CANCELED is in this category.
		 */
		OPERATION_TERMINATED,
		/**
		 * In connectVpn the current adapter is closed and the next protocol in the list is tried
		 * against the same tunnel server. When the list runs out, the next server is tried.
		 */
		ADAPTER_RETRY,
		/**
		 * In connectVpn the remaining adapters are skipped for the current tunnel server, and the
		 * loop moves on to the next server.
		 */
		SERVER_RETRY
	};

	/**
	 * Outcome codes returned by this service and its adapters, each tagged with the RetryCode that
	 * connectVpn uses to choose between another adapter, another tunnel server, or stopping.
	 * Example: VPN_CONNECT_TIMEOUT is ADAPTER_RETRY, so a timeout on one adapter leads to the next
	 * adapter for the same server, while VPN_GATEWAY_NOT_REACHABLE is SERVER_RETRY and moves on to
	 * the next server.
	 */
	public enum ResultCode {
		VPN_NO_ERROR(RetryCode.OPERATION_SUCCEEDED),
		VPN_CONNECT_CANCELED(RetryCode.OPERATION_TERMINATED),
		VPN_CONNECTION_FAILED(RetryCode.ADAPTER_RETRY),
		VPN_TUNNEL_ALREADY_ACTIVE(RetryCode.OPERATION_TERMINATED),
		VPN_TUNNEL_NOT_ACTIVE(RetryCode.OPERATION_TERMINATED),
		VPN_GATEWAY_NOT_REACHABLE(RetryCode.SERVER_RETRY),
		VPN_GATEWAY_REFUSED_CONNECTION(RetryCode.SERVER_RETRY),
		VPN_NO_GATEWAY_SPECIFIED(RetryCode.OPERATION_TERMINATED),
		VPN_CONNECT_TIMEOUT(RetryCode.ADAPTER_RETRY),
		VPN_ACK_TIMEOUT(RetryCode.ADAPTER_RETRY),
		VPN_INVALID_REQUEST(RetryCode.OPERATION_TERMINATED),
		VPN_DISCONNECT_TIMEOUT(RetryCode.OPERATION_TERMINATED),
		VPN_SERVICE_BUSY(RetryCode.ADAPTER_RETRY),
		VPN_GENERAL_FAILURE(RetryCode.ADAPTER_RETRY),
		VPN_LOW_LEVEL_COMMUNICATION_ERROR(RetryCode.ADAPTER_RETRY),
		VPN_INVALID_CONFIGURATION(RetryCode.ADAPTER_RETRY),
		VPN_IKE_NEGOTIATION_ERROR(RetryCode.ADAPTER_RETRY),
		VPN_STATUS_UNAVAILABLE(RetryCode.OPERATION_TERMINATED),
		VPN_STATUS_CONNECTED(RetryCode.OPERATION_SUCCEEDED),
		VPN_STATUS_NOT_CONNECTED(RetryCode.OPERATION_SUCCEEDED),
		VPN_ADAPTER_NOT_INSTALLED(RetryCode.OPERATION_TERMINATED),

		VPN_SERVER_LOGINS_TEMP_DISABLED(RetryCode.SERVER_RETRY),
		VPN_ERROR_MULTIPLE_LOGINS(RetryCode.ADAPTER_RETRY),
		VPN_USERID_NOT_AUTHORIZED_FOR_SVC(RetryCode.ADAPTER_RETRY),

		// Adapter errors that indicate problems with account or user id
		VPN_INVALID_ACCT_OR_USERID(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_WRONG_PASSWORD(RetryCode.OPERATION_TERMINATED),
		VPN_USERID_NOT_AUTH_FOR_GW(RetryCode.SERVER_RETRY),
		VPN_CANT_AUTH_AT_THIS_TIME(RetryCode.SERVER_RETRY),
		VPN_ERROR_ACCOUNT_SUSPENDED(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_PASSWORD_EXPIRED(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_PASSWORD_REVOKED(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_ACCESS_DENIED(RetryCode.ADAPTER_RETRY),
		VPN_ERROR_SVC_NOT_SUPPORTED(RetryCode.ADAPTER_RETRY),
		VPN_ERROR_LOGIN_TIMEOUT(RetryCode.SERVER_RETRY),
		VPN_ERROR_PRIVATE_IP_ADDR(RetryCode.OPERATION_TERMINATED),
		VPN_CHG_PASSWD_NOT_SUPP(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_INACTIVITY_TIMEOUT(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_HEARTBEAT_TIMEOUT(RetryCode.OPERATION_TERMINATED),
		VPN_INTERNAL_GW_ERROR(RetryCode.SERVER_RETRY),
		VPN_ERROR_HOST_ACL_TOO_BIG(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_INCORRECT_NEW_PW(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_CANT_ACCESS_NET(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_ACCT_REVOKED(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_CANT_CHGPASS_NOW(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_BAD_AUTH_REQ_MSG(RetryCode.SERVER_RETRY),
		VPN_ERROR_BAD_CHPGASS_REQ(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_SESSION_TIMEOUT(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_NO_HOST_ACL(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_ADMIN_LOGOFF(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_SESSION_TOKEN_EXP(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_BAD_SESSION_TOKEN(RetryCode.OPERATION_TERMINATED),

		// Service Manager Authorization and Authentication errors
		VPN_SMX_CHALLENGE_RESPONSE(RetryCode.OPERATION_TERMINATED),
		VPN_SERVICE_MGR_UNREACHABLE(RetryCode.SERVER_RETRY),
		VPN_SMX_AUTHORIZATION_FAILED(RetryCode.OPERATION_TERMINATED),

		VPN_ERROR_SSL_SESSION_FAILURE(RetryCode.SERVER_RETRY),
		VPN_ERROR_UNKNOWN_HOST(RetryCode.SERVER_RETRY),
		VPN_ERROR_DEFAULT_IS_WRONG(RetryCode.OPERATION_TERMINATED),
		VPN_ERROR_CANT_CONNECT_TO_GW(RetryCode.SERVER_RETRY);


		/**
		 * The constructor overwrites this for every constant, and each constant passes its own
		 * category, so retryCode() never returns OPERATION_PENDING.
		 */
		RetryCode mRetryCode = RetryCode.OPERATION_PENDING;
		ResultCode(RetryCode retryCode) {
			mRetryCode = retryCode;
		}

		public RetryCode retryCode() {
			return mRetryCode;
		}
	}
	protected static String TAG = "NATIVE_VPN_SERVICE";
	public static final String NATIVE_VPN_CONNECTION_NAME = "VPN Connection";
	/**
	 * Static flag read by the wait loop in connectVpn. That loop sets it false on its first pass,
	 * and nothing in this class sets it true again, so the wait happens at most once unless other
	 * code resets the flag.
	 */
	public static boolean running = true;

	/**
	 * Set by the constructor. getInstance returns null until the system has constructed the
	 * service, and the most recently constructed instance after that.
	 */
	private static NativeVpnService INSTANCE;
	public static NativeVpnService getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Native connection object for the current connect attempt. delegatedConnectVpn clears it
	 * before each attempt and fills it from the adapter's configuration2NativeConnection.
	 */
	protected static Object mNativeConnection;

	/**
	 * Exposed through setIsPreparedForVPN and getIsPreparedForVPN; this class never sets it
	 * itself.
	 */
	private boolean	mVPNPrepared = false;
	/**
	 * Monitor handed to doPrepareVPN. proceedWithConnectionAfterPrepare calls notifyAll on it and
	 * does nothing while it is still null, so doPrepareVPN has to run first.
	 */
	private Object 	mVPNPrepMonitor;
	private static EventLog eLog = EventLog.getInstance();
	/**
	 * Static, so one monitor is shared by every instance in the process. The constructor and
	 * onStartCommand create it only when it is missing.
	 */
	private static VpnEventMonitor mVpnEventMonitor;
	
	// SMX Authorize object used by the authorization call flow.
	private SmxAuthorize mSmxAuthorize = null;	
	private static boolean sIsCanceled;
	private static String versionName = null;
	private HashMap<String, String> mVpnServersHashmap = new HashMap<>();
	
	protected boolean mDestroyed = false;

	protected INativeVpnAdapter.NativeVpnState mState = INativeVpnAdapter.NativeVpnState.NOT_READY;
	/**
	 * Address of the tunnel server used in the latest connect attempt. It is set in the tunnel
	 * server loop just before each adapter call and stays "none" until the first attempt.
	 */
	protected String mVpnGateway = "none";

	/*
	 *   lastAdapter refers to the adapter that established the most recent connection.
	 */
	public INativeVpnAdapter lastAdapter = null;
	
	/**
	 * Registers this object as the static instance, refreshes the event log reference, and creates
	 * the shared event monitor only if none exists yet.
	 */
	public NativeVpnService()
	{
		INSTANCE = this;	
        EventLog.getInstance().writeLn(TAG, "##### NativeVpnService constructor has been called #####");
        eLog = EventLog.getInstance();
        
        if (mVpnEventMonitor == null)
        {
        	mVpnEventMonitor = new VpnEventMonitor();
        }
		Utils.printWifiSignalStrenth("");
	}

	public static String getVersionName()
	{
		return versionName;
	}
	/**
	 * Binder that onBind hands to local clients. It holds the service through a WeakReference, so
	 * the binder does not keep the service from being collected, and getService returns null once
	 * it has been.
	 */
	public class LocalBinder<T> extends Binder 
	{
		private WeakReference<T> mService;
		public LocalBinder(T service)
		{
			mService = new WeakReference<T>(service);
		}
		public NativeVpnService getService() {

			return (NativeVpnService) mService.get();
		}
	}
	

    public String getVpnGateway() {
		return mVpnGateway;
	}

	protected boolean openChannel()
    {
    	boolean result = false;
    	
    	return result;
    }
    protected boolean isChannelOpen()
    {
    	boolean result = false;
    	
    	return result;
    }
    protected void closeChannel()
    {
    }
    public void releaseAllAdapters()
    {
    	eLog.writeLn(TAG, "releaseAllAdapters()");
    }
        
    /**
     * Forwards an adapter's event to the shared monitor. Events are dropped while no monitor
     * exists.
     */
    public void dispatchEvent(INativeVpnAdapter adapter, NativeVpnEvent event) {
		if (mVpnEventMonitor != null)
		{
			mVpnEventMonitor.onVpnEvent(adapter,event);
		}
	}
    
	/**
	 * Recreates the monitor if it is missing and announces that the service is starting.
	 * START_STICKY makes the system restart the service after killing it, and such a restart
	 * delivers a null intent, which is what the log line reports as restarting.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){

		eLog.writeLn(TAG, "The NativeVpnService is " + (intent == null?"restarting":"starting") + ".");
		
		// reset the monitor
		if (mVpnEventMonitor == null)
		{
			mVpnEventMonitor = new VpnEventMonitor();
		}
		reportServiceEvent(NativeVpnEvent.VPN_EVENT_NATIVE_SERVICE_STARTING);
		return START_STICKY;
	}
	
    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    public IBinder onBind(Intent intent)
    {   
    	eLog.writeLn(TAG, ">>>>> NativeVpnService onBind.  Returning instance of LocalBinder.");
        return new LocalBinder<NativeVpnService>(this);
    }
    
    public void onRebind(Intent intent)
    {
    	super.onRebind(intent);
    }  
    
    public void onCreate() {
    	super.onCreate();
    }
    
    /**
     * Reports the shutdown to the event monitor and releases the adapters.
     */
    public void onDestroy()
    {
    	// The shutdown event reaches the monitor before releaseAllAdapters runs.
    	super.onDestroy();
    	eLog.writeLn(TAG, "The NativeVpnService is shutting down");
    	reportServiceEvent(NativeVpnEvent.VPN_EVENT_NATIVE_SERVICE_SHUTTING_DOWN);
    	releaseAllAdapters();
    }

    /**
     * Stores the monitor for proceedWithConnectionAfterPrepare and launches NativeVpnActivity from
     * the application context. FLAG_ACTIVITY_NEW_TASK is required because that context is not an
     * Activity. The method returns true at once, before preparation is done; completion is
     * signalled later through the monitor.
     */
    public boolean doPrepareVPN(Object monitor)
    {
    	mVPNPrepMonitor = monitor;
    	Intent intent = new Intent(AGNCApp.getInstance(), NativeVpnActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	AGNCApp.getInstance().startActivity(intent);
    	
    	return true;
    }
    
    public void setIsPreparedForVPN(boolean isPrepared)
    {
    	mVPNPrepared = isPrepared;
    }
    
    public boolean  getIsPreparedForVPN()
    {
    	return mVPNPrepared;
    }
    
    /**
     * Wakes every thread waiting on the monitor given to doPrepareVPN. The synchronized block is
     * needed because notifyAll throws IllegalMonitorStateException unless the caller holds that
     * monitor.
     */
    public void proceedWithConnectionAfterPrepare()
    {
    	if (mVPNPrepMonitor != null){
	    	synchronized(mVPNPrepMonitor)
			{
	    		mVPNPrepMonitor.notifyAll();
			}
    	}
    }

	/**
	 * Service-level events carry a null adapter, which tells them apart from events sent through
	 * dispatchEvent.
	 */
	private void reportServiceEvent(NativeVpnEvent event)
	{
		if (mVpnEventMonitor != null)
		{
			mVpnEventMonitor.onVpnEvent(null, event);
		}
	}
    /**
	 * Resets the last result and logs the request.
	 * 
	 * @return  result of the attempt to subscribe to the request
	 * 
	 */
	public ResultCode requestStateTransitionNotification()
	{
		mLastResult = ResultCode.VPN_NO_ERROR;
		eLog.writeLn(TAG, "requestStateTransitionNotification()");
		return mLastResult;
	}


	/**
	 * Within this class it is only ever set to VPN_NO_ERROR.
	 */
	protected ResultCode mLastResult = ResultCode.VPN_NO_ERROR;
	
	/**
	 * Returns last returned code from the this service.
	 * This purpose of this method is so that the client can retrieve the status if the service
	 * call times out without returning a result.
	 * 
	 * @return Last ResultCode produced by an operation
	 */
	public ResultCode getLastError()
	{
		return mLastResult;
	}
	
	/**
	 * A null adapter gets a fixed not-installed text instead of an adapter message.
	 */
	public String getLastErrorMessage(INativeVpnAdapter adapter)
	{
		String result = "VPN adapter not installed";

		if (adapter != null)
		{
			result = adapter.getLastErrorMessage();
		}
		return result;
	}

	/*
	 *  Pass-through method to allow VPN Connection object to 
	 *  interact with Native Adapter.
	 */
	public Object configuration2NativeConnection(INativeVpnAdapter adapter, String name, VpnConfiguration configuration) throws Exception {

		// With no adapter, the return value is the ResultCode constant VPN_ADAPTER_NOT_INSTALLED
		// rather than a native connection. Callers must therefore check the adapter before
		// treating the result as a connection.
		return adapter == null ? ResultCode.VPN_ADAPTER_NOT_INSTALLED:adapter.configuration2NativeConnection(name, configuration);
	}

	/**
	 * Passes the native connection to the adapter for acceptance.
	 * 
	 * @param nativeConnection The object representing the VPN connection
	 * @return result of the adapter's acceptance
	 */
	public ResultCode acceptConfiguration(INativeVpnAdapter adapter, Object nativeConnection) {

		return adapter==null? ResultCode.VPN_ADAPTER_NOT_INSTALLED:adapter.acceptConfiguration(nativeConnection);
	}
	// Smx access type to be determined at start of connect based on
	// Access type determined at the time of reading service matrix.
	private SmxProtocolUnit.SmxServiceType mServiceType = SmxProtocolUnit.SmxServiceType.UNDEFINED;
	/**
	 * Initialized true and not changed in this class. When false, an IPsec failure with an SSL-T
	 * adapter installed stops the adapter loop instead of failing over.
	 */
	private boolean mUseSsltFailover = true;

	/**
	 * Authorizes with the Service Manager and then connects the VPN through the returned tunnel servers.
	 *
	 */
	public ResultCode connectVpn( VpnConnection vpnConnection,
			AccessPoint accessPoint,
			boolean ignoreSmxDefault,
			SmxAuthorize.SmxServerType serverType,
			String account,
			String user,
			String password,
			String newPassword,
			SmxAuthorize.ChallengeReply reply,
			StringBuilder verboseErrorMsg,
			String hostId,
			Integer hostType,
			Boolean usingCellular,
			ConnectionStatus rtnConnStatus
			, Integer connectCount
			)

	{
		// This check rejects a second connect while a tunnel is up. As a side effect, getVpnStatus
		// also points lastAdapter at the connected adapter.
		ResultCode vpnStatus = getVpnStatus();

		if (vpnStatus == ResultCode.VPN_STATUS_CONNECTED)
		{
			eLog.writeLn(TAG, "connectVpn :" +  "VPN TUNNEL ALREADY ACTIVE");
			return ResultCode.VPN_TUNNEL_ALREADY_ACTIVE;
		}
		if (vpnStatus == ResultCode.VPN_ADAPTER_NOT_INSTALLED)
		{
			eLog.writeLn(TAG, "connectVpn :" + "VPN ADAPTER NOT INSTALLED");
			return vpnStatus;
		}

		// Stays VPN_ADAPTER_NOT_INSTALLED unless an authorization below runs. A path that
		// authorizes nothing falls through to the final else, which records it as an authorization
		// failure.
		ResultCode result = ResultCode.VPN_ADAPTER_NOT_INSTALLED;
		// Counts adapter connect attempts. It goes into every Focus record and increases after
		// each delegatedConnectVpn call.
		int connectAttemptCount = 0;

		// The array of protocols will store the protocols supported by this client in order as follows:
		// 1. IPsec
		// 2. SSLT
		ArrayList<INativeVpnAdapter.VpnProtocol> protocolArray = new ArrayList<INativeVpnAdapter.VpnProtocol>();
		protocolArray.add(INativeVpnAdapter.VpnProtocol.IPSEC);
		protocolArray.add(INativeVpnAdapter.VpnProtocol.SSLT);

		// Index 1 is SSLT, so selectedAdapter is the SSL-T adapter, or null when none is
		// installed. The null checks below use it to decide that the device cannot do SSL-T.
		AdapterFactory adapterFactory = AdapterFactory.getAdapterFactory(
				AGNCApp.getInstance().getApplicationContext());
		INativeVpnAdapter selectedAdapter = adapterFactory.getAdapterByType(protocolArray.get(1));
		if (vpnConnection.isCancelled()){
			return cancelConnection(rtnConnStatus, vpnConnection, hostId, verboseErrorMsg, false, connectAttemptCount, hostType);
		}
		// The starting service type is the stored default under the key account.user; for example,
		// account 12 and user ab look up 12.ab. It is the service requested from the service
		// manager unless a branch below replaces it.
		mServiceType = AppSettings.getUserDefaultServiceEaV6(account + "." + user);
		String selectableInd = AppSettings.getSelectableInd();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance());
		// Names of the authorized services. The default branch reads this set again after
		// authorization, and its contents decide whether an IPsec default may fail over to SSL-T.
		Set<String> mAuthSvcs = prefs.getStringSet("pref_auth_svcs_matrix",null);

		ArrayList<String> mAuthSvcsArrList = null;

		if(mAuthSvcs != null) {
			mAuthSvcsArrList = new ArrayList<String>(mAuthSvcs);
		}

		AGNCApp.AccessType accessType = AppSettings.getAccessType();
		// The user's chosen access type is compared with the stored default service. Default, or an
		// account with none stored yet, takes the service the service manager gives (the branch below).
		// A mismatch is honoured only when the selectable indicator is "Y"; otherwise nothing is
		// authorized, and result keeps its initial VPN_ADAPTER_NOT_INSTALLED value.
		if (accessType != AGNCApp.AccessType.DEFAULT && mServiceType != SmxProtocolUnit.SmxServiceType.MBL_DEFAULT_SVC
				&& accessType != AppSettings.returnAccessType(mServiceType)) {
			// compareToIgnoreCase makes y count the same as Y. For any other value this branch
			// does nothing, and the call ends in the final else with the initial result.
			if (selectableInd != null && selectableInd.compareToIgnoreCase("") != 0 && selectableInd.compareToIgnoreCase("Y") == 0)
			{
				// The user's chosen access type replaces the stored default as the service to
				// request.
				mServiceType = AppSettings.returnSmxServiceType(accessType);

				// Read now so that, after authorization, the dual-access flag on SmxAuthorize
				// follows the exact access type text.
				String accessTypeText = prefs.getString("pref_access_type", "");

				// A chosen IPsec service is reported as unsupported, and the call returns before
				// any authorization with result still VPN_ADAPTER_NOT_INSTALLED.
				if (mServiceType.equals(SmxProtocolUnit.SmxServiceType.VPN_IPSEC) || mServiceType.equals(SmxProtocolUnit.SmxServiceType.VPN_IPSEC_DA))
				{
					protocolArray.remove(protocolArray.indexOf(INativeVpnAdapter.VpnProtocol.SSLT));

					rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_ADAPTER_FAILED);
					rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
					rtnConnStatus.setExtraErrorMsg("Your chosen service is " + mServiceType + ", but your device doesn't support it. Please change service in \"Settings\", or contact support.");
					vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);
					return result;
				}
				else if (mServiceType.equals(SmxProtocolUnit.SmxServiceType.VPN_SSL) || mServiceType.equals(SmxProtocolUnit.SmxServiceType.VPN_SSL_DA)) {
					eLog.writeLn(TAG, "connectVpn :" + "Trying to connect with SSLT");
					protocolArray.remove(protocolArray.indexOf(INativeVpnAdapter.VpnProtocol.IPSEC));

					// SSL-T was chosen but no SSL-T adapter exists, so the call fails before
					// contacting the service manager.
					if (selectedAdapter == null)
					{
						rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_ADAPTER_FAILED);
						rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
						rtnConnStatus.setExtraErrorMsg("Your chosen service is " + mServiceType + ", but your device doesn't support it. Please change service in \"Settings\", or contact support.");
						vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);
						return result;
					}
					eLog.writeLn(TAG, "ServiceType obtained from adapter: " + mServiceType);
					// Authorizes for the chosen service in mServiceType. delegatedSmxAuthorize may
					// switch it to the service manager's default unless ignoreSmxDefault is set.
					result = delegatedSmxAuthorize(vpnConnection, accessPoint, ignoreSmxDefault, serverType,
							account, user, password, newPassword, reply, verboseErrorMsg, false, hostId, hostType, usingCellular, rtnConnStatus);
					// Set after authorization returns, whatever its result.
					if (accessTypeText.equals("Managed VPN-SSL DualAccess")) {
						SmxAuthorize.setDualAccess(true);
					} else {
						SmxAuthorize.setDualAccess(false);
					}

				} else if (mServiceType.equals(SmxProtocolUnit.SmxServiceType.INTERNET)){
					// An Internet-only service cannot be carried by a VPN, so the attempt is
					// recorded and VPN_ERROR_DEFAULT_IS_WRONG is returned.
					eLog.writeLn(TAG, "service is " + "INTERNET");
					vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);
					return ResultCode.VPN_ERROR_DEFAULT_IS_WRONG;
				}
				else {
					// Any other chosen service type is rejected with the unsupported-service
					// message.
					eLog.writeLn(TAG, "service is " + mServiceType.name());
					rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_ADAPTER_FAILED);
					rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
					rtnConnStatus.setExtraErrorMsg("Your chosen service is " + mServiceType + ", but your device doesn't support it. Please change service in \"Settings\", or contact support.");
					vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);
					return ResultCode.VPN_ERROR_DEFAULT_IS_WRONG;
				}
			}
		} else
		{
			// Reached when the user chose Default, when the stored service is MBL_DEFAULT_SVC, or
			// when the choice already matches the stored service.
			eLog.writeLn(TAG, "ServiceType obtained from adapter: " + mServiceType);
			// An Internet-only default is refused before any authorization is attempted.
			if (mServiceType.equals(SmxProtocolUnit.SmxServiceType.INTERNET))
			{
				eLog.writeLn(TAG, "SM_TEST: default service is " + "INTERNET"+", can't do VPN");
				vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);
				return ResultCode.VPN_ERROR_DEFAULT_IS_WRONG;
			}
			result = delegatedSmxAuthorize(vpnConnection, accessPoint, ignoreSmxDefault, serverType,
					account, user, password, newPassword, reply, verboseErrorMsg, false, hostId, hostType, usingCellular, rtnConnStatus);
			// Read again so the checks below see the matrix as it is stored after authorization,
			// not the copy taken before the call.
			mAuthSvcs = prefs.getStringSet("pref_auth_svcs_matrix",null);
			if (mAuthSvcs != null) {
				mAuthSvcsArrList = new ArrayList<String>(mAuthSvcs);
			}
			// Re-read the service type now that SMX authorization has been performed
			if (result == ResultCode.VPN_NO_ERROR) {
				mServiceType = AppSettings.getUserDefaultServiceEaV6(account + "." + user);

				// An IPsec default is allowed only as a failover to SSL-T. That needs either an
				// SSL entry in the authorized service matrix or the failover flag from the service
				// manager. Example: a matrix holding only an IPsec name, with failover false,
				// returns VPN_ADAPTER_NOT_INSTALLED.
				if (mServiceType.equals(SmxProtocolUnit.SmxServiceType.VPN_IPSEC) || mServiceType.equals(SmxProtocolUnit.SmxServiceType.VPN_IPSEC_DA)) {

					if ((mAuthSvcsArrList == null || mAuthSvcsArrList.isEmpty()
							|| (!mAuthSvcsArrList.contains("Managed VPN-SSL") && !mAuthSvcsArrList.contains("Managed VPN-SSL DualAccess")))
							&& !SmxAuthorize.getSmxData().mAxl_Failover_Authorized) {
						rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_ADAPTER_FAILED);
						rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
						rtnConnStatus.setExtraErrorMsg("Your default service is " + mServiceType + ", which is not supported by this client. Please change service in \"Settings\", or contact support.");
						eLog.writeLn(TAG, "SM_TEST: default service is " + mServiceType.name() + ", but no ipsec adapter installed");
						vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);
						return ResultCode.VPN_ADAPTER_NOT_INSTALLED;
					}
					// IPsec is not supported by the client, but can failover to SSL-T.
					// Hence, remove IPSEC from client supported protocols.
					protocolArray.remove(protocolArray.indexOf(INativeVpnAdapter.VpnProtocol.IPSEC));
					eLog.writeLn(TAG, "SM_TEST: default service is " + mServiceType.name() + ", and ipsec is not supported by the client, but can failover to SSLT");
				} else if (mServiceType.equals(SmxProtocolUnit.SmxServiceType.VPN_SSL) || mServiceType.equals(SmxProtocolUnit.SmxServiceType.VPN_SSL_DA)) {

					// An SSL-T default without an installed SSL-T adapter is rejected.
					if (selectedAdapter == null) {
						rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_ADAPTER_FAILED);
						rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
						rtnConnStatus.setExtraErrorMsg("Your default service is " + mServiceType + ", but your device doesn't support it. Please change service in \"Settings\", or contact support.");
						eLog.writeLn(TAG, "SM_TEST: default service is " + mServiceType.name() + ", but no sslt adapter installed");
						vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);
						return ResultCode.VPN_ADAPTER_NOT_INSTALLED;
					}
					// SSL-T is used, hence remove IPSEC from client supported protocols.
					protocolArray.remove(protocolArray.indexOf(INativeVpnAdapter.VpnProtocol.IPSEC));
					eLog.writeLn(TAG, "SM_TEST: default service is " + mServiceType.name() + ", and sslt adapter installed");
				} else if (mServiceType.equals(SmxProtocolUnit.SmxServiceType.INTERNET)) {
					// Internet reachability is refreshed before reporting that the default service
					// cannot carry a VPN.
					Controller.getInstance().getInternetRechability(true);
					eLog.writeLn(TAG, "SM_TEST: default service is " + "INTERNET");
					vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);
					return ResultCode.VPN_ERROR_DEFAULT_IS_WRONG;
				} else  {
					eLog.writeLn(TAG, "SM_TEST: default service is " + mServiceType.name()+", can't do VPN");
					rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_ADAPTER_FAILED);
					rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
					rtnConnStatus.setExtraErrorMsg("Your default service is " + mServiceType + ", but your device doesn't support it. Please change service in \"Settings\", or contact support.");
					vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);
					return ResultCode.VPN_ERROR_DEFAULT_IS_WRONG;
				}
			}
		}
		if (vpnConnection.isCancelled()){
			// Close connection check for user cancellation
			return cancelConnection(rtnConnStatus, vpnConnection, hostId, verboseErrorMsg, false, connectAttemptCount, hostType);
		} else if (result == ResultCode.VPN_NO_ERROR) {
			// The IPv4 and then the IPv6 routing tables are written to the event log. The builder
			// is cleared in between so each dump stands alone.
			StringBuilder routeTable = new StringBuilder();
			SupportUtilities.PrintRoutingTableAndGetDefaultGW(routeTable, "");
			String routingTable = routeTable.toString();

			eLog.writeLn("AFTER CONNECTION " + routingTable, true);

			routeTable.setLength(0);
			SupportUtilities.PrintIPv6RoutingTable(routeTable, "");
			routingTable = routeTable.toString();

			eLog.writeLn("AFTER CONNECTION " + routingTable, true);

			// Authorization data from the service manager. The checks and loops below read it and
			// reorder its tunnel server list.
			SmxData smxData = SmxAuthorize.getSmxData();

			// IPsec needs a group id and password. Without them, the attempt goes on only if
			// failover to SSL-T is authorized and SSLT is still in the protocol list.
			if ((mServiceType.equals(SmxProtocolUnit.SmxServiceType.VPN_IPSEC) || mServiceType.equals(SmxProtocolUnit.SmxServiceType.VPN_IPSEC_DA)) &&
					smxData.hasNoGroupIdPw()) {
				if (!smxData.mAxl_Failover_Authorized)
				{	rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.AUTH_NO_VALID_TUNNEL_SERVERS);
					rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
					rtnConnStatus.setExtraErrorMsg("Missing group id or group password to connect to IPsec VPN service.");

					eLog.writeLn(TAG, "Missing group id or group password to connect to IPsec VPN service.");
					vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);
					return ResultCode.VPN_SMX_AUTHORIZATION_FAILED;
				}
				eLog.writeLn(TAG, "Missing group id or group password to connect to IPsec VPN service. But failover set to true, so can still failover to sslt.");

				// No SSL-T to fail over to, so only IPsec would be left.
				if (!protocolArray.contains(INativeVpnAdapter.VpnProtocol.SSLT)) {
					rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.AUTH_NO_VALID_TUNNEL_SERVERS);
					rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
					rtnConnStatus.setExtraErrorMsg("Missing group id or group password to connect to IPsec VPN service.");
					eLog.writeLn(TAG, "But only supports IPsec, no failover SSLT adapter is available");
					vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);
					return ResultCode.VPN_SMX_AUTHORIZATION_FAILED;
				}
			}

			eLog.writeLn(TAG, "Starting tunnel server loop....");

			// When both lists are missing or empty, result becomes VPN_SMX_AUTHORIZATION_FAILED.
			// If the IPv4 list is empty rather than null, the loops below run over nothing and
			// that result is returned.
			if ((smxData.mAxl_TunnelServer == null || smxData.mAxl_TunnelServer.isEmpty())
					&& (smxData.mAxl_TunnelServer_Ipv6 == null || smxData.mAxl_TunnelServer_Ipv6.isEmpty())) {
				rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.AUTH_NO_VALID_TUNNEL_SERVERS);
				rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
				result = ResultCode.VPN_SMX_AUTHORIZATION_FAILED;
				eLog.writeLn(TAG, "No tunnel servers returned by Service Manger.");
			}

            // IPv6 servers are merged into the IPv4 list, in front of it when IPv6 is preferred.
            // Example: IPv4 A, B and IPv6 C give C, A, B when preferred and A, B, C otherwise.
            if (smxData.mAxl_TunnelServer_Ipv6 != null && !smxData.mAxl_TunnelServer_Ipv6.isEmpty()) {
                if (smxData.mAxl_Prefer_Ipv6) {
                    eLog.writeLn("ff95", "add ipv6 in front of ipv4");
                    smxData.mAxl_TunnelServer.addAll(0, smxData.mAxl_TunnelServer_Ipv6);
                } else {
                    smxData.mAxl_TunnelServer.addAll(smxData.mAxl_TunnelServer_Ipv6);
                }
            }

			// Addresses in list order, handed to the health check.
			ArrayList<String> ppList = new ArrayList<String>();

			for (int math = 0; math < smxData.mAxl_TunnelServer.size(); math++)
			{
				ppList.add(smxData.mAxl_TunnelServer.get(math).address);
			}


			// vVigs collects the matched entries in the order the health check returns; sortedVigs
			// is final so the callback below can add to it.
			final Vector vVigs = new Vector();
			final ArrayList<String> sortedVigs = new ArrayList<String>();

			// The health check gets the address list and hands addresses back through Result. This
			// method keeps no reference to the check object and only reads sortedVigs after the
			// wait below.
			new VIGHealthCheck(this, ppList, new VIGHealthCheck.PingCallback() {

				@Override
				public void Result(ArrayList<String> vigArr) {
					sortedVigs.addAll(vigArr);
				}

			});

            // Holds this service's monitor and waits up to 20 seconds, or until woken by a notify
            // on this service, for the callback to fill sortedVigs. The counter reaches 1 on the
            // first pass, so running is set false and the loop waits at most once.
            try {
            synchronized (this) {
				int interrupts = 0;
                while (running) {
                    if (++interrupts >= 1) {
                        running = false;
                    }
                    this.wait(20000L); // release monitor for 20 seconds to allow processing of results
                }
            }
            } catch (Exception e) {
                // An exception, such as an interrupt during the wait, is only printed, and the
                // method carries on with whatever sortedVigs holds.
                e.printStackTrace();
            }


			// Maps each returned address back to its SmxAccessListEntry, matching
			// case-insensitively. An address that appears twice in the server list adds both
			// entries.
			for (int math = 0; math < sortedVigs.size(); math++)
			{
				String ip = sortedVigs.get(math);

				for (int docs = 0; docs < smxData.mAxl_TunnelServer.size(); docs++)
				{
					if (ip.equalsIgnoreCase(smxData.mAxl_TunnelServer.get(docs).address))
					{
						vVigs.add(smxData.mAxl_TunnelServer.get(docs));
					}
				}
			}

			// The list is replaced only when the matched count equals its size. If, for example, 2
			// of 3 addresses come back, the service manager's order is kept.
			if (vVigs.size() == smxData.mAxl_TunnelServer.size())
			{
				smxData.mAxl_TunnelServer.clear(); // replace the smx server array
				smxData.mAxl_TunnelServer.addAll(vVigs);
			}

            // Counts tunnel servers tried. It advances after the adapter loop, not per adapter,
            // and is passed to delegatedConnectVpn for the configuration build.
            int index = 0;

			// Attempt to create a VPN connection with each tunnel server in turn
			tunnelServerLoop:
			for (SmxAccessListEntry accessListServer : smxData.mAxl_TunnelServer) {

				// Status alternates by server: servers 0, 1 and 2 publish VPN_CONNECTING,
				// VPN_NEXT_GATEWAY and VPN_CONNECTING.
				if (index % 2 == 0) {
					vpnConnection.publishUpdate(ConnectionStatus.State.VPN_CONNECTING);
				} else {
					vpnConnection.publishUpdate(ConnectionStatus.State.VPN_NEXT_GATEWAY);
				}

				// From here the gateway address also serves as the verbose error text in cancel
				// records.
				StringBuilder vpnGateway = new StringBuilder(accessListServer.address);

				eLog.writeLn(TAG, "Trying tunnel server: " + vpnGateway);

				if (vpnConnection.isCancelled()){
					// Close connection check for user cancellation
					return cancelConnection(rtnConnStatus, vpnConnection, hostId, vpnGateway, accessListServer.isIpv6, connectAttemptCount, hostType);
				}

				// Set up for connection attempts
				eLog.writeLn(TAG, "Starting adapter loop.");

				// Tries each protocol left in protocolArray against this server. On every path
				// that reaches this loop after a successful authorization, IPSEC has already been
				// removed above, so SSLT is the protocol offered.
				adapterLoop:
				for (INativeVpnAdapter.VpnProtocol protocol: protocolArray)
				{
					INativeVpnAdapter nativeAdapter = AdapterFactory.getAdapterFactory(
							AGNCApp.getInstance().getApplicationContext()).getAdapterByType(protocol);

					// A protocol whose adapter is not installed is skipped without an attempt or a
					// Focus record.
					if (nativeAdapter == null)
						continue adapterLoop;

					eLog.writeLn(TAG, "Trying to connect with adapter:  ("
							+ nativeAdapter.getProvider().getName() + ")");

					if (vpnConnection.isCancelled()){
						// Close connection check for user cancellation
						return cancelConnection(rtnConnStatus, vpnConnection, hostId, vpnGateway, accessListServer.isIpv6, connectAttemptCount, hostType);
					}

					if (index == 0) vpnConnection.publishUpdate(ConnectionStatus.State.VPN_CONNECTING);

					// Set before the call so getVpnGateway reports the server being tried.
					mVpnGateway = vpnGateway.toString();
					result = delegatedConnectVpn(vpnConnection, index, nativeAdapter, accessPoint,
							ignoreSmxDefault, serverType, account, user, password, newPassword, reply,
							vpnGateway, accessListServer.isIpv6, hostId, hostType, usingCellular, smxData, rtnConnStatus, connectAttemptCount);
					// Incremented after the call, so the Focus record for the first attempt
					// carries 1.
					connectAttemptCount++;
					eLog.writeLn(TAG, "Creating a Focus record for connect attempt to tunnel server: "
							+ vpnGateway.toString());
					vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, vpnGateway.toString(), accessListServer.isIpv6, hostId, connectAttemptCount, hostType);

					// The result is classified by its RetryCode. VPN_CONNECT_TIMEOUT is
					// ADAPTER_RETRY and reaches the last branch, which closes the adapter and
					// tries the next protocol. VPN_GATEWAY_NOT_REACHABLE is SERVER_RETRY and
					// leaves the adapter loop, so the next server is tried.
					if (result == ResultCode.VPN_NO_ERROR) {
						// Kept so that disconnectVpn acts on the adapter holding the tunnel.
						lastAdapter = nativeAdapter;
						eLog.writeLn(TAG, "Connection succeeded.");
						break tunnelServerLoop; // Success!
					} else if (result == ResultCode.VPN_CONNECT_CANCELED) {
						eLog.writeLn(TAG, "Connect canceled.  Closing adapter.");
						nativeAdapter.closeAdapter();
						break tunnelServerLoop;
					} else if (result.retryCode() == RetryCode.SERVER_RETRY
							|| result.retryCode() == RetryCode.OPERATION_TERMINATED) {
						eLog.writeLn(TAG, "Connection failed with retryCode = " + result.retryCode());
						nativeAdapter.closeAdapter();
						break adapterLoop;
					} else {
						eLog.writeLn(TAG, "Connection failed. Closing adapter: " + nativeAdapter.getProvider().getName());
						nativeAdapter.closeAdapter();
						// An IPsec failure moves on to the SSL-T adapter when one is installed.
						if ((nativeAdapter.getProvider().getVpnProtocol() == INativeVpnAdapter.VpnProtocol.IPSEC) &&
								(AdapterFactory.getAdapterFactory(AGNCApp.getInstance().getApplicationContext())
										.getAdapterByType(INativeVpnAdapter.VpnProtocol.SSLT)) != null) {
							if (mUseSsltFailover) {
								eLog.writeLn(TAG, "*****" + nativeAdapter.getProvider().getName() + " adapter failed to connect to endpoint.  Will try failover adapter: SSL-T *****");
							} else {
								eLog.writeLn(TAG, "*****" + nativeAdapter.getProvider().getName() + " adapter failed to connect to endpoint.  <<< SSL-T failover retry is not authorized.>>> ***** ");
								nativeAdapter.closeAdapter();
								break adapterLoop;
							}
						}
					}
				}

				// After the adapter loop, success or a terminating code ends the whole attempt.
				// SERVER_RETRY results and exhausted ADAPTER_RETRY results go on to the next
				// server, and the last server's result is what connectVpn returns.
				if ((result.retryCode() == RetryCode.OPERATION_SUCCEEDED) ||
						(result.retryCode() == RetryCode.OPERATION_TERMINATED))
				{
					break tunnelServerLoop;
				}

				if (++index < smxData.mAxl_TunnelServer.size())
				{
					eLog.writeLn(TAG, "Trying next tunnel server...");
				}
				else
				{
					eLog.writeLn(TAG, "No more tunnel servers to try.  Connection failed.");
				}
			}
		}
		else {
			// Authorization failed or Internet not available
			ConnectionStatus saveStatus = new ConnectionStatus();
			// Save rtnConnStatus
			saveStatus.setCompletionCode(rtnConnStatus.getCompletionCode());
			saveStatus.setLastError(rtnConnStatus.getLastError());
			saveStatus.setState(rtnConnStatus.getState());
			saveStatus.setExtraErrorMsg(rtnConnStatus.getExtraErrorMsg());

			// The Focus record is written with an authorization failure and the result's name. The
			// saved values are then restored, so the caller sees the status delegatedSmxAuthorize
			// set, such as a challenge state, rather than this record's values.
			rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
			rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.AUTH_USER_NOT_AUTHORIZED_VPN);
			rtnConnStatus.setState(ConnectionStatus.State.VPN_DISCONNECTED);
			rtnConnStatus.setExtraErrorMsg(result.name());
			vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseErrorMsg.toString(), false, hostId, connectAttemptCount, hostType);

			// Restore rtnConnStatus.
			rtnConnStatus.setCompletionCode(saveStatus.getCompletionCode());
			rtnConnStatus.setLastError(saveStatus.getLastError());
			rtnConnStatus.setState(saveStatus.getState());
			rtnConnStatus.setExtraErrorMsg(saveStatus.getExtraErrorMsg());
		}

		eLog.writeLn(TAG, "connectVpn completed with resultCode = " + result);
		return result;
	}

	/**
	 * Restarts the VPN connection for the selected adapter.
	 * @param selectedAdapter the one adapter to disconnect/reconnect
	 * @return result of the restart
	 */
	public ResultCode restartVpn(INativeVpnAdapter selectedAdapter) {
		return selectedAdapter == null ? ResultCode.VPN_ADAPTER_NOT_INSTALLED : selectedAdapter.restartVpn();			
	}

	/**
	 * Disconnects any active VPN connection and if no such connection was active, the
	 * method will return VPN_TUNNEL_NOT_ACTIVE
	 * <p>
	 * @return Returns the result of the disconnect request
	 */

	public ResultCode disconnectVpn()
	{
		// getVpnStatus also points lastAdapter at the connected adapter, so the disconnect goes to
		// that adapter.
		ResultCode vpnStatus = getVpnStatus();

		if (vpnStatus == ResultCode.VPN_STATUS_CONNECTED) {
			return delegatedDisconnectVpn(lastAdapter);
		} else if (vpnStatus == ResultCode.VPN_ADAPTER_NOT_INSTALLED){
			return vpnStatus;
		} else{
			//VPN Tunnel not active
			return ResultCode.VPN_TUNNEL_NOT_ACTIVE;
		}
	}

	private ResultCode delegategetVpnStatus(INativeVpnAdapter selectedAdapter) {
		return selectedAdapter == null ? ResultCode.VPN_ADAPTER_NOT_INSTALLED : selectedAdapter.getVpnStatus();
	}

	/**
	 * Method returns VPN_STATUS_CONNECTED if a VPN tunnel is active on any installed adapter,
	 * VPN_STATUS_NOT_CONNECTED otherwise, or VPN_ADAPTER_NOT_INSTALLED if there is no adapter.
	 * 
	 * @return  active or not-active result
	 */
	public ResultCode getVpnStatus()
	{        
		ResultCode result = ResultCode.VPN_STATUS_NOT_CONNECTED;
		Utils.printCellSignalStrength();
		Utils.printWifiSignalStrenth("");
		Hashtable<INativeVpnAdapter.VpnProtocol, INativeVpnAdapter> adapter_table =
				AdapterFactory.getAdapterFactory(AGNCApp.getInstance().getApplicationContext()).getAdapter_table();
		eLog.writeLn("adaptertest", adapter_table.toString());
		if(adapter_table.isEmpty()){
			eLog.writeLn(TAG, "VPN_STATUS : " + "VPN ADAPTER NOT INSTALLED");
			result = ResultCode.VPN_ADAPTER_NOT_INSTALLED;
		}else{
			Boolean vpnActive = false;
			// Stops at the first adapter that reports VPN_STATUS_CONNECTED and records it in
			// lastAdapter. Hashtable iteration order is unspecified, so with two connected
			// adapters either one may be chosen.
			for (INativeVpnAdapter adapter : adapter_table.values()){
				vpnActive = vpnActive || delegategetVpnStatus(adapter).equals(ResultCode.VPN_STATUS_CONNECTED);
				if(vpnActive) {
					lastAdapter = adapter;
					break;
				}
			}
			if(vpnActive){
				eLog.writeLn(TAG, "VPN_STATUS : " + "VPN CONNECTED");
				result = ResultCode.VPN_STATUS_CONNECTED;
			}else{
				eLog.writeLn(TAG, "VPN_STATUS : " + "VPN NOT CONNECTED");
				result = ResultCode.VPN_STATUS_NOT_CONNECTED;
			}
		}
		return result;    	
	}
	
	public boolean isVpnConnectedNow() {
		return this.getVpnStatus() == ResultCode.VPN_STATUS_CONNECTED;
	}

	public SmxProtocolUnit.SmxServiceType getCurrentServiceType() {return mServiceType; }
	
	/**
	 * Method to prepare for and perform SMX authorization.
	 * 
	 * @param vpnConnection (Reference to the VPN Connection object that is using this method.)
	 * @param accessPoint (AP needed to determine if the Internet is reachable)
	 * @param ignoreSmxDefault If true, don't switch authorizations to reflect what SMX says is the default service.
	 * @param serverType SMX server type
	 * @param account Account number of the user for whom auth request is made
	 * @param user The user id of the user for whom auth request is made
	 * @param reply Challenge reply, or null
	 * @param verboseError StringBuilder reference of the verbose error message
	 * 
	 * @return result of the authorization
	 */


	private ResultCode delegatedSmxAuthorize(VpnConnection vpnConnection, AccessPoint accessPoint,
			boolean ignoreSmxDefault, SmxAuthorize.SmxServerType serverType,
			String account, String user,
			String password, String newPassword, SmxAuthorize.ChallengeReply reply,
			StringBuilder verboseError,
			boolean isIpv6,
			String hostId,      /* Host id for the focus record */
			Integer hostType, /* Gateway type for the focus record */
			Boolean usingCellular,
			ConnectionStatus rtnConnStatus
	) {
		// Publish auth status update
		vpnConnection.publishUpdate(ConnectionStatus.State.VPN_AUTHENTICATING);
		// Connect count 1 is written into any cancel record from this method.
		Integer nConnect = 1;
		Trace trace = new Trace(true);
        ResultCode result = ResultCode.VPN_NO_ERROR;

        // Cleared so that a failure before authorization leaves no stale authorizer; smxData below
        // is then null.
        mSmxAuthorize = null;

		eLog.writeLn(TAG, String.format("delegatedSmxAuthorize has started..."));

        StringBuilder wifiError = new StringBuilder();
        InternetStatus status = new InternetStatus(accessPoint);
        // The reachability probe runs before the first cancel check. Its outcome is read through
        // isCellularConnected and isWifiConnected below.
        status.getInternetReachability(!(accessPoint != null && accessPoint.isPreferred()));

		if (vpnConnection.isCancelled()){
			// Close connection check for user cancellation
			result = cancelConnection(rtnConnStatus, vpnConnection, hostId, verboseError, isIpv6, nConnect, hostType);
			return result;
		}
        Boolean internetIsReachable;

        // Cellular takes precedence over Wi-Fi. When it is connected the access point is dropped,
        // so SmxAuthorize receives a null access point.
        if (status.isCellularConnected()) {
			eLog.writeLn(TAG, "Checking if we are cellular Internet ...");

            internetIsReachable = status.isCellularConnected();
            if (vpnConnection.isCancelled()){
				result = cancelConnection(rtnConnStatus, vpnConnection, hostId, verboseError, isIpv6, nConnect, hostType);
				return result;
			}
            if (internetIsReachable) {
                trace.TRACE(TAG, "Internet is reachable using Cellular.");
            }
            accessPoint = null;
        } else {
			eLog.writeLn(TAG, "Checking if we are on WiFi Internet ...");

            internetIsReachable = status.isWifiConnected();

			if (vpnConnection.isCancelled()){
				result = cancelConnection(rtnConnStatus, vpnConnection, hostId, verboseError, isIpv6, nConnect, hostType);
				return result;
			}
            // Wi-Fi without Internet: for a preferred access point, a temporary hotspot login is
            // tried through createTemporaryWifiConnection. Its error text ends up in the
            // unavailable message further down.
            if (!internetIsReachable) {
					if (vpnConnection.isCancelled()){
						result = cancelConnection(rtnConnStatus, vpnConnection, hostId, verboseError, isIpv6, nConnect, hostType);
						return result;
					}
                    if (accessPoint != null && accessPoint.isPreferred()) {
						eLog.writeLn(TAG, "Internet not reachable.  Creating a temporary V6 Wi-Fi connection");
                        internetIsReachable = createTemporaryWifiConnection(accessPoint, wifiError);
						
						if (internetIsReachable)
						{
							eLog.writeLn("Temporary Internet connection was created.");
						} else {
							eLog.writeLn("Temporary Internet connection was not created(" + wifiError.toString() + ").");
						}
						if (vpnConnection.isCancelled()){
							result = cancelConnection(rtnConnStatus, vpnConnection, hostId, verboseError, isIpv6, nConnect, hostType);
							return result;
						}
					}
					else
					{
						eLog.writeLn (TAG, "AP is not preferred!");
					}
                } else {
					eLog.writeLn(TAG, "Internet is reachable using Wi-Fi AP: " + accessPoint.getSSID());
					trace.TRACE(TAG, "Internet is reachable using Wi-Fi (" + accessPoint.getSSID() + ").");
				}
			}
			 

		if (vpnConnection.isCancelled()){
			// Close connection check for user cancellation
			result = cancelConnection(rtnConnStatus, vpnConnection, hostId, verboseError, isIpv6, nConnect, hostType);
			return result;
		}
		// Authorization needs Internet. When a challenge reply is given, it replaces the password
		// and new password in the request.
		if ( internetIsReachable) {
			if (reply == null)
			{
				mSmxAuthorize = new SmxAuthorize(serverType,
						SmxAuthorize.RequestCode.AUTH_REQUEST,
						accessPoint,
						false,
						account,
						user,
						password,
						newPassword,
						mServiceType
				);
			} else {
				mSmxAuthorize = new SmxAuthorize(serverType,
						SmxAuthorize.RequestCode.AUTH_REQUEST,
						accessPoint,
						false,
						account,
						user,
						reply,
						mServiceType
				);
			}
			if (vpnConnection.isCancelled()){
				result = cancelConnection(rtnConnStatus, vpnConnection, hostId, verboseError, isIpv6, nConnect, hostType);
				return result;
			}
            eLog.writeLn(TAG, "Trying authorization using default settings...");

			// Only a FAILED completion code counts as failure here; a challenge is handled further
			// down.
			mSmxAuthorize.doGetVpnAuthorization();

			if (mSmxAuthorize.getCompletionCode() == ConnectionStatus.CompletionCode.FAILED) {
				rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
				rtnConnStatus.setLastError(mSmxAuthorize.getLastError());
				rtnConnStatus.setExtraErrorMsg(mSmxAuthorize.getReasonCode());
                result = ResultCode.VPN_SMX_AUTHORIZATION_FAILED;
				eLog.writeLn(TAG, String.format("...First auth attempt failed: %s,  %s  %s",	rtnConnStatus.getCompletionCode(),
                        rtnConnStatus.getLastError(), rtnConnStatus.getExtraErrorMsg()));
            }
            else
            {
				eLog.writeLn(TAG, "SMX authorized on first attempt.");
            }
        } else {
			// Without Internet the result is VPN_SERVICE_MGR_UNREACHABLE with an
			// Internet-unavailable error, plus the Wi-Fi login error when there is one.
			rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
			rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_INTERNET_NOT_AVAILABLE);
			String smxMsg = String.format("VPN Connection failed: Internet unavailable for authorization");
			if (!wifiError.toString().isEmpty()) {
				smxMsg += String.format(" (%s)", wifiError);
			}
            result = ResultCode.VPN_SERVICE_MGR_UNREACHABLE;
			eLog.writeLn(TAG, smxMsg);
        }

        // Null when no authorization was attempted.
        SmxData smxData = (mSmxAuthorize == null) ? null : SmxAuthorize.getSmxData();

        // Default-service reconciliation runs only when nothing has failed and no challenge is
        // pending.
        if (rtnConnStatus.getCompletionCode() != ConnectionStatus.CompletionCode.FAILED &&
				(mSmxAuthorize == null || mSmxAuthorize.getSmxChallenge() == SmxAuthorize.ChallengeType.NONE)) {
			if (smxData != null && smxData.mDefaultService != null) {
				eLog.writeLn(TAG, String.format("Default Service Type Received From Service Manager: %s", smxData.mDefaultService.toString()));

				if(ignoreSmxDefault)
				{
					eLog.writeLn(TAG, String.format("Default service from SMX ignored.  Using %s.",	mServiceType.toString()));
				}
				else if (smxData.mDefaultService != SmxProtocolUnit.SmxServiceType.UNDEFINED && smxData.mDefaultService != mServiceType)
				{
					// Example: the request was for VPN_SSL but the service manager's default is
					// VPN_IPSEC. mServiceType becomes VPN_IPSEC, it is stored as the default, and
					// a second authorization is sent for it. UNDEFINED never triggers the switch,
					// and the retry happens at most once.
					mServiceType = smxData.mDefaultService;

					eLog.writeLn(TAG, String.format("SMX Auth request was sent for non-default Service Type.\nChanging default service and reissuing SMX Auth for %s", 
							mServiceType.toString()));
					AppSettings.setDefaultServiceType(mServiceType); 

					// Try again with default service...
					if (reply == null)
					{
						mSmxAuthorize = new SmxAuthorize(serverType,
								SmxAuthorize.RequestCode.AUTH_REQUEST,
								accessPoint,
								false,
								account,
								user,
								password,
								newPassword,
								mServiceType);
					} else {
						mSmxAuthorize = new SmxAuthorize(serverType,
								SmxAuthorize.RequestCode.AUTH_REQUEST,
								accessPoint,
								false,
								account,
								user,
								reply,
								mServiceType);
					}
					if (vpnConnection.isCancelled()){
						result = cancelConnection(rtnConnStatus, vpnConnection, hostId, verboseError, isIpv6, nConnect, hostType);
						return result;
					}
					mSmxAuthorize.doGetVpnAuthorization();

					// Only COMPLETED counts as success on the second try, a stricter test than the
					// first attempt's check for FAILED.
					if (mSmxAuthorize.getCompletionCode() == ConnectionStatus.CompletionCode.COMPLETED)
					{
						smxData = SmxAuthorize.getSmxData();
					} else {
						rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
						rtnConnStatus.setLastError(mSmxAuthorize.getLastError());
						rtnConnStatus.setExtraErrorMsg(
								new StringBuilder(mSmxAuthorize.getReasonCode()).toString());
						result = ResultCode.VPN_SMX_AUTHORIZATION_FAILED;
						eLog.writeLn(TAG, "...Second authorization attempt failed.");
					}
				}
			}
		} else if (mSmxAuthorize != null && mSmxAuthorize.getSmxChallenge() != SmxAuthorize.ChallengeType.NONE) {
			eLog.writeLn(TAG, String.format("SmxAuthorized returned ChallengeType = %s",mSmxAuthorize.getSmxChallenge().toString()));
			// A challenge returns VPN_SMX_CHALLENGE_RESPONSE with an IN_PROGRESS status. The state
			// tells the challenge apart, NEW_PIN or next card code, and the prompt goes into the
			// extra message.
			result = ResultCode.VPN_SMX_CHALLENGE_RESPONSE;
			/* Setup return challenge response data */
			rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.IN_PROGRESS);
			rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.NO_ERROR);
			rtnConnStatus.setState(mSmxAuthorize.getSmxChallenge() == SmxAuthorize.ChallengeType.NEW_PIN ?
					ConnectionStatus.State.VPN_NEW_PIN_CHALLENGE : ConnectionStatus.State.VPN_NEXT_CARD_CODE_CHALLENGE);
			String prompt = mSmxAuthorize.getChallengePrompt();		
			rtnConnStatus.setExtraErrorMsg(new StringBuilder(prompt).toString());
		}
		if (rtnConnStatus.getCompletionCode() == ConnectionStatus.CompletionCode.FAILED
				|| rtnConnStatus.getCompletionCode() == ConnectionStatus.CompletionCode.CANCELED )
		{
			eLog.writeLn(TAG, "SMX authorization was unsuccessful.");
			// After a failed or cancelled authorization, the temporary Wi-Fi login is logged off
			// when a logoff URL is set.
			if (result != ResultCode.VPN_NO_ERROR && AppSettings.getLogoffUrl() != ""
					&& result != ResultCode.VPN_TUNNEL_ALREADY_ACTIVE)
			{            	
				boolean destroyed = destroyTemporaryWifiConnection();
				eLog.writeLn(TAG, "Temporaray Wi-Fi connection has been destroyed: " + destroyed);
			}
		}
		return result;
	}
	
	
	private ResultCode delegatedConnectVpn(VpnConnection vpnConnection, int index,
			INativeVpnAdapter adapter, AccessPoint accessPoint,
			boolean ignoreSmxDefault, SmxAuthorize.SmxServerType serverType,
			String account, String user,
			String password, String newPassword, SmxAuthorize.ChallengeReply reply, 
			StringBuilder gatewayA, boolean isIpv6,
			String hostId,
			Integer hostType, /* Gateway type for the focus record */
			Boolean	usingCellular,
			SmxData smxData,
			ConnectionStatus rtnConnStatus, Integer connectCount) {

		// Stays VPN_ADAPTER_NOT_INSTALLED if the adapter returns no native connection and no
		// configuration error is recorded.
		ResultCode result = ResultCode.VPN_ADAPTER_NOT_INSTALLED;
		mNativeConnection = null;

        new Trace(true);

		// Resets the shared status so each adapter attempt starts from IN_PROGRESS with no error.
		// The previous attempt's failure is already in its Focus record.
		rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.IN_PROGRESS);
		rtnConnStatus.setState(ConnectionStatus.State.VPN_CONNECTING);
		rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.NO_ERROR);
		rtnConnStatus.setExtraErrorMsg("");

		// The service type follows the adapter and is converted to its dual-access form when the
		// service manager set dual-access mode. connectVpn's later Focus records use this value.
		mServiceType = adapter.getServiceType();

		if(smxData.mAxl_Daul_Access_Mode){
			mServiceType = mServiceType.getDualAccess();
		}

		// The tunnel server index from connectVpn goes into the configuration build together with
		// the adapter and authorization data.
		VpnConfiguration vpnConfiguration = VpnConfiguration.getInstance().create(adapter, smxData, index, serverType, mServiceType );

		if (rtnConnStatus.getCompletionCode() != ConnectionStatus.CompletionCode.FAILED)
		{
			if (smxData != null) {

				eLog.writeLn(TAG, String.format("Attempting VPN connection to tunnel server %s using %s...",gatewayA, mServiceType));

				/* ********** VPN Connection Begins Here ************ */
				rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.NO_ERROR);

				// A null configuration is recorded as invalid, but the code continues. Reading its
				// fields in the try below then throws a NullPointerException, which the catch
				// turns into the same VPN_INVALID_CONFIGURATION result.
				if (vpnConfiguration == null)
				{
					rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_INVALID_CONFIGURATION);
					rtnConnStatus.setExtraErrorMsg(VpnConfiguration.getInstance().getLastError().getErrMsg());
					rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
					result = ResultCode.VPN_INVALID_CONFIGURATION;
				} else {
					vpnConfiguration.mAccount = account;
				}

				if (vpnConnection.isCancelled()){
					return cancelConnection(rtnConnStatus, vpnConnection, hostId, gatewayA, isIpv6, connectCount, hostType);
				}

				// Values written to the Focus record if the connect below is cancelled
				String ownIdentityValue = hostId;
				Integer gatewayType = hostType;
                try {
					ownIdentityValue = vpnConfiguration.mOwnIdentityValue;
					gatewayType = vpnConfiguration.getGatewayType();
					mNativeConnection = configuration2NativeConnection(adapter, NATIVE_VPN_CONNECTION_NAME, vpnConfiguration);
                } catch (Exception e) {
					eLog.writeLn(TAG, "Exception calling configuration2NativeConnection: " + e.getLocalizedMessage());
					rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
					rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_INVALID_CONFIGURATION);
					rtnConnStatus.setExtraErrorMsg(getLastErrorMessage(adapter));
                    result = ResultCode.VPN_INVALID_CONFIGURATION;
					mNativeConnection = null;
				}

				// The adapter must accept the configuration before its connectVpn is called. A
				// rejection is reported as an invalid configuration, whatever code the adapter
				// gave.
				if (mNativeConnection != null)
				{
					// ACCEPT CONFIGURATION
					result = acceptConfiguration(adapter, mNativeConnection);

					if (result != ResultCode.VPN_NO_ERROR){
						rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
						rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_INVALID_CONFIGURATION);
						rtnConnStatus.setExtraErrorMsg(getLastErrorMessage(adapter));
						result = ResultCode.VPN_INVALID_CONFIGURATION;
					}
					else
					{
						eLog.writeLn(TAG, "Calling adapter's connectVpn() method...");
						result = adapter.connectVpn();
						// A cancel during the connect takes precedence over any adapter result,
						// including success.
						if (vpnConnection.isCancelled()){
							// Close connection check for user cancellation 
							return cancelConnection(rtnConnStatus, vpnConnection, ownIdentityValue, gatewayA, isIpv6, connectCount, gatewayType);
						}
						// Maps the adapter's result to an error code in rtnConnStatus. The
						// ResultCode itself is returned unchanged for connectVpn's retry decision.
						// The gateway-unreachable and refused cases set no completion code, so it
						// stays IN_PROGRESS from the reset above.
						switch (result) {
		                    case VPN_NO_ERROR:
		                        rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.NO_ERROR);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.COMPLETED);
								eLog.writeLn(TAG, "***** Adapter successfully created VPN tunnel:  Connected to " + vpnConfiguration.mGatewayAddress);
								break;
		                    case VPN_TUNNEL_ALREADY_ACTIVE:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_TUNNEL_ALREADY_ACTIVE);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** VPN tunnel was already active.");
								break;
		                    case VPN_GATEWAY_NOT_REACHABLE:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_GATEWAY_UNREACHABLE);
								eLog.writeLn(TAG, "***** VPN gateway is not reachable.");
								break;
		                    case VPN_GATEWAY_REFUSED_CONNECTION:
		                    case VPN_USERID_NOT_AUTH_FOR_GW:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_GATEWAY_REFUSED_COMMUNICATION);
								eLog.writeLn(TAG, "***** VPN gateway refused connection.");
								break;
		                    case VPN_CONNECT_TIMEOUT:
		                    case VPN_ERROR_LOGIN_TIMEOUT:
		                    case VPN_ACK_TIMEOUT:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_TIMEOUT);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** VPN connect attempt timed out.");
								break;
		                    case VPN_GENERAL_FAILURE:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_GENERAL_FAILURE);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** A general VPN failure occurred.");
								break;
		                    case VPN_CONNECTION_FAILED:
		                    case VPN_ERROR_CANT_CONNECT_TO_GW:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_CANT_CONNECT_TO_VPN_GW);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** The connect attempt failed: " + ConnectionStatus.ErrorCode.VPN_CANT_CONNECT_TO_VPN_GW.toString(), true);
								eLog.writeLn (TAG, "      Cause of the failure was: " + getLastErrorMessage(adapter));
								break;
		                    case VPN_ERROR_MULTIPLE_LOGINS:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_ERROR_MULTIPLE_LOGINS);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, ConnectionStatus.ErrorCode.VPN_ERROR_MULTIPLE_LOGINS.toString());
								break;
		                    case VPN_INVALID_ACCT_OR_USERID:
		                    case VPN_ERROR_WRONG_PASSWORD:
		                    case VPN_ERROR_ACCESS_DENIED:
		                    case VPN_ERROR_BAD_SESSION_TOKEN:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_INVALID_USER_CREDENTIALS);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** " + ConnectionStatus.ErrorCode.VPN_INVALID_USER_CREDENTIALS.toString());
								break;
		                    case VPN_USERID_NOT_AUTHORIZED_FOR_SVC:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_USERID_NOT_AUTHORIZED_FOR_SVC);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** " + ConnectionStatus.ErrorCode.VPN_USERID_NOT_AUTHORIZED_FOR_SVC.toString());
								break;
		                    case VPN_NO_GATEWAY_SPECIFIED:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_INVALID_CONFIGURATION); 
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** " + ConnectionStatus.ErrorCode.VPN_INVALID_CONFIGURATION.toString());
								break;
		                    case VPN_ERROR_UNKNOWN_HOST:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_GW_HOSTNAME_LOOKUP_FAILED);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** " + ConnectionStatus.ErrorCode.VPN_GW_HOSTNAME_LOOKUP_FAILED.toString());
								break;
		                    case VPN_SERVER_LOGINS_TEMP_DISABLED:
		                    case VPN_ERROR_PRIVATE_IP_ADDR:
		                    case VPN_INTERNAL_GW_ERROR:  
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_ERROR_SERVER_INTERNAL); 
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** " + ConnectionStatus.ErrorCode.VPN_ERROR_SERVER_INTERNAL.toString());
								break;
		                    case VPN_CANT_AUTH_AT_THIS_TIME:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_CANT_AUTH_AT_THIS_TIME);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** " + ConnectionStatus.ErrorCode.VPN_CANT_AUTH_AT_THIS_TIME.toString());
								break;
		                    case VPN_ERROR_ACCOUNT_SUSPENDED:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_ERROR_ACCOUNT_SUSPENDED);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** " + ConnectionStatus.ErrorCode.VPN_ERROR_ACCOUNT_SUSPENDED.toString());
								break;
		                    case VPN_ERROR_NO_HOST_ACL:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_ERROR_NO_HOST_ACL);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** " + ConnectionStatus.ErrorCode.VPN_ERROR_NO_HOST_ACL.toString());
								break;
		                    case VPN_ERROR_ADMIN_LOGOFF:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_ERROR_ADMIN_LOGOFF);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** " + ConnectionStatus.ErrorCode.VPN_ERROR_ADMIN_LOGOFF.toString());
		                    	break;
		                    default:
								rtnConnStatus.setLastError(ConnectionStatus.ErrorCode.VPN_UNSPECIFIED_ERROR);
								rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.FAILED);
								eLog.writeLn(TAG, "***** An unspecified error occurred while connecting the VPN: " + result);
								break;
						}

						// On any failure the adapter's own message becomes the extra error text.
						if (result == ResultCode.VPN_NO_ERROR) {
							rtnConnStatus.setExtraErrorMsg("");
						}
						else {
							rtnConnStatus.setExtraErrorMsg(getLastErrorMessage(adapter));
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * Shared exit for user cancellation. It logs off the temporary Wi-Fi when a logoff URL is set,
	 * marks the status CANCELED, and writes a Focus record with the given text as verbose error.
	 * It returns VPN_CONNECT_CANCELED, which connectVpn treats as terminating.
	 */
	private ResultCode cancelConnection(ConnectionStatus rtnConnStatus, VpnConnection vpnConnection, String hostId,
										StringBuilder verboseError, boolean isIpv6, Integer nConnect, Integer hostType) {
		if (AppSettings.getLogoffUrl() != "" )
		{
			eLog.writeLn(TAG, "***** cancelConnection().  VPN Connection has been canceled. *****");
			boolean destroyed = destroyTemporaryWifiConnection();
			eLog.writeLn(TAG, "Temporaray Wi-Fi connection has been destroyed: " + destroyed);
		}

		rtnConnStatus.setCompletionCode(ConnectionStatus.CompletionCode.CANCELED);
		eLog.writeLn(TAG, "Creating a Focus record for cancelled connect attempt");
		vpnConnection.createVpnFocusConnectRecord(mServiceType, rtnConnStatus, verboseError.toString(), isIpv6, hostId, nConnect, hostType);
		return ResultCode.VPN_CONNECT_CANCELED;
	}

	/**
	 * 
	 * @param adapter for which to disconnect a VPN connection
	 * @return result of attempt to terminate connection for adapter
	 * 
	 */
	private ResultCode delegatedDisconnectVpn(INativeVpnAdapter adapter)
	{
		// The logoff runs after the adapter call whatever its result, including
		// VPN_ADAPTER_NOT_INSTALLED.
		ResultCode result = adapter == null ? ResultCode.VPN_ADAPTER_NOT_INSTALLED : adapter.disconnectVpn();

		if (AppSettings.getLogoffUrl() != "" )
		{
			eLog.writeLn(TAG, "Temporary Wi-Fi connection had been created.  Attempting logoff.");
			boolean destroyed = destroyTemporaryWifiConnection();
			eLog.writeLn(TAG, "Temporaray Wi-Fi connection has been destroyed: " + destroyed);
		}
		return result;
	}

    /**
     * Logs into the access point as a hotspot through SmartClient's WISPr login, using the account
     * and user stored in preferences. Returns false when there is no access point, on a
     * WisprException, or on any other exception, which is only logged.
     */
    public boolean createTemporaryWifiConnection(AccessPoint accessPoint, StringBuilder smartClientError)
    {
        boolean result = false;

        try
        {

			EventLog.getInstance().writeLn(TAG, "In createTemporaryWifiConnection trying to create temp WiFi Internet connection.");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
            
            String account = prefs.getString("pref_account", "");
            String userId = prefs.getString("pref_user", "");

            if(accessPoint != null)
            {
				EventLog.getInstance().writeLn(TAG, String.format("Using %s for temp WiFi Internet connection.", accessPoint.getSSID()));
				AGNCApp.AccessType accessType = AppSettings.getAccessType();
				// The login suffix follows the chosen access type: SSLT uses VPN_SSL's login
				// string, SSLT_DA uses VPN_SSL_DA's, and so on. Any other type, including DEFAULT,
				// falls through to MBL_DEFAULT_SVC.
				String userIdLoginSuffix = (accessType == AGNCApp.AccessType.SSLT) ? SmxProtocolUnit.SmxServiceType.VPN_SSL.loginString() :
						(accessType == AGNCApp.AccessType.SSLT_DA) ? SmxProtocolUnit.SmxServiceType.VPN_SSL_DA.loginString() :
								(accessType == AGNCApp.AccessType.IPSEC) ? SmxProtocolUnit.SmxServiceType.VPN_IPSEC.loginString() :
										(accessType == AGNCApp.AccessType.IPSEC_DA) ? SmxProtocolUnit.SmxServiceType.VPN_IPSEC_DA.loginString() :
												(accessType == AGNCApp.AccessType.INTERNET) ? SmxProtocolUnit.SmxServiceType.INTERNET.loginString() :
														SmxProtocolUnit.SmxServiceType.MBL_DEFAULT_SVC.loginString();


				/* Call Smart Client to authorize connection on the selected access point */
                String myDomain = SmxAuthorize.getDomain(SmxProtocolUnit.SmxServiceType.INTERNET, AppSettings.getSmxServerType());
				SmartClient smClient;


				try {
					smClient = new SmartClient(
							accessPoint,
							account,
							userId,
							"dummyPassword", // password OMITTED from request
							userIdLoginSuffix,
							myDomain
					);

					EventLog.getInstance().writeLn(TAG, String.format("Calling SmartClient.doWisprLoginRequest()."));
					result = smClient.doWisprLogin();

				} catch (WisprException e){
					// The message goes into the caller's builder, which delegatedSmxAuthorize adds
					// to its Internet-unavailable text.
					smartClientError.append(e.getLocalizedMessage());
					result = false;
				}

				EventLog.getInstance().writeLn(TAG, String.format("doWisprLoginRequest() returned %b.",result));
				if (!result) {
					EventLog.getInstance().writeLn(TAG, String.format("Setting extraMsg to %s.", smartClientError));
				}
            }
            else
            {
				EventLog.getInstance().writeLn(TAG, "No selected access point in createTemporaryWifiConnection.");
            }
		} catch (Exception e) {
			EventLog.getInstance().writeLn(TAG, "Exception in createTemporaryWifiConnection: " + e.getLocalizedMessage());
        }
        
        return result;
    }
    

	/**
	 * Builds a fresh SmartClient and asks it to log off. Any exception is logged and reported as
	 * false.
	 */
	public boolean destroyTemporaryWifiConnection()
    {
    	boolean result;
		eLog.writeLn(TAG, "Disconnecting the temporary V2 Wi-Fi connection");
    	SmartClient smClient = new SmartClient();
    	try
    	{
    		result = smClient.doWisprLogoff();	
    	}
    	catch (Exception e)
    	{
    		result = false;
    		eLog.writeLn(TAG, "SmartClient logoff failed: " + e.toString());
    	}
    	
       return result;
    }
}
