/*
 * Routes user and service requests for VPN, Wi-Fi, WISPr login, password change and automatic
 * reconnection or switching through one shared instance, and relays status back to the home and
 * Wi-Fi screens. Each request builds a short-lived connection or authorization controller and
 * delegates to it, after checks such as a non-null bound VPN service. A password VPN connect can
 * pause when no access point is selected and a preferred in-range hotspot is selected instead. In
 * that case the bound service is parked in a field until vpnContinueConnect resumes the connect.
 * Auto-reconnect consults the AutoSwitchWiFiScheduler and AutoReconnectScheduler singletons: it
 * declines while a switch to Wi-Fi is under way and cancels a scheduled switch once it schedules a
 * reconnect, and every screen update is skipped when the target activity instance is null.
 */
package com.att.agnclient.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.att.agnclient.NativeVpn.INativeVpnAdapter;
import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.NativeVpn.NativeVpnSupport;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.NDHomeActivity;
import com.att.agnclient.home.WifiActivity;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.Trace;
import com.att.agnclient.vpnAuthorization.SessionInfo;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnConnection.AutoReconnectScheduler;
import com.att.agnclient.vpnConnection.AutoSwitchWiFiScheduler;
import com.att.agnclient.wifinetwork.WifiNetworkModel;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.util.ArrayList;


/**
 * Every request method creates a new VpnConnectionController, WifiConnectionController or
 * AuthorizationController for that call alone, so the only state this class carries from one call
 * to the next is in its own fields.
 */
public class Controller {
    // Singleton; the private constructor prevents explicit default instantiation
    private final String TAG = "CONTROLLER";
    /**
     * Tracer used by the VPN-side and support methods; debug2 below serves the Wi-Fi, WISPr and
     * UI-notification methods.
     */
    private final Trace debug1 = new Trace(false);
    private final Trace debug2 = new Trace(false);
    /**
     * Non-null only between a vpnConnect that deferred for hotspot selection and the next
     * vpnContinueConnect, which takes and clears it.
     */
    private NativeVpnService mBoundVpnService = null; // kept for vpnContinueConnect while a hotspot is being selected
    /**
     * Public flags held on the shared instance, so every caller of getInstance sees the same
     * values; isFirstlaunchOfClient starts true and the rest start false or null.
     */
    public boolean isUserDisconnected = false;
    public  boolean isFirstlaunchOfClient = true;
    public  String selectedPrivateHotspot = null;
    public boolean isloginDialogActive = false;

    // constructor
	private Controller(){
	    }

    //---[ Static Inner-class singleton implementation ]--------------------------------------
    private static final class ControllerHolder {
        /**
         * Created when ControllerHolder is first initialized, which the JVM does on the first
         * getInstance call, under class-initialization locking.
         */
        private static Controller INSTANCE = new Controller();
    }


    public static Controller getInstance(){
            // The holder field is not final, so this re-creates the instance if it was ever set to
            // null.
            if (ControllerHolder.INSTANCE == null) {
                ControllerHolder.INSTANCE = new Controller();
            }
            return ControllerHolder.INSTANCE;
    }
    //----------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------------------
    // "public" methods for VPN
    //
    // NOTE:  Our "public" methods have a prefix of vpn, so that the point of entry is obvious when
    //                   we view across implementing classes
    //----------------------------------------------------------------------------------------
    //
    // The following controller methods are called by consuming Activities;
    // It passes the voice of the consuming Activity, into adapter that implements our Coordinator Interface



    public void vpnConnect(NativeVpnService boundVpnService, String password, String newPassword )	
	{
        // Either starts the VPN connect at once or defers it. With no access point selected and
        // Wi-Fi on, a preferred in-range hotspot is selected first and the connect waits for
        // vpnContinueConnect. Example: nothing selected, Wi-Fi enabled, first in-range AP
        // preferred, so it is selected, the service is stored and the method returns without
        // connecting.
        debug1.TRACE(TAG, "*** Requested: vpnConnect ***");
        Log.d(TAG,"vpnConnect(password): Entering vpnConnect");
		// A null service only logs and returns; no connect is attempted and no error reaches the
		// caller.
		if(boundVpnService == null)
		{
			Log.d(TAG,"vpnConnect(password): Invalid method call when boundVpnService param is NULL\"");
			EventLog.getInstance().writeLn(TAG, "vpnConnect(password):  Invalid method call when boundVpnService param is NULL");
		}
		else {
            Log.d(TAG,"vpnConnect(password): boundVpnService exists");
            AccessPoint accessPoint = WifiNetworkModel.getInstance().getSelectedAccessPoint();
            // The Wi-Fi manager is looked up through the service's application context; a null
            // manager or Wi-Fi switched off skips hotspot selection and connects directly.
            Context context = boundVpnService.getApplicationContext();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(accessPoint == null && wifiManager != null && wifiManager.isWifiEnabled()) {
                Log.d(TAG,"vpnConnect(password): Attempting to select hotspot");
                AccessPoint apPref = selectPreferredHotspotForVpn(password);
                if(apPref != null) {
                    // Parked for vpnContinueConnect; the password is not stored, so the continue
                    // call must supply it again.
                    mBoundVpnService = boundVpnService;
                    Log.d(TAG,"vpnConnect(password): Hotspot selected: " + apPref.getSSID() +
                          ". Nothing to do until a timeout or hotspot select occurs");
                    // Returning here means no VpnConnectionController is created on this pass; the
                    // connect happens only if vpnContinueConnect is later called.
                    return;
                } else {
                    Log.d(TAG,"vpnConnect(password): Hotspot selected: NULL");
                }
            }
            // Reached when an access point is already selected, Wi-Fi is off or its manager is
            // unavailable, or no preferred hotspot could be chosen.
            VpnConnectionController coord =  new VpnConnectionController(boundVpnService);
			coord.connect(password, newPassword);
		}
	}

