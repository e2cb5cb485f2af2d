/*
 * Adapts an SSL-T VPN service, bound through Android service binding, to the INativeVpnAdapter
 * contract: a VpnConfiguration is copied into an SSLTConnection snapshot, stored as the pending
 * connection by acceptConfiguration, then passed field by field to the service's blocking connect
 * call. Binding starts in the constructor, and both bindSSLTVpnService and onServiceConnected
 * publish the service under the mSSLTVpnSvcReady monitor. connectVpn and openAdapter wait on that
 * monitor for up to five seconds before they use the service. Results come back two ways: as
 * ResultCode values kept in mLastResult, with numeric service codes translated by
 * mapConnectRCToInternalResultCode, and as NativeVpnEvent values dispatched to NativeVpnService.
 */
package com.att.agnclient.NativeVpn.agnc_sslt_vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.att.agnclient.NativeVpn.INativeVpnAdapter;
import com.att.agnclient.NativeVpn.NativeVpnEvent;
import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.vpnAuthorization.SmxAccessListEntry;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnConfiguration.VpnConfiguration;
import com.att.wificlient.AGNCApp;

/**
 * Acts as its own ServiceConnection, so the binding callbacks arrive on this instance and set or
 * clear mSSLTVpnService.
 */
public class AGNC_SSLT_VpnAdapter implements INativeVpnAdapter, ServiceConnection {

    /**
     * Selects which android.util.Log method LogToBoth calls.
     */
    private enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Snapshot of connection parameters. configuration2NativeConnection builds it,
     * acceptConfiguration stores it, and connectVpn reads every field except port.
     */
    public class SSLTConnection {
        public String host;
        public int port = 443;  // not used
        public boolean isIPv6 = false;
        public String account;
        public String userId;
        public boolean dualAccess = false;
        public SmxAccessListEntry[] acl;
        public byte[] connectionToken;
        public String dnsServAddr;
        public String secondaryDnsAddr;
        public String dns3;
        public String dns4;
        public String domainName;
        public String domainSuffix1;
        public String domainSuffix2;
        public String domainSuffix3;
        public String domainSuffix4;
        public String domainSuffix5;

    }

    protected static String TAG = "AGNC_SSLT_VPNADAPTER";
    /**
     * Pending connection parameters; acceptConfiguration replaces them only while no tunnel is up,
     * so a connected session keeps the values it was started with.
     */
    private SSLTConnection mNativeConnection;
	/**
	 * Static reference set at the end of the constructor, so it stays null until an adapter has
	 * been constructed.
	 */
	private static AGNC_SSLT_VpnAdapter mInstance = null;

    
	/**
	 * Stays null until binding completes and becomes null again in onServiceDisconnected; readers
	 * copy it into a local first because the binding callbacks can clear it at any time.
	 */
	private AGNC_SSLT_VpnService mSSLTVpnService = null;

	/**
	 * Result of the latest configure, connect or disconnect call; getLastError reports it.
	 */
	public NativeVpnService.ResultCode mLastResult = NativeVpnService.ResultCode.VPN_NO_ERROR;
	
	/**
	 * Gateway host of the latest connect attempt; connectVpn resets it to empty and disconnectVpn
	 * sets it to null, so callers of getVpnGateway must handle both.
	 */
	private String mVpnGateway = "";
	private String mLastErrorMessage = "";

	
	// -- Monitor to protect connecting and disconnecting the AGNC_SSL_VpnService
	private Object mSSLTVpnSvcReady = new Object();
	/**
	 * Guarded by mSSLTVpnSvcReady; set true together with a notifyAll so that waiters in
	 * waitForSSLTVpnSvcToStart wake up.
	 */
	private boolean mIsSSLTVpnSvcReady = false;
	
	/**
	 * Raw numeric code from the service's connect call, before mapping; connectVpn resets it to 0.
	 */
	private int mLastServerErrorCode = 0;

    /**
     * Returns the most recently constructed adapter instance.
     */
    public static AGNC_SSLT_VpnAdapter getInstance() {
        return mInstance;
    }
	
