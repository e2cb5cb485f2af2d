/*
 * Runs one VPN request (connect, disconnect or status query) as an AsyncTask against a bound
 * NativeVpnService and reports the outcome to a VpnConnectionController as a ConnectionStatus.
 * doInBackground chooses doConnect, doDisconnect or doGetConnectionStatus from the request code.
 * Each of these sets the completion code, state and last error fields, which are then folded into
 * the static sVpnConnectionStatus that other tasks and controllers read. Progress states published
 * during the work go to the Wi-Fi or VPN controller in onProgressUpdate, and onPostExecute
 * delivers the final status. Connect and disconnect also write Focus records and update SMRS
 * records, linked through pending connection IDs held in AppSettings.
 */
package com.att.agnclient.vpnConnection;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;

import com.att.agnclient.NativeVpn.NativeVpnService;
import com.att.agnclient.NativeVpn.NativeVpnService.ResultCode;
import com.att.agnclient.controller.VpnConnectionController;
import com.att.agnclient.controller.VpnConnectionController.RequestCode;
import com.att.agnclient.controller.WifiConnectionController;
import com.att.agnclient.focus.VpnFocusRecord;
import com.att.agnclient.focus.WifiFocusRecord.RecordType;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.ConnectionMode;
import com.att.agnclient.home.ConnectionMode.Mode;
import com.att.agnclient.home.ConnectionStatus;
import com.att.agnclient.home.ConnectionStatus.CompletionCode;
import com.att.agnclient.home.ConnectionStatus.ErrorCode;
import com.att.agnclient.home.ConnectionStatus.State;
import com.att.agnclient.home.NetworkConnectionController;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.Trace;
import com.att.agnclient.network.Network;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.smrs.SMRSRecordCreator;
import com.att.agnclient.utility.Utils;
import com.att.agnclient.vpnAuthorization.SmxAuthorize;
import com.att.agnclient.vpnAuthorization.SmxAuthorize.ChallengeReply;
import com.att.agnclient.vpnAuthorization.SmxAuthorize.SmxServerType;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit.SmxServiceType;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