    /**
     * Connect variant that answers an authentication challenge; unlike the password form it never
     * tries hotspot selection and goes straight to the coordinator.
     */
    public void  vpnConnect(NativeVpnService boundVpnService, SmxAuthorize.ChallengeReply challengeReply)
    {
        debug1.TRACE(TAG, "*** Requested: vpnConnect (with challenge reply) ***");


        if(boundVpnService == null)
        {
            EventLog.getInstance().writeLn(TAG, "vpnConnect (with challengeReply):  Invalid method call when boundVpnService param is NULL");
        }
        else {
            VpnConnectionController coord =  new VpnConnectionController(boundVpnService);
            coord.connect(challengeReply);
        }
    }

    /*
     * Purpose: called to continue a connect with a password change (VPN)
     */
    public void vpnContinueConnect(String pw)
    {
        debug1.TRACE(TAG, "*** vpnContinueConnect has been called.  Now calling vpnConnect(). ***");
        Log.d(TAG,"vpnContinueConnect: Entering vpnContinueConnect");

        // With no deferred connect pending the field is null, and vpnConnect then only logs the
        // invalid call.
        NativeVpnService boundVpnService = mBoundVpnService;
        // The field is cleared before use so that a second continue call cannot reuse a stale
        // service, while a connect that defers again can store it afresh.
        mBoundVpnService = null;
        // Resumes through the password form of vpnConnect with pw and no new password. The hotspot
        // check runs again, so if nothing is selected yet, another preferred hotspot can be chosen
        // and the connect deferred once more.
        vpnConnect(boundVpnService, pw, null);
    }

    /*
     * Called from: vpnConnect (VPN)
     * Purpose: determines and selects a hotspot that is preferred
     * Returns: the (potentially now selected) hotspot or NULL
     */
    private AccessPoint selectPreferredHotspotForVpn(String password) {
        Log.d(TAG,"selectPreferredHotspotForVpn: Entering selectPreferredHotspotForVpn");
        AccessPoint apPreferred = null;
        debug1.TRACE(TAG, "*** selectPreferredHotspotForVpn has been called. ***");
        ArrayList<AccessPoint> accessPointList = new ArrayList<>();
        // The list is filled as a side effect; the return value is treated as the access point
        // that is already selected.
        AccessPoint apSelected = WifiNetworkModel.getInstance().getInRangeAccessPoints(accessPointList);
        // Three outcomes: a selection already exists, giving null; the list is empty or its first
        // entry is not preferred, also null; otherwise the first entry is selected and returned.
        // Only index 0 is examined, so a preferred AP further down the list is not used.
        if (apSelected != null)
            // If already selected, do nothing
            apPreferred = null;
        else if (accessPointList.size() > 0 &&
                 (accessPointList.get(0) != null && accessPointList.get(0).isPreferred())) {
            // 0th item in in-range AP list is preferred Hotspot, use it
            apPreferred = accessPointList.get(0);
            // A failure in select is written to the event log and swallowed, and apPreferred is
            // still returned, so vpnConnect defers the connect even when the selection threw.
            try {
                WifiNetworkModel.getInstance().select(apPreferred,
                                                      true,
                                                      password,
                                                      true);
            } catch (Exception ex) {
                EventLog.getInstance().writeLn("select hotsopt:" +
                                               ((apPreferred == null) ? "null" : apPreferred.getSSID()) +
                                               " exception: " + ex.getLocalizedMessage(),true);
            }
            debug1.TRACE(TAG, "*** selectPreferredHotspotForVpn calling WifiNetworkModel select(). ***");
        }
        return apPreferred;
    }

	/**
	 * Cancels an in-progress VPN connect, showing a short toast before the coordinator is asked to
	 * cancel.
	 */
	public void vpnCancelConnection( NativeVpnService boundVpnService ){
		Log.d(TAG,"vpnCancelConnection: Entering vpnCancelConnection");
		EventLog.getInstance().writeLn(TAG, "*** Requested: vpnCancelConnection ***");

		if(boundVpnService == null)
		{
			Log.d(TAG,"vpnCancelConnection: Invalid method call when boundVpnService param is NULL");
			EventLog.getInstance().writeLn(TAG, "vpnCancelConnection:  Invalid method call when boundVpnService param is NULL");
		}
		else {
            Log.d(TAG,"vpnCancelConnection: Cancelling connection");
            Context cntx = AGNCApp.getInstance().getApplicationContext();
            // Toast.makeText and show need a thread with a Looper, normally the main thread, so
            // this method is expected to be called from there.
            Toast toast = Toast.makeText(cntx,  cntx.getString(R.string.msg_cancelling_connection_please_wait), Toast.LENGTH_SHORT);
            toast.show();
            VpnConnectionController coord =  new VpnConnectionController(boundVpnService);
			coord.cancelConnection();
		}
	} 
	