	/**
	 * Requests the binding at once so the service can start before the first connect; a failed
	 * bind only records VPN_GENERAL_FAILURE, and the instance is still published through
	 * mInstance.
	 */
	public AGNC_SSLT_VpnAdapter() {
        LogToBoth(LogLevel.DEBUG, TAG, "In AGNC_SSLT_VpnAdapter constructor");

        boolean wasAbleToBindToService = bindSSLTVpnService();
        if (! wasAbleToBindToService) {
        	LogToBoth(LogLevel.ERROR, TAG, "Error: Failed to bind to SSL-T VPN Service!");
        	mLastResult = NativeVpnService.ResultCode.VPN_GENERAL_FAILURE;
        }
        mInstance = this;
    }

    /**
     * Routes a message to the android.util.Log method for its level, with the given tag.
     */
    private void LogToBoth(LogLevel inLevel, String inClassTag, String inMsg) {
    	
    	switch (inLevel) {
	    	case INFO:
	    		Log.i(inClassTag, inMsg);
	    		break;
	    		
	    	case DEBUG:
	    		Log.d(inClassTag, inMsg);
	    		
	    		break;
	    		
	    	case WARN:
	    		Log.w(inClassTag, inMsg);
	    		break;
	    		
	    	case ERROR:
	    		Log.e(inClassTag, inMsg);
	    		break;	    		
    	};
        
    }
	
    @Override
    public VpnProvider getProvider() {
        return VpnProvider.SSLT_VPN;
    }

    @Override
    public SmxProtocolUnit.SmxServiceType getServiceType() {
        return SmxProtocolUnit.SmxServiceType.VPN_SSL;
    }


    @Override
    public String getLastErrorMessage() {
            return mLastErrorMessage;
    }

    @Override
    public String getVpnGateway() {
            return mVpnGateway;
    }

   	/**
   	 * Returns 0 until a connect attempt finishes; after that it holds the unmapped code, e.g. 315
   	 * even though getLastError then reports VPN_ERROR_WRONG_PASSWORD.
   	 */
   	public int getLastServerErrorCode() {
   		return mLastServerErrorCode;
   	}
   	
   	
    