/*
For connect operations, the following arguments are passed in:
    - accessPoint
    - accountName
    - userName
    - password

For disconnect operations, no credentials are passed in.
*/
  
  public class VpnConnection extends AsyncTask<Void, State, Boolean> { 

	private final static String TAG = "VPN_CONNECTION"; //tag for Logcat and EventLog output
	
	//Initialize the tracing objects.
	private Trace t = new Trace(true);
	/**
	 * t carries the disconnect outcome traces; td carries request dispatch and detachment traces
	 * from doInBackground and onPostExecute.
	 */
	private Trace td = new Trace(false);  
    private static EventLog eLog = EventLog.getInstance(); //the singleton EventLog object. 
                                  
    /**
     * Static, so constructing any VpnConnection replaces the controller that every instance's
     * callbacks use, including tasks still running. onPostExecute and vpnConnectionCompleted skip
     * the callback when it is null, but onProgressUpdate and the cancel branch of doConnect do not
     * check it.
     */
    private static VpnConnectionController mController = null; 
    
    //We use 'sVpnConnectionStatus' to hold status information after the operation has completed, and only acknowledgeLastStatusUpdate() will clear it out. 
    private static ConnectionStatus sVpnConnectionStatus = null;
    // The status doInBackground() ends with, reported by onPostExecute(): a progress update still
    // queued for the main thread when the work ended would otherwise replace it with "in progress".
    private ConnectionStatus mEndStatus = null;
                               
    /**
     * Passed unchanged to connectVpn on every connect; nothing in this class changes it.
     */
    private static boolean IGNORE_DEFAULT_SMX_SERVICE = true;
    
    //WSG network connection
    private static WifiConnectionController mWifiController = null;
    /**
     * doConnect and getTunnelServer handle a null service. doDisconnect and doGetConnectionStatus
     * call it directly, and anything they throw ends up in doInBackground's catch block.
     */
    private NativeVpnService   mBoundVpnService   = null;  
    /**
     * Selects the operation in doInBackground and the Focus record work in
     * createAndUpdateVpnFocusRecords.
     */
    private VpnConnectionController.RequestCode mRequestCode = VpnConnectionController.RequestCode.NONE;   
    /**
     * Starts each run as NOT_READY in doInBackground. Each operation then sets COMPLETED, FAILED,
     * IN_PROGRESS or NOT_READY, and doInBackground copies the value into the final status.
     */
    private CompletionCode     mCompletionCode    = CompletionCode.READY; 
    
    private ErrorCode          mLastError         = ErrorCode.NO_ERROR; 
    /**
     * Placed in the final status by doInBackground. sExtraMsg is used in its place only when this
     * is null or empty.
     */
    private String             mResponseMessage; 
    
    /**
     * Although prefixed like statics, sExtraMsg, sState and sIsBusy are per-instance fields.
     * doInBackground reads them to build the final ConnectionStatus.
     */
    private String             sExtraMsg = null;
    private State              sState = State.VPN_INITIALIZING;
    /**
     * Set only around the request switch in doInBackground and cleared again after it, including
     * by the catch block. It stays true only on the skip path, which returns true to
     * onPostExecute.
     */
    private boolean            sIsBusy = false;
    
    private AccessPoint        mAccessPoint        = null;
    private String             mAccount            = null;   
    private String             mUserId             = null;   
    private String             mPassword           = null;
    private String             mNewPassword        = null;
    private ChallengeReply     mChallengeReply     = null;    
    private SmxServerType      mServiceManagerType;
    private RequestCode        mLastRequestCode    = null;
    /**
     * Passed to connectVpn as the attempt count; this class never increments it.
     */
    private Integer            mConnectAttempts    = 0;
    /**
     * mHostGatewayType, mUsingCellular and mHostId are passed by value into connectVpn.
     * mUsingCellular is also reset in doConnect and set in createVpnFocusConnectRecord, where it
     * blanks the gateway fields.
     */
    private int mHostGatewayType = 0;
    private boolean mUsingCellular= false;
    private String mHostId="";
    /**
     * Set when a WISPR_LOGGED_IN progress update arrives. After that, onPostExecute takes the
     * Wi-Fi branch and makes no VPN controller callback.
     */
    private boolean isInternet=false;
    /**
     * Reused record objects: mVpnCon is filled on each connect record, and mVpnDis on each
     * disconnect record.
     */
    VpnFocusRecord mVpnCon=new VpnFocusRecord(RecordType.VPNCON);
    VpnFocusRecord mVpnDis=new VpnFocusRecord(RecordType.VPNDIS);
    /**
     * Fetched from the SMRSRecordCreator singleton in doInBackground for CONNECT and DISCONNECT.
     * Both Focus record builders call updateRecord on it, so they rely on that fetch having
     * happened during the same run.
     */
    private SMRSRecordCreator recordCreator;

    /**
     * Constructs a VpnConnection object 
     * @param controller
     */
    public VpnConnection(RequestCode requestCode, VpnConnectionController controller, WifiConnectionController wifiController, NativeVpnService vpnService, 
                         SmxServerType serviceManagerType, AccessPoint accessPoint, String account, String userId, ChallengeReply challengeReply)
    {
         // Challenge-reply form: the password and new password are null, and connectVpn receives
         // the challenge reply instead.
         mRequestCode     = requestCode;                                                                    
         mLastRequestCode = requestCode;                                                                    
         mController      = controller; 
         mWifiController  = wifiController;
         mBoundVpnService = vpnService;                                                                   
         mServiceManagerType = serviceManagerType;
         sIsBusy = false;
         mAccessPoint = accessPoint;
         mAccount = account;
         mUserId = userId;
         mPassword = null;
         mNewPassword = null;
         mChallengeReply = challengeReply;
    }
    
    /**
     * Constructs a VpnConnection object 
     * @param controller
     */
    public VpnConnection(RequestCode requestCode, VpnConnectionController controller, WifiConnectionController wifiController, NativeVpnService vpnService, 
                         SmxServerType serviceManagerType, AccessPoint accessPoint, String account, String userId, String password, String newPassword)
    {
         // Password form: a non-null newPassword marks a password change, and doConnect then
         // chooses the change-succeeded or change-failed message.
         mRequestCode     = requestCode;                                                                    
         mLastRequestCode = requestCode;                                                                    
         mController      = controller; 
         mWifiController  = wifiController;
         mBoundVpnService = vpnService;                                                                   
         mServiceManagerType = serviceManagerType;
         sIsBusy = false;
         mAccessPoint = accessPoint;
         mAccount = account;
         mUserId = userId;
         mPassword = password;
         mNewPassword = newPassword;
         mChallengeReply = null;
    }

    /**
     * Constructs a VpnConnection object 
     * @param controller
     */
    public VpnConnection(RequestCode requestCode, VpnConnectionController controller, WifiConnectionController wifiController, NativeVpnService vpnService)
    {
        // Resolves to the nine-argument challenge-reply constructor with every connect argument
        // null, which suits disconnect and status requests.
        this(requestCode, controller, wifiController, vpnService, null, null, null, null, null);
    }
    
    /**
     * When an asynchronous operation completes, this field will hold the main controller's response message, if any.
     * @return responseMessage of the operation (asynchronous only)
     */
    public String getResponseMessage()
    {
        return mResponseMessage;
    }
    
    public RequestCode getLastRequestCode()
    {
        // Holds the constructor's request code and is never reassigned.
        return mLastRequestCode; 
    }
    
    public ErrorCode getLastError()
    {
        return mLastError; 
    }
    
    /**
     * Static, so this returns whatever status any task last stored, including an IN_PROGRESS one
     * from onProgressUpdate. It is null after acknowledgeLastStatusUpdate.
     */
    public static ConnectionStatus getLastStatus()
    {
        return sVpnConnectionStatus; 
    }
    
    public String getTunnelServer()
    {
        // Returns null when no service is bound. Otherwise it asks the service for its current
        // gateway.
        if(mBoundVpnService==null)
            return null;
        else
          return mBoundVpnService.getVpnGateway();
    }
    
    public void acknowledgeLastStatusUpdate()
    {
        // Clears the shared static status for every instance, not just this task.
        sVpnConnectionStatus = null;
    }
    
    /**
     * When an update is made available, the Activity or controller object may call this method to publish it to the UI.
     */
    public void publishUpdate(State vpnState)
    {
        // Lets callers running on the background thread queue a state for onProgressUpdate on the
        // main thread. AsyncTask does not deliver updates after the task has been cancelled.
        publishProgress(vpnState);
    }
    
    /**
      * Execute the VPN connect operation. If successful, the mCompletionCode will be set to 'completed'.
      * Following operations must check this code to validate that the tunnel is connected before proceeding.
      */
    private void doConnect() 
    {
        eLog.writeLn(TAG, "doConnect()", true);
        // These resets keep each attempt from inheriting the previous attempt's message, cellular
        // flag or host ID.
        sExtraMsg = "";
        mUsingCellular=false;
        mHostId="";
        
            // Stays VPN_NO_ERROR when no service is bound, so the cancel branch below can only run
            // after connectVpn has actually been called.
            ResultCode resultCode = ResultCode.VPN_NO_ERROR;
                                                            
            if(mBoundVpnService != null)
            {
              // Pre-filled as NOT_READY and disconnected, and connectVpn fills it in. If the
              // service leaves the completion code NOT_READY, the check after this block turns it
              // into FAILED.
              ConnectionStatus connectionStatus = new ConnectionStatus(CompletionCode.NOT_READY, State.VPN_DISCONNECTED, ErrorCode.NO_ERROR, "");
              eLog.writeLn(TAG, "Calling NativeVpnService to connect the tunnel.");
        	StringBuilder output = new StringBuilder();
        	// Blocks this background thread until the service returns. The task itself is passed
        	// in, so the service can call back into publishUpdate and other public methods here.
        	resultCode = mBoundVpnService.connectVpn(this, mAccessPoint, IGNORE_DEFAULT_SMX_SERVICE, mServiceManagerType, mAccount, mUserId, mPassword, mNewPassword,
                                                     mChallengeReply, output, mHostId,mHostGatewayType,mUsingCellular,connectionStatus,
                                                     mConnectAttempts);
                                                     eLog.writeLn(TAG, "NativeVpnService returned resultCode of: " + resultCode);
                                                     // Copies the service's verdict into the fields that
                                                     // doInBackground later assembles into the final
                                                     // status.
                                                     mCompletionCode = connectionStatus.getCompletionCode();                
                                                     sState        = connectionStatus.getState();                   
                                                     mLastError      = connectionStatus.getLastError();
                                                     sExtraMsg        = connectionStatus.getExtraErrorMsg();
                                                     Utils.printWifiSignalStrenth("");
                                                     Utils.printCellSignalStrength();
                                                     Log.d(TAG, "doConnect: NativeVPNService returned connectionStatus of: " + connectionStatus.toString());
                                                     eLog.writeLn(TAG, 
                                                                  String.format("NativeVpnService returned sVpnConnectionStatus of\n \tcompletionCode: %s\n\tstate: %s\n\tlastError: %s\n\textraMsg: %s",
                                                                                 connectionStatus.getCompletionCode(), 
                                                                                 connectionStatus.getState(), 
                                                                                 connectionStatus.getLastError(), 
                                                                                 connectionStatus.getExtraErrorMsg()));
                                                                                 
                                                                                 // This same object is changed in place by the cancel
                                                                                 // branch below before it is sent to the controller.
                                                                                 sVpnConnectionStatus = connectionStatus;  //make it available to other controller tasks
                                                                                 
            }
                else
                {
                  eLog.writeLn(TAG, "Unable to communicate with VpnNativeAdapter service to configure VPN.", true);  
                  // With no bound service the attempt fails immediately, and sState keeps whatever
                  // value it held before.
                  mLastError = ErrorCode.VPN_SERVICE_NOT_RUNNING;
                  mCompletionCode = CompletionCode.FAILED;
                }
        
        // This check comes before the cancel check. A canceled connect whose status was left
        // NOT_READY is therefore reported as FAILED, and the cancel handling never runs.
        if(mCompletionCode == CompletionCode.NOT_READY)
        {
            mCompletionCode = CompletionCode.FAILED;
        }
        else if(resultCode == ResultCode.VPN_CONNECT_CANCELED)
        {
            eLog.writeLn(TAG, "Connect was canceled. ");
            // The CANCELED code and the cancel message reach the controller only through this
            // immediate update. Afterwards doInBackground builds a new status from
            // mCompletionCode, which still holds the service's value, with a disconnected state.
            sVpnConnectionStatus.setCompletionCode(CompletionCode.CANCELED);
            sVpnConnectionStatus.setState(State.VPN_DISCONNECTED);
            sState = State.VPN_DISCONNECTED;
            sVpnConnectionStatus.setLastError(ErrorCode.NO_ERROR);
            sVpnConnectionStatus.setExtraErrorMsg("Connect operation canceled.");
            mController.updateVpnConnectionStatus(sVpnConnectionStatus);
            
            // Make sure no session token is left behind after a canceled connect.
            if(AppSettings.getSessionInfo() != null)
            {
              eLog.writeLn(TAG, "Deleting session token because connect canceled");
              AppSettings.setSessionInfo(null);
            }
            
            // Returning here skips the connected and disconnected logic below; the state is
            // already set to disconnected.
            return; // we are done with this request
        }
        
        // Application context, used only to look up the password-change result strings.
        Context mContext = AGNCApp.getInstance();
        if(mCompletionCode == CompletionCode.COMPLETED)
        {
            eLog.writeLn(TAG, "mCompletionCode = COMPLETED.");
            sState = State.VPN_CONNECTED;
            
            // Check if we are changing the password and update the message on
            // success.
            if (mNewPassword != null)
                sExtraMsg = mContext.getResources().getString(
                        R.string.msg_smx_pwd_chg_succeeded);
        }
        else if (resultCode == ResultCode.VPN_SMX_CHALLENGE_RESPONSE) {
            eLog.writeLn(TAG, ">>>>> SMX returned a challenge response.");
            // A challenge leaves the attempt IN_PROGRESS with no error, so the caller sees an
            // unfinished connect that awaits a challenge reply. Any stored session token is
            // discarded.
            mCompletionCode = CompletionCode.IN_PROGRESS;
            mLastError      = ErrorCode.NO_ERROR;
            eLog.writeLn(TAG, ">>>>> mCompletionCode = " + mCompletionCode);
            eLog.writeLn(TAG, ">>>>> mLastError = " + mLastError);
            eLog.writeLn(TAG, ">>>>> sState = " + sState);
            eLog.writeLn(TAG, ">>>>> sExtraMsg = " + sExtraMsg);

            if (AppSettings.getSessionInfo() != null) {
                AppSettings.setSessionInfo(null);
            }

        } else {
            // An already-active tunnel is shown as connected, but mCompletionCode and mLastError
            // keep the service's values. The final status therefore carries
            // VPN_TUNNEL_ALREADY_ACTIVE alongside a connected state.
            if (mLastError == ErrorCode.VPN_TUNNEL_ALREADY_ACTIVE) {
                eLog.writeLn(TAG, "Tunnel was already active.");
                sState = State.VPN_CONNECTED;

                // Check if we are changing the password and update the
                // message if necessary.
                if (mNewPassword != null)
                    sExtraMsg = mContext.getResources().getString(
                            R.string.msg_smx_pwd_chg_succeeded);

            } else {
                // Any other outcome counts as disconnected, and the service's error is kept for
                // the final status and the Focus reason code.
                sState = State.VPN_DISCONNECTED;
                eLog.writeLn(TAG, "Error was: " + mLastError);

                // Check if we are changing the password and update the
                // message if necessary.
                if (mNewPassword != null)
                    sExtraMsg = mContext.getResources().getString(
                            R.string.msg_smx_pwd_chg_failed);
            }
        }
  
        eLog.writeLn(TAG, "doConnect is done.");
    }
    
    private void doDisconnect() 
    {
         eLog.writeLn(TAG, "doDisconnect()", true);

         // Published before the blocking service call, so the UI shows disconnecting while the
         // call runs.
         publishProgress(State.VPN_DISCONNECTING);
         // The defaults assume the tunnel is still up and the attempt failed. Any result that the
         // switch does not change, such as VPN_DISCONNECT_TIMEOUT, is reported that way with
         // NO_ERROR.
         sState = State.VPN_CONNECTED;  
         mCompletionCode = CompletionCode.FAILED;  //initialize to prevent retaining prior request completion code
         
         eLog.writeLn(TAG, "disconnect serivice is "+mBoundVpnService);
         // Blocking call; its ResultCode is mapped to the error, state and completion fields
         // below.
         ResultCode resultCode = mBoundVpnService.disconnectVpn();
         
         switch(resultCode)  
         {
            case VPN_NO_ERROR:  
              t.TRACE("VPN Disconnect succeeded.");
              mCompletionCode = CompletionCode.COMPLETED;
              mLastError      = ErrorCode.NO_ERROR;
              sState        = State.VPN_DISCONNECTED;

              try {
                // Holds the background thread for 1.5 seconds after a successful disconnect before
                // the result is reported. An interrupt only cuts the wait short and is traced.
                Thread.sleep(1500);
              } catch (InterruptedException e) {
                t.TRACE(TAG, "Sleep exception caught: "+e.getLocalizedMessage(),true);
              }
              break;
              
            // The state becomes disconnected but mCompletionCode stays FAILED. Because FAILED is
            // accepted by createVpnFocusDisconnectRecord, a disconnect record is still written,
            // with this error's number as its reason code.
            case VPN_TUNNEL_NOT_ACTIVE:  //No VPN tunnel was up when the native code tried to shut it down.
              mLastError  = ErrorCode.VPN_TUNNEL_NOT_ACTIVE;
              sState    = State.VPN_DISCONNECTED;  //to display the current state to the UI
              t.TRACE(TAG, "VPN tunnel was not active during disconnect attempt."); 
              break;
            
            // Leaves all the defaults: FAILED, connected, NO_ERROR.
            case VPN_DISCONNECT_TIMEOUT:
              break;

            case VPN_ACK_TIMEOUT:
              mLastError     = ErrorCode.VPN_TIMEOUT;
              t.TRACE(TAG, "VPN disconnect attempt timed out.");
              break;    
            
            case VPN_INVALID_REQUEST:
              mLastError     = ErrorCode.VPN_INVALID_SERVICE_REQUEST;
              t.TRACE(TAG, "An invalid request was sent to the VPN service.");
              break;  
            
            case VPN_GATEWAY_REFUSED_CONNECTION:
              mLastError = ErrorCode.VPN_GATEWAY_REFUSED_COMMUNICATION;
              t.TRACE(TAG, "VPN gateway refused to communicate.");
              break;
              
            case VPN_GATEWAY_NOT_REACHABLE:
              mLastError = ErrorCode.VPN_GATEWAY_UNREACHABLE;
              t.TRACE(TAG, "VPN gateway is not reachable.");            
              break;
              
            case VPN_GENERAL_FAILURE:
              mLastError = ErrorCode.VPN_GENERAL_FAILURE;
              t.TRACE(TAG, "A general VPN failure occurred while disconnecting.");
              break;
              
            default:
              mLastError = ErrorCode.VPN_UNSPECIFIED_ERROR;
              t.TRACE(TAG, "An unknown VPN error occurred while disconnecting.");
              break;            
         }
    } 
  
    
    private void doGetConnectionStatus()
    {   
         Utils.printWifiSignalStrenth("");
	     Utils.printCellSignalStrength();
	     // These defaults cover every result code the switch does not list: FAILED, disconnected,
	     // no error.
	     mCompletionCode  = CompletionCode.FAILED; 
         sState         = State.VPN_DISCONNECTED;                                
         mLastError       = ErrorCode.NO_ERROR; 
       
         // Blocking status query to the bound service, made on the background thread.
         ResultCode resultCode = mBoundVpnService.getVpnStatus();
  
         eLog.writeLn(TAG, "NativeVpnAdapter returned: "+resultCode);
         
         switch(resultCode)
         {  
            case VPN_STATUS_CONNECTED:  // the tunnel is up
              
              mCompletionCode = CompletionCode.COMPLETED;      
              sState = State.VPN_CONNECTED;       
              break; 
              
            case VPN_STATUS_NOT_CONNECTED:
     
              // COMPLETED here means the query succeeded. The state stays at its default,
              // VPN_DISCONNECTED.
              mCompletionCode = CompletionCode.COMPLETED;
              break; 
              
            case VPN_STATUS_UNAVAILABLE:
           
              // NOT_READY marks an unavailable status; the state is still disconnected.
              mCompletionCode = CompletionCode.NOT_READY;    
              break;
         }     
    }
    
    /**
    * MUST be invoked on a background thread only.  The UI activity must call execute() to get it started.
    */
    @Override   
    protected Boolean doInBackground(Void... v)
    {
      try
      {  
        td.TRACE("VpnConnection executing request " + mRequestCode);
        // Resets the error and completion code so that a skipped or unmatched request does not
        // report the previous run's values.
        mLastError = ErrorCode.NO_ERROR;   
        mCompletionCode = CompletionCode.NOT_READY;                             
    
        // When the flag is already set, no operation runs. The busy branch below then builds a
        // VPN_CONTROLLER_BUSY failure.
        if (sIsBusy)  
        { 
          td.TRACE("*** VPNConnection is busy. The " + mRequestCode + " operation has been terminated.\r\n");
        }
        else
        { 
          sIsBusy = true;     
          switch(mRequestCode) 
          {       
            case CONNECT:  
                // The SMRS record is created before the connect and saved after it, so anything
                // the connect records into it during doConnect lands in the saved record.
                recordCreator=SMRSRecordCreator.getInstance();
                recordCreator.createRecord();
                doConnect();   
                recordCreator.saveRecord();
                break;	
              
            case DISCONNECT: 
          	    //Restore the SMRS record
                recordCreator=SMRSRecordCreator.getInstance();
                // Reloads the SMRS record whose ID was stored as pending, so the disconnect
                // updates the same record that the connect started.
                recordCreator.retrieveRecord(AppSettings.getPendingSMRSConId());
                doDisconnect();  
                break; 
                         
            case GET_CONNECTION_STATUS:
              doGetConnectionStatus(); 
              break;
                    
            default: // should not happen
              break;
          }  
          // Cleared right after the switch, so the flag is true at the check below only when the
          // request was skipped.
          sIsBusy = false;
        }
    
        if(sIsBusy)
        {          
          mLastError = ErrorCode.VPN_CONTROLLER_BUSY; 
          // The busy status keeps the current sState but reports FAILED with VPN_CONTROLLER_BUSY
          // and an empty message.
          sVpnConnectionStatus = new ConnectionStatus(CompletionCode.FAILED,
                                                   sState,
                                                   mLastError,                                
                                                   ""); 
          eLog.writeLn(TAG, "VpnConnection is busy. Busy message returned.");
        }  
        else
        {
            // The final status is assembled from the fields the operation set. It replaces any
            // IN_PROGRESS status that onProgressUpdate stored earlier in the run.
            sVpnConnectionStatus = new ConnectionStatus(mCompletionCode,
                                                   sState,
                                                   mLastError,                                
                                                   mResponseMessage);
            
            // The operation's extra message is used only when there is no response message and the
            // extra message is non-empty.
            if((mResponseMessage == null || mResponseMessage.equals("")) && 
                (sExtraMsg != null && !sExtraMsg.equals("") ))
            {
              sVpnConnectionStatus.setExtraErrorMsg(sExtraMsg);
            }       
          eLog.writeLn(TAG, "VpnConnection is completing with status: " + mCompletionCode);
        }
        
        eLog.writeLn(TAG, "VpnConnection is calling createAndUpdateVpnFocusRecords...");
        // Runs after the final status is stored, because the disconnect record takes its reason
        // code from sVpnConnectionStatus. UNDEFINED is passed when no service is bound.
        createAndUpdateVpnFocusRecords(mBoundVpnService == null ? SmxServiceType.UNDEFINED : mBoundVpnService.getCurrentServiceType());
        eLog.writeLn(TAG, "VpnConnection.doInBackground is done");
      }
      catch (Exception e)
      {
          // Logs the exception class, its message and one line per stack frame, skipping null
          // frames.
          eLog.writeLn(TAG, "******** >>>>>>>> Caught Exception: "+e.getClass().toString()+", msg: "+e.getMessage());
          StackTraceElement[] stackTraceArray = e.getStackTrace();
          for (StackTraceElement stackEle : stackTraceArray) {
              if (stackEle == null) {
                  continue;
              }
              eLog.writeLn(TAG,"["+stackEle.getFileName()+":"+stackEle.getLineNumber()+"] "+
                      stackEle.getClassName()+"."+stackEle.getMethodName());
          }
          // The request itself did not finish, so report it as failed.
          if (sIsBusy)
          {
              // The flag is still set only if the throw happened inside the request switch. In
              // that case the run is reported as FAILED with VPN_UNSPECIFIED_ERROR. A throw after
              // the switch leaves the already-built status in place.
              sIsBusy = false;
              mCompletionCode = CompletionCode.FAILED;
              mLastError = ErrorCode.VPN_UNSPECIFIED_ERROR;
              sVpnConnectionStatus = new ConnectionStatus(mCompletionCode, sState, mLastError, "");
          }
      } 
           
      mEndStatus = sVpnConnectionStatus;
      // Returns false after a normal run or after the catch block resets the flag, and true only
      // when the request was skipped as busy.
      return sIsBusy;  //the busy flag is handed to onPostExecute()
	}  
	
		
	/*
	 * This method gets invoked after doInBackground() has completed executing.
	 */
	 @Override  
	 protected void onPostExecute(Boolean isBusy) 
	 {
	   Log.d(TAG, "onPostExecute: Entering onPostExecute");
	   // Restores the status this run ended with, which may have been overwritten by progress
	   // updates delivered after the work finished.
	   if (mEndStatus != null)
	       sVpnConnectionStatus = mEndStatus;
	   eLog.writeLn(TAG, "VpnConnection in onPostExecute()");
		
	   // Skip the callback if the controller is no longer attached
       if(isInternet==true)
       {
           // Once Wi-Fi login was reported, the VPN controller receives no completion callback
           // from here. The only remaining action is a trace when the Wi-Fi controller is null.
           Log.d(TAG, "onPostExecute: isInternet is TRUE");
           //Internet is getting connected
           if (mWifiController == null)
           {
             Log.d(TAG, "onPostExecute: mWifiController is NULL");
             td.TRACE("onPostExecute() VpnConnection task is detached (WifiConnectionController)");
           }
       }
       else
       {
           Log.d(TAG, "onPostExecute: isInternet is FALSE");
           //Internet is getting disconnected
           if (mController == null)
           {
             Log.d(TAG, "onPostExecute: mController is NULL");
             td.TRACE("onPostExecute() VpnConnection task is detached");
           }
           else
           {
               // This path alone hands the final status to the VPN controller.
               Log.d(TAG, "onPostExecute: mController is not NULL. Setting vpnConnectionCompleted with busy="+isBusy);
               // Notify controller of completion of vpn connection.
               vpnConnectionCompleted(isBusy);
           }
       }
       Log.d(TAG, "onPostExecute: Leaving onPostExecute");
	 }
	 
	 /**
	  * Forwards the shared static status to the controller. The log line dereferences
	  * sVpnConnectionStatus, so callers invoke this only after a status has been stored.
	  */
	 public void vpnConnectionCompleted(Boolean isBusy) {
	        eLog.writeLn(TAG, "vpnConnectionCompleted: "+sVpnConnectionStatus.getCompletionCode()+", "
	                +sVpnConnectionStatus.getLastError()+", "+sExtraMsg);
	        if(mController!=null){
	            eLog.writeLn("Making callback to controller for status update.");
	            mController.updateVpnConnectionStatus(sVpnConnectionStatus);
	        }else{
	            eLog.writeLn("Controller is null, so no callback is being made.");
	        }
	 }
	 
	 /**
	     * Progress Object is used to Notify UI for Connect,Disconnect states
	     * of VPN connection Action.
	     */ 
	    @Override
	    protected void onProgressUpdate(State... progress) 
	    {
	        // Routes by state. WISPR_LOGGED_IN also sets isInternet and goes to the Wi-Fi
	        // controller, and CONNECTION_AVAILABLE goes to the Wi-Fi controller without setting
	        // it. Every other state becomes an IN_PROGRESS VPN status, with the state name as its
	        // extra message.
	        eLog.writeLn(TAG, "onProgressUpdate: "+progress[0].toString());
	        if(progress[0] == State.WISPR_LOGGED_IN)
	        {
	            isInternet=true;
	            ConnectionStatus connectionStatus = new ConnectionStatus(CompletionCode.COMPLETED,
                        progress[0],ErrorCode.NO_ERROR,null);
	            mWifiController.updateWifiConnectionStatus(connectionStatus);
	        }
	        else if(progress[0] == State.CONNECTION_AVAILABLE)
	        {
	            ConnectionStatus connectionStatus = new ConnectionStatus(CompletionCode.COMPLETED,
                        progress[0],ErrorCode.NO_ERROR,null);
                mWifiController.updateWifiConnectionStatus(connectionStatus);
	        }
	        else
	        {
	            // Overwrites the shared static status while the work is still running, which is
	            // why doInBackground keeps its own end status in mEndStatus.
	            sVpnConnectionStatus = new ConnectionStatus(CompletionCode.IN_PROGRESS,
                        progress[0],ErrorCode.NO_ERROR,progress[0].toString());
	            eLog.writeLn(TAG, "onProgressUpdate: "+sVpnConnectionStatus.getCompletionCode()+", "
                        +sVpnConnectionStatus.getLastError()+", "+sVpnConnectionStatus.getExtraErrorMsg());
	            mController.updateVpnConnectionStatus(sVpnConnectionStatus);
	        }
	    }
	    
    /**
     * AsyncTask calls this on the main thread instead of onPostExecute after cancel(). It reports
     * the shared status with busy set to false, whether or not the work finished.
     */
    @Override
    protected void onCancelled(Boolean result) 
    {
      super.onCancelled(result);
      
      eLog.writeLn(TAG, "VpnConnection.onCanceled.  sVpnConnectionStatus = "+sVpnConnectionStatus);
      vpnConnectionCompleted(false);
    }
	 
    private void createAndUpdateVpnFocusRecords(SmxServiceType service)
    {
	    eLog.writeLn(TAG, "VpnConnection in createAndUpdateVpnFocusRecords.");
        eLog.writeLn(TAG, "createAndUpdateVpnFocusRecords mRequestCode = " +mRequestCode);	    
	    // CONNECT writes nothing here, DISCONNECT writes the disconnect record from the final
	    // completion code, and every other request writes no Focus record.
	    switch(mRequestCode)
	    {
	        case CONNECT: 
	        {
	            eLog.writeLn(TAG, "createAndUpdateVpnFocusRecords.  (NOTE: Connect records were already created by NativeVpnService.)");
	            break;
	        }
	        case DISCONNECT:
	            createVpnFocusDisconnectRecord(mCompletionCode);
	            break;
	        default:
	        break;    
	    }	  
    }  
    
    public void createVpnFocusConnectRecord(SmxServiceType service, ConnectionStatus connectStatus,
            String TunnelServer, boolean ipv6, String HostId, int attempts,int HostType)
    {
        eLog.writeLn(TAG, "Creating a Focus VPNCON record for connect attempt " + attempts);
        // Only COMPLETED or FAILED attempts produce a record. For example, COMPLETED gives reason
        // code 0, and FAILED gives the error's number from populateReasonCode. A reason code of -1
        // ends the method without a record.
        CompletionCode code = connectStatus.getCompletionCode();
        if (code == CompletionCode.COMPLETED || code == CompletionCode.FAILED) {
  
            // Populate ReasonCode
            int reasonCode = populateReasonCode(connectStatus);
  
            // No record is created for a reason code of -1.
            if (reasonCode == -1)
                return;
            Time now = new Time();
  
            // Takes the current local time; the date and time strings below are both formatted
            // from it. The ConId from initialize becomes the pending connection only when the
            // attempt succeeds.
            now.setToNow();
            /* VpnFocusRec Updation */
            // Call Method to populate the constants
            String ConId = mVpnCon.initialize("");
  
            // Populate Macid
            if (mAccessPoint != null)
                mVpnCon.MacAddress = mAccessPoint.getBSSID();
  
            // Fill start date and time
            mVpnCon.StartDate = now.format("%Y-%m-%d");
            mVpnCon.StartTime = now.format("%T");
  
            // Populate User Account & UserId
            mVpnCon.Account = mAccount; // Account
            mVpnCon.UserId = mUserId; // Userid.
  
            // VPN-Account-Name
            mVpnCon.VPNUserId = "";
            // VPNHostId
            mVpnCon.HostId = HostId;
  
            // TunnelIn
            mVpnCon.TunnelIn = 0;
  
            // Traffic counters are always zero in the connect record. RetryCount takes the
            // attempts argument.
            mVpnCon.TunnelOut = 0;
            // TotalIn
            mVpnCon.TotalIn = 0;// Not Exclusive to VPN
            // TotalOut
            mVpnCon.TotalOut = 0;// Not Exclusive to VPN
  
            // RetryCount
            mVpnCon.RetryCount = attempts;
  
            // ConnectionType
            ConnectionMode cm = new NetworkConnectionController()
                    .getCurrentMode();
            // A connected cellular mode marks the attempt as cellular. That sets type "C", takes
            // the last known mobile signal strength and blanks both gateway fields below;
            // otherwise the type is "W".
            if (cm != null && cm.getMode() == Mode._cellular_mode
                    && cm.getIsConnected()) {
                mUsingCellular = true;
                mVpnCon.ConnectionType = "C";
                // Init Sig Strength
                mVpnCon.initailSignalStrength = AppSettings
                        .getLastKnownMobileSignalStrength();
            } else {
                mVpnCon.ConnectionType = "W";
                // Signal strength comes from the current Wi-Fi RSSI. Any exception is swallowed,
                // which leaves the field at its previous value.
                try {
                    WifiManager wifiManager = (WifiManager) AGNCApp
                            .getInstance().getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    mVpnCon.initailSignalStrength = AccessPoint
                            .getSignalStrength(wifiInfo.getRssi()) + "";
                } catch (Exception e) {
                }
            }
            // AuthType
            mVpnCon.AuthType = 1;
  
            // ReasonCode
            mVpnCon.ReasonCode = Integer.toString(reasonCode);
  
            // TunnelServer
  
            if (ipv6) {
                // Only one of the IPv4 and IPv6 tunnel server fields is set, chosen by the ipv6
                // flag.
                mVpnCon.IPv6TunnelServer = TunnelServer;
  
            } else
                mVpnCon.TunnelServer = TunnelServer;
  
            // Empty on cellular; otherwise the IPv4 default gateway.
            mVpnCon.Gateway = mUsingCellular ? "" : Network
                    .getDefaultGateway("ipv4");
  
            // VPNClientId
            mVpnCon.VPNClientId = "";
            mVpnCon.VPNAccount = "";
            mVpnCon.InternetIP = AGNCApp.getInstance().getPublicIP();
  
            mVpnCon.LocalIPAddress = Network.getLocalIpAddress("ipv4");
            mVpnCon.IPv6LocalIPAddress = Network.getLocalIpAddress("ipv6");
            // Uses the same public IP call as the IPv4 InternetIP field.
            mVpnCon.IPv6InternetIP = AGNCApp.getInstance().getPublicIP();
            mVpnCon.IPv6Gateway = mUsingCellular ? "" : Network
                    .getDefaultGateway("ipv6");
  
            // Maps the SMX service type to its short service string; see determineService.
            mVpnCon.Service = determineService(service);
  
            mVpnCon.AGNS = 1;
  
            // UDWrapper
            mVpnCon.UDPWrapper = 0;
  
            // AuthProtocol
            mVpnCon.AuthProtocol = SmxAuthorize.getSmxData() == null ? 0
                    : SmxAuthorize.getSmxData().auth_protocol;
  
            // Final
            mVpnCon.Final = 1;
            
            //Host Type
            mVpnCon.HostType=HostType;
            mVpnCon.ConnectionIPVersionCategory = 1;
  
            // The Focus record is created first, and the SMRS record is then updated from it, with
            // a success flag.
            mVpnCon.createRecord();
            // On success the ConId is stored as pending, so the later disconnect record can share
            // it. On failure both pending IDs are cleared, so a later disconnect finds no ConId
            // and writes no disconnect record.
            if (code == CompletionCode.COMPLETED) {
                // Store VpnConId as the pending connection.
                AppSettings.setPendingVpnConId(ConId);
                recordCreator.updateRecord(mVpnCon,true);
            } else {
                recordCreator.updateRecord(mVpnCon,false);
                // Clear the pedning connection, it has failed.
                AppSettings.setPendingSMRSConId("");
                AppSettings.setPendingVpnConId("");
            }
            // When Focus logging is enabled, the finished record is written to the event log twice
            // with different headings.
            if (AGNCApp.logFocus()) {
                eLog.writeLn(TAG,
                        "Created Focus VPN Connect record:\n "
                                + mVpnCon.toString(), true);
                eLog.writeLn(TAG, "Created Focus for VPN Connect:\n"
                        + mVpnCon.toString());
            }

        }
        
    }
	
    /**
     * Util Function to Populate Reason Code.
     * 
     * @param connectStatus
     * @return Reason Code
     */
    private int populateReasonCode(ConnectionStatus connectStatus) {
        // Populate ReasonCode
        int reasonCode = -1;
        // Returns 0 for COMPLETED and the last error's number for any other code. For example, a
        // FAILED status with VPN_TIMEOUT gives VPN_TIMEOUT's error number.
        switch (connectStatus.getCompletionCode()) {
        case COMPLETED:
            reasonCode = 0;
            break;
        default:
            reasonCode = connectStatus.getLastError().getErrorNum();
            break;
        }
        return reasonCode;
    }
    private void createVpnFocusDisconnectRecord(CompletionCode DisconnectCompletionCode)
    {
	     eLog.writeLn(TAG, "Creating a Focus VPN DISCONNECT record.");
	     // Only COMPLETED or FAILED disconnects are recorded, and only when a pending VPN ConId
	     // exists from a successful connect.
	     if ((DisconnectCompletionCode == CompletionCode.COMPLETED) || 
	         (DisconnectCompletionCode == CompletionCode.FAILED)) 
	     {     
	            String ConId = "";
	            //Get the consistent Conid from AppSettings
	            if(AGNCApp.logFocus()) eLog.writeLn(TAG, "Getting AppSetting VPN ConId for pending disconnect record.");
	            ConId = AppSettings.getPendingVpnConId();
	            if( (ConId == null) || (ConId.isEmpty()) ) {
	            	eLog.writeLn(TAG, "VPN ConId is missing.  Unable to create Focus Disconnect record.");
	            } else {
		            Time now = new Time();       
		            now.setToNow();
		    
		            if(AGNCApp.logFocus()) eLog.writeLn(TAG, "Creating Focus Disconnect record ConId: " + ConId); 
		            // Reusing the connect record's ConId ties this disconnect record to its
		            // connect record.
		            mVpnDis.initialize(ConId);//Disconnect record shares the ConId of the connect record
		    
		            //DisconnectTimestamp 
		            mVpnDis.DisconnectTimestamp = now.format("%Y-%m-%d") + "T" + now.format("%T");
		            
		            //Fill end date and time
		            mVpnDis.EndDate = now.format("%Y-%m-%d");
		            mVpnDis.EndTime = now.format("%T");
		            
		            //RetryCount
		            mVpnDis.RetryCount = 1;
		           
		            //ReasonCode 
		            int reasonCode = populateReasonCode(sVpnConnectionStatus);
		            // Read from the status doInBackground has just built. A successful disconnect
		            // gives "0"; a FAILED one gives the last error's number.
		            mVpnDis.ReasonCode = Integer.toString(reasonCode);
		              
		            //RecordVersion 
		            mVpnDis.RecordVersion = "1";
		           
		            // add rx tx total 
		            mVpnDis.TunnelIn   = 0;
		            // Traffic counters are always zero in the disconnect record. RetryCount is
		            // always 1.
		            mVpnDis.TunnelOut  = 0;
		            mVpnDis.TotalIn    = 0;
		            mVpnDis.TotalOut   = 0;
		      
		            //SignalStrength			
		            ConnectionMode cm = new NetworkConnectionController()
		                    .getCurrentMode();
		            // Same cellular-or-Wi-Fi choice as the connect record, here filling the final
		            // signal strength. A Wi-Fi exception is swallowed.
		            if (cm != null && cm.getMode() == Mode._cellular_mode
		                    && cm.getIsConnected()) {
		                mVpnDis.finalSignalStrength = AppSettings
		                    .getLastKnownMobileSignalStrength();
		            } else {
		                try {
		                    WifiManager wifiManager = (WifiManager) AGNCApp
		                            .getInstance().getApplicationContext()
		                            .getSystemService(Context.WIFI_SERVICE);
		                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		                    mVpnDis.finalSignalStrength = AccessPoint
		                            .getSignalStrength(wifiInfo.getRssi()) + "";
		                } catch (Exception e) {
		                }
		            }
		            
		            // Order matters: the Focus record is created, the SMRS record is updated from
		            // it and then updated once more, and only then is the SMRS singleton
		            // discarded. The pending IDs are cleared last, so later disconnects write no
		            // duplicate record.
		            mVpnDis.createRecord();
		            if(AGNCApp.logFocus()) eLog.writeLn(TAG, "Created Focus record for VPN disconnect:\n"+mVpnDis.toString(),true);
	                recordCreator.updateRecord(mVpnDis,true);
	                recordCreator.updateRecord();
	                SMRSRecordCreator.DeleteSMRSRecordCreatorInstance();
	                // Clear the pedning connection,
	                // it has been completed.
	                AppSettings.setPendingSMRSConId("");
	                AppSettings.setPendingVpnConId("");
	            }
	        }
    }
    
	private String determineService(SmxServiceType type)
    {
        // "i" is the fallback for any type the switch does not list, including UNDEFINED. For
        // example, VPN_SSL_DA maps to "vsda" and DUAL_ACCESS maps to "da".
        String serviceName = "i";
       
        switch(type){
        case VPN_IPSEC_DA:
            serviceName = "vida";
            break;
        case VPN_IPSEC:
            serviceName = "vi";
            break;
        case DUAL_ACCESS:
            serviceName = "da";
            break;
        case VPN_SSL:
            serviceName = "vs";
            break;
        case VPN_SSL_DA:
            serviceName = "vsda";
            break;
        }
        return serviceName;
        
    }
	
}