    /**
     * Disconnect only delegates to the coordinator; any resulting status is not returned by this
     * method.
     */
    public void vpnDisconnect(NativeVpnService boundVpnService) {   
        debug1.TRACE(TAG, "*** Requested: vpnDisconnect ***");
        Log.d(TAG,"vpnDisconnect: Entering vpnDisconnect");

		if(boundVpnService == null)
		{
			Log.d(TAG,"vpnDisconnect: Invalid method call when boundVpnService param is NULL");
			EventLog.getInstance().writeLn(TAG, "vpnDisconnect:  Invalid method call when boundVpnService param is NULL");
		}
		else {
            Log.d(TAG,"vpnDisconnect: Disconnecting VPN");
            VpnConnectionController coord =  new VpnConnectionController(boundVpnService);
			coord.disconnect();
		}
    }
	
	/**
	 * Asks the coordinator to produce a fresh status; nothing comes back through this method.
	 */
	public void vpnRequestStatusUpdate( NativeVpnService boundVpnService ){
        Log.d(TAG,"vpnRequestStatusUpdate: Entering vpnRequestStatusUpdate");
		debug1.TRACE(TAG, "*** Requested: vpnRequestStatusUpdate ***");
			

		if(boundVpnService == null)
		{
			Log.d(TAG,"vpnRequestStatusUpdate: Invalid method call when boundVpnService param is NULL");
			EventLog.getInstance().writeLn(TAG, "vpnRequestStatusUpdate:  Invalid method call when boundVpnService param is NULL");
		}
		else {
			Log.d(TAG,"vpnRequestStatusUpdate: ERROR equesting status");
			VpnConnectionController coord =  new VpnConnectionController(boundVpnService);
			coord.requestStatus();
		}
	}
	
	/**
	 * Returns the coordinator's cached status without waiting. On a cache miss it triggers
	 * requestStatus on a second coordinator and still returns null, so null means the status is
	 * not known yet; it is also null when the service argument is null.
	 */
	public ConnectionStatus vpnGetLastStatus( NativeVpnService boundVpnService ){
        Log.d(TAG,"vpnGetLastStatus: Entering vpnGetLastStatus");
		debug1.TRACE(TAG, "*** Requested: vpnGetLastStatus ***");
		ConnectionStatus cs = null;
		

		if(boundVpnService == null)
		{
			Log.d(TAG,"vpnGetLastStatus: Invalid method call when boundVpnService param is NULL");
			EventLog.getInstance().writeLn(TAG, "vpnGetLastStatus:  Invalid method call when boundVpnService param is NULL");
		}
		else {
			Log.d(TAG,"vpnGetLastStatus: Requesting status");
			VpnConnectionController coord =  new VpnConnectionController(boundVpnService);
			cs = coord.getLastConnectionStatus();
			if ( cs == null )
			{
				// Both coordinators wrap the same bound service.
				VpnConnectionController coord2 =  new VpnConnectionController(boundVpnService);
				debug1.TRACE(TAG, "vpnGetLastStatus:  Null cached status. Current status being generated.");
				coord2.requestStatus();
			}
			else
			{
				Log.d(TAG,"vpnGetLastStatus:  Cached status being returned.");
				debug1.TRACE(TAG, "vpnGetLastStatus:  Cached status being returned.");
			}
		}
		return cs;
	}	
		
	
	//----------------------------------------------------------------------------------------
	// "public" methods for Wifi
	//
	// NOTE:  Our "public" methods have a prefix of wifi, so that the point of entry is obvious when
	//                   we view across implementing classes
	//----------------------------------------------------------------------------------------

    public void wifiSelect(AccessPoint accessPoint) {
        // accessPoint must not be null, because its SSID is read for logging before anything else.
        Log.d(TAG,"wifiSelect: Selecting access point: " + accessPoint.getSSID() );
    	debug2.TRACE(TAG, "*** Requested: wifiSelect " + accessPoint.getSSID() + " ***");
    	WifiConnectionController coord = new WifiConnectionController();
    	coord.select(accessPoint);
	}