    /**
     * Holding the monitor makes the ready check, the bind request and the ready publication atomic
     * with respect to onServiceConnected and the waiters; a second call after readiness returns
     * true without binding again.
     */
    private boolean bindSSLTVpnService() {
		synchronized (mSSLTVpnSvcReady) {
			if (mIsSSLTVpnSvcReady) {
				return true;
	    	}
	    	
	    	// Otherwise, try to bind to the service...
	    	Context theAdapterContext = AGNCApp.getInstance().getApplicationContext();
	    	Intent BindIntent = new Intent(theAdapterContext, AGNC_SSLT_VpnService.class);
	    	
	    	
	    	// With BIND_AUTO_CREATE the service is created if it is not running; a true result
	    	// only means the bind was accepted, and the binder arrives later through
	    	// onServiceConnected.
	    	boolean success = theAdapterContext.bindService( BindIntent, this, Context.BIND_AUTO_CREATE);
			if (success) {
				LogToBoth(LogLevel.DEBUG, TAG, "bindSSLTVpnService succeeded.");
				// The service may already have registered its static instance, so this can make
				// the adapter ready before the binding callback fires.
				mSSLTVpnService = AGNC_SSLT_VpnService.getInstance();
				
				// If onServiceConnected() called before this locked-block executed.
				// This would not be the case if bindService returns true before
				// onServiceConnected is called.
				// If onServiceConnected hasn't called yet, service will be set by onServiceConnected.
				if(mSSLTVpnService !=null){
					mIsSSLTVpnSvcReady = true;
					mSSLTVpnSvcReady.notifyAll();
				}
				
				return true;
			}
			LogToBoth(LogLevel.ERROR, TAG, "bindSSLTVpnService Failed!!");
			return false;
		} // end synchronized (mSSLTVpnSvcReady)
	}

	
	/**
	 * Waits at most once for about 5 seconds; a caller that arrives after readiness returns
	 * immediately, and a timeout yields false rather than an exception.
	 */
	private boolean waitForSSLTVpnSvcToStart() {
		
		synchronized(mSSLTVpnSvcReady) {
			if (mIsSSLTVpnSvcReady) {
				return true;
			}
			
			// Wait for service to start...
			try {
				LogToBoth(LogLevel.DEBUG, TAG, "Waiting for sslt vpn service to start...");
				// wait releases the monitor, which lets onServiceConnected enter its synchronized
				// block and notify this thread.
				mSSLTVpnSvcReady.wait(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Tests the service reference instead of the flag, so a timeout, an interrupt or a
			// spurious wakeup still reports success if the service was set in the meantime.
			if (mSSLTVpnService != null) {
				return true;
			} else {
				return false;
			}
		}
	}
    
	/**
	 * Builds a new SSLTConnection from the configuration; the vpnGateway argument is not read, and
	 * the host comes from mGatewayAddress.
	 */
	@Override
    public Object configuration2NativeConnection(String vpnGateway, VpnConfiguration mVpnConfiguration) {

        SSLTConnection theConnectInfo = new SSLTConnection();
        theConnectInfo.host = mVpnConfiguration.mGatewayAddress;
        theConnectInfo.isIPv6 = mVpnConfiguration.mIsIpv6;

        theConnectInfo.account = mVpnConfiguration.mAccount; // SSLT account
        theConnectInfo.userId = mVpnConfiguration.mUserName;
        // Array clone gives the snapshot its own token array, so later changes to the
        // configuration's array do not reach it; mRawSessionToken must be non-null here.
        theConnectInfo.connectionToken = mVpnConfiguration.mRawSessionToken.clone();

        theConnectInfo.dnsServAddr = mVpnConfiguration.mDNSServerIPAddress;
        theConnectInfo.secondaryDnsAddr = mVpnConfiguration.mDNSServer2IPAddress;
        theConnectInfo.dns3 = mVpnConfiguration.mDNS3;
        theConnectInfo.dns4 = mVpnConfiguration.mDNS4;
        theConnectInfo.domainName = mVpnConfiguration.mDomainName;
        theConnectInfo.domainSuffix1 = mVpnConfiguration.mDomainSuffix1;
        theConnectInfo.domainSuffix2 = mVpnConfiguration.mDomainSuffix2;
        theConnectInfo.domainSuffix3 = mVpnConfiguration.mDomainSuffix3;
        theConnectInfo.domainSuffix4 = mVpnConfiguration.mDomainSuffix4;
        theConnectInfo.domainSuffix5 = mVpnConfiguration.mDomainSuffix5;

        theConnectInfo.dualAccess = mVpnConfiguration.isDualAccess();

        // A shallow clone copies the array but not the SmxAccessListEntry objects; a missing
        // filter is kept as null.
        if (mVpnConfiguration.getmAxl_TunnelFilter() != null) {
            theConnectInfo.acl =  mVpnConfiguration.getmAxl_TunnelFilter().clone();
        } else {
            theConnectInfo.acl = null;
        }

        return theConnectInfo;
    }

    /**
     * userinfo must be an SSLTConnection, as returned by configuration2NativeConnection, or the
     * cast throws; while a tunnel is up the argument is ignored, yet VPN_NO_ERROR is still
     * returned.
     */
    @Override
    public NativeVpnService.ResultCode acceptConfiguration(Object userinfo) {
        mLastResult = NativeVpnService.ResultCode.VPN_NO_ERROR;

        if ( (mNativeConnection == null) || ! isConnected() ) {
            mNativeConnection = (SSLTConnection) userinfo;
        }

        return mLastResult;
    }

    /**
     * Translates the service's connect code: 0 is success, -1 and -2 are local failures, 1 to 7
     * are client-side connection errors, and codes in the 300s come from the server, e.g. 309
     * becomes VPN_ERROR_LOGIN_TIMEOUT. Both 6 and 314 map to VPN_INVALID_ACCT_OR_USERID.
     */
    private static NativeVpnService.ResultCode mapConnectRCToInternalResultCode(int inRC) {
    	Log.d(TAG, "mapConnectRCToInternalResultCode: Called with param inRC=" + inRC);
    	NativeVpnService.ResultCode outRC = NativeVpnService.ResultCode.VPN_GENERAL_FAILURE;
    	switch (inRC) {
    		case 0:  // SUCCESS
    			outRC = NativeVpnService.ResultCode.VPN_NO_ERROR;
    			break;

    		case -1:  // FAIL
    			outRC = NativeVpnService.ResultCode.VPN_GENERAL_FAILURE;
    			break;

    		case -2:  //FAILED_SSL_SESSION
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_SSL_SESSION_FAILURE;
    			break;

    		case 1:
    			outRC = NativeVpnService.ResultCode.VPN_CONNECTION_FAILED;
    			break;

    		case 3:
    			outRC = NativeVpnService.ResultCode.VPN_TUNNEL_NOT_ACTIVE;
    			break;

    		case 4:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_UNKNOWN_HOST;
    			break;

    		case 5:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_CANT_CONNECT_TO_GW;
    			break;

    		case 6:
    			outRC = NativeVpnService.ResultCode.VPN_INVALID_ACCT_OR_USERID;
    			break;

    		case 7:
    			outRC = NativeVpnService.ResultCode.VPN_NO_GATEWAY_SPECIFIED;
    			break;

    		case 301:
    			outRC = NativeVpnService.ResultCode.VPN_SERVER_LOGINS_TEMP_DISABLED;
    			break;

    		case 302:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_PRIVATE_IP_ADDR;
    			break;

    		case 303:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_MULTIPLE_LOGINS;
    			break;

    		case 304:
    			outRC = NativeVpnService.ResultCode.VPN_CHG_PASSWD_NOT_SUPP;
    			break;

    		case 308:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_INACTIVITY_TIMEOUT;
    			break;

    		case 309:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_LOGIN_TIMEOUT;
    			break;

    		case 310:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_HEARTBEAT_TIMEOUT;
    		break;

    		case 311:
    			outRC = NativeVpnService.ResultCode.VPN_INTERNAL_GW_ERROR;
    			break;

    		case 312:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_HOST_ACL_TOO_BIG;
    			break;

    		case 313:
    			outRC = NativeVpnService.ResultCode.VPN_USERID_NOT_AUTHORIZED_FOR_SVC;
    			break;

    		case 314:
    			outRC = NativeVpnService.ResultCode.VPN_INVALID_ACCT_OR_USERID;
    			break;

    		case 315:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_WRONG_PASSWORD;
    			break;

    		case 316:
    			outRC = NativeVpnService.ResultCode.VPN_USERID_NOT_AUTH_FOR_GW;
    			break;

    		case 318:
    			outRC = NativeVpnService.ResultCode.VPN_CANT_AUTH_AT_THIS_TIME;
    			break;

    		case 319:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_INCORRECT_NEW_PW;
    			break;

    		case 320:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_ACCOUNT_SUSPENDED;
    			break;

    		case 321:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_PASSWORD_EXPIRED;
    			break;

    		case 322:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_CANT_ACCESS_NET;
    			break;

    		case 323:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_ACCT_REVOKED;
    			break;

    		case 324:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_PASSWORD_REVOKED;
    			break;

    		case 326:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_ACCESS_DENIED;
    			break;

    		case 327:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_SVC_NOT_SUPPORTED;
    			break;

    		case 331:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_CANT_CHGPASS_NOW;
    			break;

    		case 332:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_BAD_AUTH_REQ_MSG;
    			break;

    		case 333:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_BAD_CHPGASS_REQ;
    			break;

    		case 334:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_SESSION_TIMEOUT;
    			break;

    		case 338:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_NO_HOST_ACL;
    			break;

    		case 339:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_ADMIN_LOGOFF;
    			break;

    		case 343:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_SESSION_TOKEN_EXP;
    			break;

    		case 345:
    			outRC = NativeVpnService.ResultCode.VPN_ERROR_BAD_SESSION_TOKEN;
    			break;

    		// Every code not listed, e.g. 2, 317 or 340, falls back to VPN_GENERAL_FAILURE.
    		default:
    			// unknown error, return general error
    			outRC = NativeVpnService.ResultCode.VPN_GENERAL_FAILURE;
    			break;

    	} // end switch
    	return outRC;
    }

    /**
     * Example with 20: numBitsToRemove is 12, andThisOut is 4095 (0xFFF), and its complement has
     * the low 12 bits clear, so the four masked bytes read 255, 255, 240 and 0.
     */
    private String numBitsInCIDRSuffixToNetmask(int numNetworkBits)
    {
        // Converts a CIDR prefix length to a dotted netmask string,
        // e.g. input 20 gives 255.255.240.0

        // The bits to the left are for the actual network (aka: the network "number" as the bits are used to
        // assign static IP addresses to machines that belong to that network)

        // So, to mask the bits that we care about, just remove the lower order bits....
        int numBitsToRemove = 32 - numNetworkBits;

        // Shift to left all of the network bits that we care about...
        long andThisOut = (1 << (numBitsToRemove)) - 1;
        // Only the low 32 bits matter, because each octet is masked out separately below.
        long networkNumberUnsigned = ~(andThisOut);

        // Now we have our result, convert it to a string value

        String resultMaybe = String.format("%d.%d.%d.%d", (networkNumberUnsigned & 0xff000000L) >> 24,
                (networkNumberUnsigned & 0x00ff0000L) >> 16,(networkNumberUnsigned & 0x0000ff00L) >> 8,
                networkNumberUnsigned & 0x000000ffL );


        return resultMaybe;
    }

    /**
     * Resets the gateway and the server code, waits for the service, refuses a second connect
     * while a tunnel is up, and then performs the blocking connect with the snapshot stored by
     * acceptConfiguration.
     */
    @Override
    public NativeVpnService.ResultCode connectVpn() {
		NativeVpnService.ResultCode outRC;
		//
		mLastResult = NativeVpnService.ResultCode.VPN_NO_ERROR;
		//
		LogToBoth(LogLevel.DEBUG, TAG, "connectVpn: Enter connectVpn...");

		mVpnGateway = "";
		// Reset the last server error code
		mLastServerErrorCode = 0;

		// Wait for VPN Service to connect and start
		boolean isServiceReady = waitForSSLTVpnSvcToStart();
		// The wait timed out or was interrupted without a service being set, so no connect is
		// attempted.
		if (! isServiceReady) {
			LogToBoth(LogLevel.ERROR, TAG, "Error: Time-out waiting for SSL-T VPN Service to start!");
			mLastResult = NativeVpnService.ResultCode.VPN_GENERAL_FAILURE;
			return mLastResult;
		}

		// Avoid connecting twice: make sure we are not already connected
		if (isConnected()) {
            Log.d(TAG, "connectVpn: VPN already active");
			// Returns early without changing mLastResult, which stays VPN_NO_ERROR from the reset
			// above.
			return NativeVpnService.ResultCode.VPN_TUNNEL_ALREADY_ACTIVE;
		}

		LogToBoth(LogLevel.DEBUG, TAG, "connectVpn: sslt vpn service started, continuing to connect...");
		try {

			// Now we can make the blocking call to connect the service
			if (mNativeConnection != null) {
                Log.d(TAG, "connectVpn: Attempting mSSLTVpnService.connect");
				mVpnGateway = mNativeConnection.host;
				
				// Blocks until the service reports an outcome; the argument order must match the
				// service's connect signature exactly, since most of these arguments are Strings.
				int connectReturnCode = mSSLTVpnService.connect(mVpnGateway, mNativeConnection.isIPv6,
						mNativeConnection.account, mNativeConnection.userId,
                        mNativeConnection.dualAccess, mNativeConnection.acl,
                        mNativeConnection.connectionToken, mNativeConnection.dnsServAddr,
                        mNativeConnection.secondaryDnsAddr,
                        mNativeConnection.dns3, mNativeConnection.dns4, mNativeConnection.domainName,
                        mNativeConnection.domainSuffix1,
                        mNativeConnection.domainSuffix2,
                        mNativeConnection.domainSuffix3,
                        mNativeConnection.domainSuffix4,
                        mNativeConnection.domainSuffix5);

				// Save last error code...
				mLastServerErrorCode = connectReturnCode;
				
				// -- Were we able to connect to the SSL-T VPN Service?
				if (connectReturnCode == 0) {
					// -- YES!
					NativeVpnEvent event = NativeVpnEvent.VPN_EVENT_CONNECTED;
					// The connected event carries the gateway host as its argument.
					event.setArg(mNativeConnection.host);
					LogToBoth(LogLevel.DEBUG, TAG, "connectVpn: Dispatching VPN_EVENT_CONNECTED: " + mNativeConnection.host);
					NativeVpnService svc = NativeVpnService.getInstance();
					// The event is skipped if no NativeVpnService instance exists, but the call
					// still returns VPN_NO_ERROR.
					if ( svc != null) {
						svc.dispatchEvent(this, event);
					}
				} else {
					// -- NO!  Connect failed
					LogToBoth(LogLevel.ERROR, TAG, "connectVpn: Error: connect returned code: " + connectReturnCode);
					// The raw code stays in mLastServerErrorCode, and the mapped result becomes
					// the return value.
					outRC = mapConnectRCToInternalResultCode(connectReturnCode);
					mLastResult = outRC;
				}
			}
            else {

                Log.d(TAG, "connectVpn: Unhandled case mNativeConnection is NULL");
            }

		
		
		} catch (Exception e) {
			LogToBoth(LogLevel.ERROR, TAG, "connectVpn: Error: caught exception (type: " + e.getClass().getName() + ") in connectVpn: " + e.getMessage());
			// Any exception from the connect path is reported as a general failure rather than
			// propagated to the caller.
			mLastResult = NativeVpnService.ResultCode.VPN_GENERAL_FAILURE;
		}
		
		return mLastResult;

    }

    /**
     * Disconnects only when the service reports a live tunnel, then dispatches
     * VPN_EVENT_DISCONNECTED itself; with no tunnel the result is VPN_TUNNEL_NOT_ACTIVE and no
     * event is sent.
     */
    @Override
    public NativeVpnService.ResultCode disconnectVpn() {
        Log.d(TAG, "disconnectVpn: VPN Entering disconnectVpn");

		mLastResult = NativeVpnService.ResultCode.VPN_NO_ERROR;
		//
		LogToBoth(LogLevel.DEBUG, TAG, "Enter disconnectVpn().  Checking for active connection...");

        if (isConnected())
        {
           // If we are connected...
           //
           mSSLTVpnService.disconnect();

           NativeVpnEvent event = NativeVpnEvent.VPN_EVENT_DISCONNECTED;
           LogToBoth(LogLevel.DEBUG, TAG, "disconnectVpn: Dispatching VPN_EVENT_DISCONNECTED");
           NativeVpnService.getInstance().dispatchEvent(this, event);

			
		} else {
			// -- If we're not connected, disconnect is a no-op
			Log.d(TAG, "disconnectVpn: VPN Ewas not connected to begin with");
			mLastResult = NativeVpnService.ResultCode.VPN_TUNNEL_NOT_ACTIVE;
		}
		
		// Cleared on both paths, so getVpnGateway returns null after any disconnect call.
		mVpnGateway = null;

		return mLastResult;
    }

	/**
	 * A missing service counts as not connected; the local copy keeps the null check and the call
	 * on the same reference even if onServiceDisconnected clears the field in between.
	 */
	private boolean isConnected() {
		AGNC_SSLT_VpnService service = mSSLTVpnService;
		if(service != null) {
    		return service.isConnected();
    	}
		
		return false;
	}

	
	/**
	 * The order of the checks decides the event: a user-initiated disconnect wins whatever the
	 * code, then 1 means the peer disconnected, then codes of 300 and above mean the server
	 * disconnected, and anything else (0, negatives, 2 to 299) means a connection reset. For
	 * example, false with 310 gives VPN_EVENT_SSL_SERVER_DISCONNECTED.
	 */
	public void notifyDisconnected(boolean userInitiated, int errorCode) {
        Log.d(TAG, "notifyDisconnected: VPN Entering notifyDisconnected with userInitiated=" + userInitiated + " and errorCpde=" + errorCode);
		NativeVpnEvent event;

        if (userInitiated) {
            Log.d(TAG, "notifyDisconnected: Creating event VPN_EVENT_DISCONNECTED");
            event = NativeVpnEvent.VPN_EVENT_DISCONNECTED;
        } else if (errorCode == 1) {

            Log.d(TAG, "notifyDisconnected: Creating event VPN_EVENT_PEER_DISCONNECTED");
            event = NativeVpnEvent.VPN_EVENT_PEER_DISCONNECTED;
        } else if (errorCode >= 300)
        {
            Log.d(TAG, "notifyDisconnected: Creating event VPN_EVENT_SSL_SERVER_DISCONNECTED");
            event = NativeVpnEvent.VPN_EVENT_SSL_SERVER_DISCONNECTED;
        } else
        {
            Log.d(TAG, "notifyDisconnected: Creating event VPN_EVENT_CONNECTION_RESET");
            event = NativeVpnEvent.VPN_EVENT_CONNECTION_RESET;
        }

        // The raw error code travels with the event in every case, including user-initiated
        // disconnects.
        event.setErrorCode(errorCode);
        Log.d(TAG, "notifyDisconnected: Calling NativeVpnService.dispatchEvent");
        NativeVpnService.getInstance().dispatchEvent(this, event);

    }

    /**
     * Maps the service state to VPN_STATUS_CONNECTED or VPN_STATUS_NOT_CONNECTED; an unbound
     * service reads as not connected.
     */
    @Override
    public NativeVpnService.ResultCode getVpnStatus() {
        Exception e = new Exception();

        LogToBoth(LogLevel.DEBUG, TAG, "getVpnStatus: Entering getVpnStatus");
        AGNC_SSLT_VpnService service = mSSLTVpnService;
    	if (service != null) {
    		if (service.isConnected() ) {
    			LogToBoth(LogLevel.DEBUG, TAG, "getVpnStatus: Returning VPN_STATUS_CONNECTED");
    			return NativeVpnService.ResultCode.VPN_STATUS_CONNECTED;
    		} else {
    			LogToBoth(LogLevel.DEBUG, TAG, "getVpnStatus: Returning VPN_STATUS_NOT_CONNECTED due to VPN not connected");
    			return NativeVpnService.ResultCode.VPN_STATUS_NOT_CONNECTED;
    		} 
    	} else {
    		LogToBoth(LogLevel.DEBUG, TAG, "getVpnStatus: Returning VPN_STATUS_NOT_CONNECTED due to VPN service is NULL");
    		return NativeVpnService.ResultCode.VPN_STATUS_NOT_CONNECTED;
    	}
    }

    @Override
    public NativeVpnService.ResultCode getLastError() {
        return mLastResult;
    }

    @Override
    public NativeVpnService.ResultCode restartVpn() {
        return null;
    }

	/**
	 * Reports false when no service is bound and otherwise delegates to the service's open state.
	 */
	@Override
    public boolean isAdapterOpen() {
		AGNC_SSLT_VpnService service = mSSLTVpnService;
		if (service != null) {
			return service.isOpen();
		}
        return false;
    }

    /**
     * Unlike isAdapterOpen, this waits for the binding first, so it can block for up to five
     * seconds; it returns false if the service never appears.
     */
    @Override
    public boolean openAdapter() {
		boolean success = waitForSSLTVpnSvcToStart();
		if (success) {
			AGNC_SSLT_VpnService service = mSSLTVpnService;
			if(service!=null){
                return service.open();
			}
		}
        return false;
    }

    /**
     * Does nothing when no service is bound.
     */
    @Override
    public void closeAdapter() {
		AGNC_SSLT_VpnService service = mSSLTVpnService;
		if(service!=null){
			service.close();
		}
    }
    
    @Override
    public boolean queryVpnAdapter() {
        return true;
    }

	/**
	 * Runs when the binding completes; it publishes the service and wakes every thread waiting in
	 * waitForSSLTVpnSvcToStart.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		
		synchronized (mSSLTVpnSvcReady) {
			// The cast only succeeds for the local binder that AGNC_SSLT_VpnService returns, so
			// this adapter needs the service in the same process.
			AGNC_SSLT_VpnService.MyLocalBinder b = (AGNC_SSLT_VpnService.MyLocalBinder) binder;
			mSSLTVpnService = b.getService();
			mIsSSLTVpnSvcReady = true;
			mSSLTVpnSvcReady.notifyAll();
		}
		
	}

	/**
	 * Clearing both the flag and the reference makes isConnected, getVpnStatus and isAdapterOpen
	 * report false, and later waits block again until onServiceConnected runs or the wait times
	 * out.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		
		synchronized(mSSLTVpnSvcReady) {
			mIsSSLTVpnSvcReady = false;
			mSSLTVpnService = null;
		}
	}
}