    /*
     * Purpose: determines if the current active connection is cellular
     */
    boolean isActiveConnectisCellular() {
        // True only when an active network exists and its type is TYPE_MOBILE; no active network,
        // Wi-Fi, or any other type gives false.
        boolean bRc = false;
    	final Context context = AGNCApp.getInstance().getApplicationContext();
    	final ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// getActiveNetworkInfo returns null when there is no default network, which is why the
    	// null check follows.
    	final NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
    	if (networkInfo != null) {
    		if ( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
    			bRc = true;
    	}
        Log.d(TAG,"isActiveConnectisCellular: " + bRc);
        return bRc;
    }

    /**
     * Chooses between a WISPr login on the current network and connecting to a new access point.
     */
    public void wifiConnect(AccessPoint accessPoint, String password) {
        Log.d(TAG,"wifiConnect: wifiSelect " + ((accessPoint != null) ? accessPoint.getSSID() :
              "(null)") + " ***");
        debug2.TRACE(TAG, "*** Requested: wifiSelect " + ((accessPoint != null) ? accessPoint.getSSID() : "(null)") + " ***");
        ArrayList<AccessPoint> accessPointList = new ArrayList<>();
        // Fetched before the null check because the fallback pick needs the list and the
        // already-selected comparison needs the return value.
        AccessPoint apSelected = WifiNetworkModel.getInstance().getInRangeAccessPoints(accessPointList);
        // If null is passed in, better off being connected to the preferred or selected WiFi
        // than to pick the first in the list
        if (accessPoint == null) {
            Log.d(TAG,"wifiConnect: No AP passed. Is there a list to pick from?");
            // Only the first in-range entry is considered, and only if it is preferred; otherwise
            // accessPoint stays null and, unless the device is on cellular, nothing happens.
            if (accessPointList.size() > 0) {
                AccessPoint apPref = accessPointList.get(0);
                Log.d(TAG,"wifiConnect: There is. Is 0th item (" + apPref.getSSID() + " preferred?");
                if (apPref != null && apPref.isPreferred()) {
                    // 0th item in in-range AP list is preferred  Wi-Fi, use it
                    Log.d(TAG,"wifiConnect: " + apPref.getSSID() + " is preferred. Selecting.");
                    accessPoint = apPref;
                }
            } else {
                Log.d(TAG,"wifiConnect: There are no in-range access points");
            }
        }
        // Login wins when the requested SSID matches the selected one or the active network is
        // cellular; the cellular check runs only if the SSID test fails. Example: selected "A",
        // requested "A" gives a WISPr login; requested "B" on Wi-Fi gives coord.connect(B); on
        // cellular, any request gives a login.
        if ( (apSelected != null && accessPoint != null && apSelected.getSSID().equals(accessPoint.getSSID())) ||
                isActiveConnectisCellular()) {
            // The access point that is being requested to connect is the one already selected
            // or the connection is already on cellular
            Log.d(TAG,"wifiConnect: AP selected or connection is cellular. Start WISPr login");
            // The password goes to a login without a new password.
            wisprLogin(password);
        }
        else if (accessPoint != null)
        {
            Log.d(TAG,"wifiConnect: Had AP " + accessPoint.getSSID() + " so let's connect.");
            WifiConnectionController coord = new WifiConnectionController();
            coord.connect(accessPoint, password);
        } else {
            Log.d(TAG,"wifiConnect: No connection available");
        }
    }

    /**
     * Single-password login, identical to the two-argument form with newPassword null.
     */
    public void wisprLogin( String password )
    {
        Log.d(TAG,"wisprLogin: WISPr login (no password change)");
        wisprLogin ( password, null);
    }

    public void wisprLogin( String password, String newPassword )
    {
        // A null or empty newPassword changes only which trace line is written; the value reaches
        // login unchanged either way.
        if((newPassword != null) && (!newPassword.isEmpty())) {
            Log.d(TAG,"wisprLogin: : wisprLogin (with new password) ***");
            debug2.TRACE(TAG, "*** Requested: wisprLogin (with new password) ***");
        } else {
            debug2.TRACE(TAG, "*** Requested: wisprLogin ***");
        }
            WifiConnectionController coord = new WifiConnectionController();
            coord.login(password,newPassword);
    }
        
    /**
     * Logoff delegates to a fresh WifiConnectionController, like every other Wi-Fi request here.
     */
    public void wisprLogoff() {
        Log.d(TAG,"wisprLogoff: Requesting logoff");
        debug2.TRACE(TAG, "*** Requested: wisprLogoff ***");
        WifiConnectionController coord = new WifiConnectionController();
        coord.logoff();
    }

    public void changePW(String uName, String domain, String oldPassword, String newPassword) {
        // The user name and domain are written to the debug log; neither password is.
        Log.d(TAG,"wchangePW: Requesting password change for: " + uName + "." + domain);
        AuthorizationController authController = new AuthorizationController();
        authController.changePW(uName, domain, oldPassword, newPassword);
    }

    //----------------------------------------------------------------------------------------
    // "public oriented" methods for Wifi
    //----------------------------------------------------------------------------------------

    /*
        Returns: the list of in-range APs
     */
   
    public ArrayList<AccessPoint> getCurrentAccessPointList() {
        // The list comes straight from a new WifiConnectionController; this method adds only
        // logging.
        Log.d(TAG, "getCurrentAccessPointList: Requesting current access point list");
        debug1.TRACE(TAG, "*** Requested: getCurrentAccessPointList ***");
        WifiConnectionController coord = new WifiConnectionController();
        return coord.getCurrentAccessPointList();
    }

    public AccessPoint getSelectedAccessPoint() {
        // A null result is allowed, shown as NULL in Log.d and as an empty name in the trace.
        WifiConnectionController coord = new WifiConnectionController();
        AccessPoint accessPoint = coord.getSelectedAccessPoint();
        Log.d(TAG,"getSelectedAccessPoint: Returning: " + ((accessPoint != null) ? accessPoint.getSSID() : "NULL"));
        debug1.TRACE(TAG, "*** Requested: getSelectedAccessPoint (returned " + ((accessPoint != null) ? accessPoint.getSSID() : "") + ") ***");
        return accessPoint;
    }

    /**
     * Skips the reachability check while an auto-switch to Wi-Fi is in progress, unless
     * forceRefresh is true. Example: forceRefresh false with a switch under way gives no check;
     * forceRefresh true always checks.
     */
    public void getInternetRechability( boolean forceRefresh )
    {
        // isAutoSwitchingToWiFi is called once for this log line and again in the condition below,
        // so the scheduler is queried twice.
        Log.d(TAG, "getInternetRechability: Called with param forced=" + forceRefresh + " and isAutoSwitchingToWiFi() returns " + isAutoSwitchingToWiFi());
        if ( forceRefresh || !isAutoSwitchingToWiFi() ) {
            WifiConnectionController coord = new WifiConnectionController();
            coord.getWifiInternetRechability();
        }
    }
    //----------------------------------------------------------------------------------------
    // "support" methods
    //----------------------------------------------------------------------------------------

    public void initializeVpnSupport()
    {
        Log.d(TAG,"initializeVpnSupport: Initializing NativeVpnSupport");
        debug1.TRACE(TAG, "*** Requested: initializeVpnSupport ***");
        
        // NativeVpnSupport is handed this controller before execute is called on it.
        NativeVpnSupport nvpnSupport = new NativeVpnSupport(this);
        nvpnSupport.execute();
    }

    public void updateWifiConnectionStatus(ConnectionStatus connectionStatus)
    {
        // connectionStatus must be non-null, since toString and getState are called on it
        // throughout.
        Log.d(TAG,"updateWifiConnectionStatus: Updating connection status to: " +
              connectionStatus.toString());

        if (NDHomeActivity.getInstance() != null)
        {
            // CONNECTION_AVAILABLE resumes the home views and returns at once, so in that state
            // WifiActivity is not updated; every other state updates the home screen and then
            // falls through to WifiActivity.
            if ( connectionStatus.getState() == ConnectionStatus.State.CONNECTION_AVAILABLE )
            {
                debug2.TRACE(TAG, "*** Notifying NDHomeActivity: updateWifiConnectionStatus (State = " + connectionStatus.getState() + ") ***");
                NDHomeActivity.getInstance().resumeViews();
                return;
            }
            else
            {
                debug2.TRACE(TAG, "*** Notifying NDHomeActivity: updateWifiConnectionStatus (State = " + connectionStatus.getState() + ") ***");
                NDHomeActivity.getInstance().updateUIInternetConnection(connectionStatus);
            }
        }
        else
        {
            // A missing home activity does not stop the WifiActivity update that follows.
            Log.d(TAG,"updateWifiConnectionStatus: How on earth can NDHomeActivity be NULL???");
            debug2.TRACE(TAG, "*** NDHomeActivity is NULL:" + "  updateWifiConnectionStatus (State = " + connectionStatus.getState() + ") ***");
        }

        // Sync the WiFi UI as well
        if (WifiActivity.getInstance() != null) {
        
            Log.d(TAG,"updateWifiConnectionStatus: Notifying WifiActivity: updateWifiConnectionStatus (State = " +
                  connectionStatus.getState() + ")");
            debug2.TRACE(TAG, "*** Notifying WifiActivity: updateWifiConnectionStatus (State = " +
                         connectionStatus.getState() + ") ***");
            WifiActivity.getInstance().updateUIInternetConnection(connectionStatus);
        } else {
            Log.d(TAG,"updateWifiConnectionStatus: How on earth can WifiActivity be NULL???");
            debug2.TRACE(TAG, "*** WifiActivity is NULL: " +
                         " updateWifiConnectionStatus (State = " +
                         connectionStatus.getState() + ") ***");
        }
    }


    public void updateVpnConnectionStatus(ConnectionStatus connectionStatus)
    {
        // Unlike the Wi-Fi variant, VPN status goes only to the home activity and every state is
        // passed through; the event log records whether it could be delivered.
        if (NDHomeActivity.getInstance() != null)
        {
            INativeVpnAdapter.eLog.writeLn(TAG, "updateVpnConnectionStatus : updating status on NDHomeActivity");

            Log.d(TAG,"updateVpnConnectionStatus: Notifying NDHomeActivity: updateVpnConnectionStatus (State = " +
                  connectionStatus.getState() + ")");
            debug1.TRACE(TAG, "*** Notifying NDHomeActivity: updateVpnConnectionStatus (State = " + connectionStatus.getState() + ") ***");
            NDHomeActivity.getInstance().updateUIVPNConnection(connectionStatus);
        }
        else
        {
            INativeVpnAdapter.eLog.writeLn(TAG, "updateVpnConnectionStatus : unable to update status on NDHomeActivity");
            Log.d(TAG,"updateVpnConnectionStatus: How on earth can WifiActivity be NULL???");
            debug1.TRACE(TAG, "*** NDHomeActivity is NULL:  updateVpnConnectionStatus (State = " + connectionStatus.getState() + ") ***");
        }
                
    }

    
    /**
     * Forwards the support status together with the bound service to the home activity; without
     * one, the update is dropped after a trace.
     */
    public void updateNativeVpnSupportStatus(NativeVpnSupport.Status status, NativeVpnService boundVpnService)
    {
        Log.d(TAG,"updateNativeVpnSupportStatus: Updating VPN support status with: " + status);
        if (NDHomeActivity.getInstance() != null)
        {
            debug1.TRACE(TAG, "*** Notifying NDHomeActivity: updateNativeVpnSupportStatus (State = " + status.getState() + ") ***");
            NDHomeActivity.getInstance().updateNativeVpnSupportStatus(status, boundVpnService);
        }
        else
        {
            debug1.TRACE(TAG, "*** NDHomeActivity is NULL:  updateNativeVpnSupportStatus (State = " + status.getState() + ") ***");
        }
        
    }

    public void updateVerboseConnectionStatus( String connectionMessage)
    {
        // The new Exception is only passed so Log.d prints the current stack trace with the
        // message; it is never thrown.
        Log.d(TAG,"updateVerboseConnectionStatus: Updating connection status string with: " +
              connectionMessage + " from call stack: ", new Exception());
        if (NDHomeActivity.getInstance() != null)
        {
            debug2.TRACE(TAG, "*** Notifying NDHomeActivity: updateVerboseConnectionStatus ***");
            NDHomeActivity.getInstance().updateVerboseConnectionStatus(connectionMessage);
        }
        else
        {
            debug2.TRACE(TAG, "*** NDHomeActivity is NULL:  updateVerboseConnectionStatus ***");
        }    
        return;
    }

    
    /**
     * Shows the authentication error on the home activity; a null string is passed on as is, and
     * with no home activity the error is only logged.
     */
    public void ShowAuthError( String authErrorStr)
    {
        Log.d(TAG,"ShowAuthError: " + (authErrorStr != null ? authErrorStr : "NULL"));
        if (NDHomeActivity.getInstance() != null)
        {
            debug2.TRACE(TAG, "*** Notifying NDHomeActivity: updateVerboseConnectionStatus ***");
            NDHomeActivity.getInstance().showAuthErrorAlert(authErrorStr);
        }
    }

    /*
     * Called when re-enabling of the connect button is approriate
     */
    public void enableConnectButton() {
        Log.d(TAG,"enableConnectButton: Enabling main activity connect button");
        NDHomeActivity homeActivity = NDHomeActivity.getInstance();
        // Both button methods are no-ops when no home activity instance exists.
        if (homeActivity != null) {
            homeActivity.enableConnectButton();
        }
    }

    /*
     * Called when disabling of the connect button is approriate
     * This would be the case when illegal or not appropriate to initiate a connect (VPN)
     */
    public void disableConnectButton() {
        Log.d(TAG,"disableConnectButton: Disabling main activity connect button");
        NDHomeActivity homeActivity = NDHomeActivity.getInstance();
        if (homeActivity != null) {
            homeActivity.disableConnectButton();
        }
    }

    /*
    * Show a dialog based on rather the token is still valid and user may be prompted to relogin
    * This method does not dismiss other active dialogs.
    * @param tokenValid true if token still valid
    */
    public void showAutoSwitchWiFiDialog( boolean tokenValid ) {
        Log.d(TAG,"showAutoSwitchWiFiDialog: DiShowing main activity auto switch dialog with tokenValid=" + tokenValid);
        NDHomeActivity homeActivity = NDHomeActivity.getInstance();
        if (homeActivity != null) {
            // The second argument is always true for calls made from here.
            homeActivity.showAutoSwitchWiFiDialog(tokenValid, true);
        }
    }


    /*
     * Answer rather the AutoSwitchWiFiScheduler is currently in the middle of doing a switch
     * Return true if correlating service in place, & actively in the middle of doing a switch
     */
    public boolean isAutoSwitchingToWiFi() {
        // Each scheduler query below returns false when no AutoSwitchWiFiScheduler instance
        // exists, so a false result does not distinguish "not running" from a real false.
        AutoSwitchWiFiScheduler asWiFi = AutoSwitchWiFiScheduler.getInstance();
        if ( asWiFi != null ) {
            Log.d(TAG, "isAutoSwitchingToWiFi: Returning " + asWiFi.IsSwitchingNow());
            // The scheduler is asked twice, once for the log and once for the result, so the
            // logged and returned values can differ if its state changes in between.
            return asWiFi.IsSwitchingNow();
        } else {
            Log.d(TAG, "isAutoSwitchingToWiFi: Returning FALSE due to AutoSwitchWiFiScheduler not running");
            return false;
        }
    }

    
    /*
     * Answer true if AutoSwitchWiFiScheduler is waiting for user input
     * @return true prompting the user for input
     */
    public boolean isASWiFiPromptingForUserInput() {
        // Same rule for a missing scheduler as isAutoSwitchingToWiFi, here reading the
        // waiting-for-input flag.
        AutoSwitchWiFiScheduler asWiFi = AutoSwitchWiFiScheduler.getInstance();
        if ( asWiFi != null ) {
            Log.d(TAG, "isASWiFiPromptingForUserInput: Returning " + asWiFi.isWaitingForUserInput());
            return asWiFi.isWaitingForUserInput();
        } else {
            Log.d(TAG, "isASWiFiPromptingForUserInput: Returning FALSE due to AutoSwitchWiFiScheduler not running");
            return false;
        }
    }

    
    /*
     * Ask if the AutoSwitchWiFiScheduler token is still valid
     * @return true if the token is valid
     */
    public boolean isASWTokenValid() {
        // A missing scheduler counts as an invalid token.
        AutoSwitchWiFiScheduler asWiFi = AutoSwitchWiFiScheduler.getInstance();
        if ( asWiFi != null ) {
            Log.d(TAG, "isASWTokenValid: Returning " + asWiFi.isTokenValid());
            return asWiFi.isTokenValid();
        } else {
            Log.d(TAG, "isASWTokenValid: Returning FALSE due to AutoSwitchWiFiScheduler not running");
            return false;
        }
    }
    

    /*
    * Ask if AutoSwitchWiFiScheduler is currently scheduled for auto-switching to WiFi
    * @return true is scheduled to switch to WiFi
    */
    public boolean isAutoSwitchWiFiScheduled() {
        // A missing scheduler counts as nothing scheduled, which initiateAutoSwitchToWiFi and
        // autoReconnect rely on.
        AutoSwitchWiFiScheduler asWiFi = AutoSwitchWiFiScheduler.getInstance();
        if ( asWiFi != null ) {
            Log.d(TAG, "isAutoSwitchWiFiScheduled: Returning " + asWiFi.GetIsScheduled());
            return asWiFi.GetIsScheduled();
        } else {
            Log.d(TAG, "isAutoSwitchWiFiScheduled: Returning FALSE due to AutoSwitchWiFiScheduler not running");
            return false;
        }
    }
    
    /*
     * Continue with a scheduled autoswitch to Wi-Fi
     */
    public void continueSwitchToWiFi(String password) {
        // Without a scheduler instance the password is discarded and no switch continues.
        AutoSwitchWiFiScheduler asWiFi = AutoSwitchWiFiScheduler.getInstance();
        if ( asWiFi != null ) {
            Log.d(TAG, "continueSwitchToWiFi: Continuing switch to wifi");
            asWiFi.continueSwitch(password);
        } else {
            Log.d(TAG, "continueSwitchToWiFi: NOT ontinuing switch to wifi due to AutoSwitchWiFiScheduler not running");
        }
    }

    /*
     * Cancel a scheduled autoswitch to Wi-Fi
     * @param isErrOriginated rather the service is calling to notify error
     */
    public void cancelAutoSwitchWiFi(boolean isErrOriginated ) {
        // Cancels without checking whether a switch is scheduled; cancelAutoSwitchWiFiIfScheduled
        // adds that check and a status message.
        AutoSwitchWiFiScheduler asWiFi = AutoSwitchWiFiScheduler.getInstance();
        if ( asWiFi != null ) {
            Log.d(TAG, "cancelAutoSwitchWiFi: Cancelling Auto switch to WiFi as WiFi is turned off..");
            asWiFi.CancelSwitch(isErrOriginated);
        } else {
            Log.d(TAG, "cancelAutoSwitchWiFi: NOT cancelling auto switch to wifi due to AutoSwitchWiFiScheduler not running");
        }
    }

    /*
     * Cancel an autoswitch to Wi-Fi, only if one is currently scheduled
     * @param isErrOriginated rather the service is calling to notify error
     */
    public void cancelAutoSwitchWiFiIfScheduled(boolean isErrOriginated ) {
        AutoSwitchWiFiScheduler asWiFi = AutoSwitchWiFiScheduler.getInstance();
        if ( asWiFi != null ) {
            // Only a scheduled switch is cancelled, and the home screen is told through
            // updateVerboseConnectionStatus before CancelSwitch runs.
            if (asWiFi.GetIsScheduled()) {
                Log.d(TAG, "cancelAutoSwitchWiFiIfScheduled: Cancelling Auto switch to WiFi as WiFi is turned off..");
                updateVerboseConnectionStatus("Cancelling Auto switch to WiFi as WiFi is turned off..");
                asWiFi.CancelSwitch(isErrOriginated);
            } else {
                Log.d(TAG, "cancelAutoSwitchWiFiIfScheduled: NOT cancelling auto switch to wifi due to auto switch not scheduled");
            }
        } else {
            Log.d(TAG, "cancelAutoSwitchWiFiIfScheduled: NOT cancelling auto switch to wifi due to AutoSwitchWiFiScheduler not running");
        }
    }

    /*
     * Return true if correlating service in place, & actively connected to VPN
     */
    public boolean isVpnConnectedNow() {
        // A missing NativeVpnService instance is reported as not connected.
        NativeVpnService nVpnService = NativeVpnService.getInstance();
        if ( nVpnService != null ) {
            Log.d(TAG, "isVpnConnectedNow: Returning " + nVpnService.isVpnConnectedNow());
            return nVpnService.isVpnConnectedNow();
        } else {
            Log.d(TAG, "isVpnConnectedNow: Returning FALSE due to NativeVpnService not running");
            return false;
        }
    }
    

    /*
     * Updates main Activity UI that a change password is complete
     * @param pwMessage the completion message to display
     */
    public void updateUIChangePW( String pwMessage) {
        Log.d(TAG,"updateUIChangePW: Called with completion code: (" + pwMessage + ")");
        // Runs in this order: progress dialog dismissed, result alert shown, then the screen
        // unlocked; with no home activity none of this happens and the message is dropped.
        NDHomeActivity homeActivity = NDHomeActivity.getInstance();
        if (homeActivity != null) {
            homeActivity.dismissProgressDialog();
            homeActivity.showAlertDialog("Change Password ", pwMessage);
            homeActivity.unLock();
            return;
        }
    }
    

    /*
     * Checks context & state and determines if an auto-reconnect is
     *     appropriate and should be scheduled
     * 
     * @param isForAutoSwitchWifi true for auto-switching back to WiFi
     * @return true if auto-reconnect was scheduled and no scheduled auto-switch to WiFi had to be cancelled
     */
    public boolean autoReconnect( boolean isForAutoSwitchWifi ) {
        // Outcomes: false if a switch is in progress and this call is not for it; false if a
        // reconnect is already scheduled or initialSchedule fails; false if a plain reconnect had
        // to cancel a scheduled switch; true otherwise.
        boolean bRc = false;
        Log.d(TAG,"autoReconnect: Entering autoReconnect with isForAutoSwitchWifi=" + isForAutoSwitchWifi);

        // Reconnect is refused while a switch to Wi-Fi is in progress, unless this call is itself
        // for that switch.
        if ( !isForAutoSwitchWifi && isAutoSwitchingToWiFi() ) {
            Log.d(TAG,"autoReconnect: NOT doing auto-reconnect because auto-switch WiFi is in progress");
            EventLog.getInstance().writeLn(TAG, "NOT doing auto-reconnect because auto-switch WiFi is in progress");
            bRc = false;
            return bRc;
        }

        SessionInfo sessionInfo = null;
        // Session info is taken from the scheduler only for auto-switch calls; otherwise, or when
        // no scheduler exists, initialSchedule receives null.
        if ( isForAutoSwitchWifi ) {
            Log.d(TAG,"autoReconnect: ");
            AutoSwitchWiFiScheduler asWiFi = AutoSwitchWiFiScheduler.getInstance();
            if ( asWiFi != null ) {
                Log.d(TAG,"autoReconnect: Retrieving existing/previos SessionInfo");
                sessionInfo = asWiFi.GetSessionInfo();
            } else {
                Log.d(TAG, "autoReconnect: Did not retrieve SessionInfo because AutoSwitchWiFiScheduler is NOT running");
            }
        }
        // A reconnect that is already scheduled makes this call a duplicate; it is ignored and
        // false is returned.
        if ( !AutoReconnectScheduler.getInstance().isScheduled(
                AGNCApp.getInstance().getApplicationContext()) ) {
            if (AutoReconnectScheduler.getInstance().initialSchedule(AGNCApp.getInstance().getApplicationContext(),
                        isForAutoSwitchWifi, sessionInfo)) {
                Log.d(TAG,"autoReconnect: Successfully did initial schedule auto reconnect");
                // A plain reconnect that succeeds cancels any scheduled auto-switch and still
                // returns false, so true means scheduled with no switch cancelled. Example:
                // isForAutoSwitchWifi false, no switch running, a switch scheduled,
                // initialSchedule true: cancelAutoSwitchWiFi(false) runs and false is returned.
                if ( !isForAutoSwitchWifi && isAutoSwitchWiFiScheduled() ) {
                    Log.d(TAG,"autoReconnect: Canceling auto-switch to WiFi because auto-reconnect scheduled");
                    EventLog.getInstance().writeLn(TAG, "Canceling auto-switch to WiFi because auto-reconnect scheduled");
                    cancelAutoSwitchWiFi(false);
                } else {
                    Log.d(TAG,"autoReconnect: Setting rc=TRUE due to successful schedule");
                    bRc = true;
                }
            } else {
                Log.d(TAG,"autoReconnect: UNSUCCESSFUL initial schedule auto reconnect");
            }
        } else {
            Log.d(TAG,"autoReconnect: auto-reconnect is already scheduled, duplicate call ignored ...");
            EventLog.getInstance().writeLn(TAG, "auto-reconnect is already scheduled, duplicate call ignored ...");
        }
        return bRc;
    }

    /*
     * Used to initiate an auto switch back to WiFi by starting the AutoSwitchWiFiScheduler service
     * There must be a last connected AP to use
     * @param delay the delay passed to the scheduler
     * @param signalLevel the signal level passed to the scheduler
     * @param bVpn rather VPN is on
     */
    public void initiateAutoSwitchToWiFi(Context context, AccessPoint accessPoint, int delay, int signalLevel,
                                         boolean bVpn) {
        Log.d(TAG,"initiateAutoSwitchToWiFi: Entered with params AccessPoint=" +
              (accessPoint != null ? accessPoint.getSSID() : "NULL") + " delay=" + delay + " siglevel=" +
              signalLevel + " bVpn=" + bVpn);
        // Both are required because the intent is built from the context and carries the access
        // point's SSID.
        if (context == null || accessPoint == null) {
            Log.d(TAG,"initiateAutoSwitchToWiFi: ERROR: Context or AP is NULL");
            return;
        } else
            Log.d(TAG,"initiateAutoSwitchToWiFi: Context and AP are good");
        // This check gates only the event-log line; the service intent below is sent whether or
        // not a switch is already scheduled or running.
        if (!isAutoSwitchWiFiScheduled() && !isAutoSwitchingToWiFi()) {
            Log.d(TAG,"initiateAutoSwitchToWiFi: Attempting to schedue Auto-Switch");
            EventLog.getInstance().writeLn(TAG, ">>>>>> ****** Scheduling Auto-Switch to Wi-Fi (" +
                                           accessPoint.getSSID() + ") !");
        }
        // The "schedule" action and the ssid, delay, siglevel and vpn extras make up the request
        // the scheduler service receives; renaming any of these strings changes that request.
        Intent intent = new Intent(context, AutoSwitchWiFiScheduler.class);
        intent.setAction("schedule");
        intent.putExtra("ssid", accessPoint.getSSID());
        intent.putExtra("delay", delay);
        intent.putExtra("siglevel", signalLevel);
        intent.putExtra("vpn", bVpn);
        // startService returns null when the service component cannot be found; that case is only
        // logged.
        ComponentName cmpName = context.startService(intent);
        if (cmpName == null) {
            Log.d(TAG,"initiateAutoSwitchToWiFi: ERROR: Unable to start AutoSwitchWiFi service!");
            EventLog.getInstance().writeLn(TAG, "ERROR: Unable to start AutoSwitchWiFi service!");
        } else {
            Log.d(TAG,"initiateAutoSwitchToWiFi: SUCCESS: AutoSwitchWiFi started");
        }
    }
}
