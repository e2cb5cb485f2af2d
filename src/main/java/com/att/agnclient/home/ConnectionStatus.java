/*
 * Records where a connection attempt stands: a completion code, a phase from the State enum, the
 * last ErrorCode and optional extra error text. ErrorCode pairs each failure with a display
 * message, a number and a title naming its area. The titles are resource strings loaded once into
 * static fields. Instances are mutable holders changed through setters, and setLastError clears
 * the extra text, so the detail message has to be set after the error. toString dumps every field
 * for logging and writes NULL for any field that is unset.
 */
package com.att.agnclient.home;

import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

public class ConnectionStatus {
	@SuppressWarnings("unused")
	private static final String TAG = "ConnectionStatus";

	// This class keeps track of the current status of the VPN connection
	public enum CompletionCode {
		READY,
		NOT_READY,
		IN_PROGRESS,
		COMPLETED,
		FAILED,
		CANCELED
	};
	
	/**
	 * Phases are grouped by prefix: AUTH_ for user authorization, VPN_ for the tunnel, WISPR_ for
	 * hotspot login and ACCESS_POINT_ for Wi-Fi selection. A new instance starts in
	 * VPN_DISCONNECTED, not in UNDEFINED or DEFAULT_STATE.
	 */
	public enum State {
		UNDEFINED,
		AUTH_PREPARING_REQUEST,
		AUTH_RESPONSE_RECEIVED,
		AUTH_REQUEST_SENT,
		AUTH_REQUESTING_MDM, 
		AUTH_DISABLING_MDM, 
		AUTH_CHANGING_PW,
		VPN_INITIALIZING,
		VPN_INITIALIZED,
		VPN_AUTHENTICATING,
		VPN_CONNECTING,
		VPN_NEXT_GATEWAY,
		VPN_FAILOVER,
		VPN_CONNECTED,
		VPN_DISCONNECTING,
		VPN_DISCONNECTED,
		VPN_CANCELLING,
		VPN_NEW_PIN_CHALLENGE,
		VPN_NEXT_CARD_CODE_CHALLENGE,
		VPN_WAITING_STATUS_REQUEST,
		WISPR_LOGGED_OFF,
		WISPR_LOGGED_IN,
		WISPR_SESSION_ACTIVE,
		WISPR_INITIALIZING,
		WISPR_POSTING_LOGIN_CREDENTIALS,
		WISPR_PROBING_WELLKNOWN_URL,
		WISPR_LOGGING_OFF,
		ACCESS_POINT_ASSOCIATING,
		ACCESS_POINT_NOT_SELECTED,
		ACCESS_POINT_NOT_CONNECTED,
		ACCESS_POINT_ASSOCIATED,
		ACCESS_POINT_ENABLED,
		ACCESS_POINT_SELECTED,
		ACCESS_POINT_CONNECTED,
		ACCESS_POINT_NETWORK_ADDED,
		CONNECTION_AVAILABLE,
		DEFAULT_STATE
	};

	/**
	 * Each constant bundles a user-facing message, a number and a title naming the failure area.
	 * Numbers are not unique: 411 appears on several authorization errors, -1 on most hotspot and
	 * access point errors, and 0 on NO_ERROR and every MDM error. A number therefore cannot be
	 * mapped back to one constant, so compare the constant itself or its name.
	 */
	public enum ErrorCode {
		/**
		 * Authorization failures all share the authentication title and mostly carry numbers from
		 * 401 to 485. The case of a password change while a tunnel is active uses -1 instead.
		 */
		AUTH_CLIENT_INTERNAL_ERROR ("A client internal error occurred during user authorization.",					414,	auth_err_title),
		AUTH_GATEWAY_INTERNAL_ERROR ("A gateway internal error occurred during user authorization.",				411,	auth_err_title),
		AUTH_HTTP_GET_EXCEPTION ("An HTTP Get exception occurred during user authorization.",						413,	auth_err_title),
		AUTH_HTTP_POST_EXCEPTION ("An HTTP Post exception occurred during user authorization.",						414,	auth_err_title),
		AUTH_HTTP_TIMEOUT ("An HTTP timeout occurred during user authorization.",									412,	auth_err_title),		
		AUTH_IO_EXCEPTION ("An IO exception occurred during user authorization.",									416,	auth_err_title),
		AUTH_ABORTED ("The process was aborted during user authorization.",											411,	auth_err_title),
		AUTH_MAX_REDIRECTS_EXCEEDED ("The maximum number of re-directs occurred during user authorization.",		416,	auth_err_title),
		AUTH_MISSING_URL_IN_META_PROBE_TAG ("A missing URL in the META PROBE TAG was encountered during user authorization.",			415,	auth_err_title),
		AUTH_MISSING_URL_IN_META_REFRESH_TAG ("A missing URL in the META REFRESH TAG was encountered during user authorization.",		415,	auth_err_title),
		AUTH_NO_RESPONSE_FROM_HOST ("There was no response from the host during user authorization.",				419,	auth_err_title),
		AUTH_NOT_INITIALIZED ("The client was not properly initialized when attempting user authorization.",		416,	auth_err_title),
		AUTH_PASSWORD_ENCODE_ERROR ("A password encoding error occurred during user authorization.",				485,	auth_err_title),
		AUTH_PASSWORD_TOO_LONG ("The password entered was too long.  Please re-enter it and try again.",				485,	auth_err_title),
		AUTH_RADIUS_NOT_ENABLED ("The Radius server was not available for user authorization.  Please try later.",	411,	auth_err_title),
		AUTH_RADIUS_SERVER_TIMEOUT ("The Radius server timed out during user authorization.",						411,	auth_err_title),
		AUTH_UNEXPECTED_REDIRECTION ("An unedpected HTTP re-direction occurred during user authorization.",			415,	auth_err_title),
		AUTH_UNKNOWN_EXCEPTION ("An unknown exception occurred during user authorization.",							411,	auth_err_title),
		AUTH_HOST_UNREACHABLE ("The host was unreachable while attempting user authorization.",						419,	auth_err_title),
		AUTH_NETWORK_NOT_CONNECTED ("The network is not conneced.  Unable to perform user authorization.",			419,	auth_err_title),
		AUTH_COMMUNICATION_ERROR ("A communication error occurred while attempting user authorization.",				420,	auth_err_title),
		AUTH_UNABLE_TO_PARSE_RESPONSE ("Unable to parse response received during user authorization.",				418,	auth_err_title),
		AUTH_PASSWORD_EXPIRED ("The user password has expired.",														453,	auth_err_title),		
		AUTH_USER_NOT_AUTHORIZED_VPN ("Your userid is not authorized for the VPN service. Verify your service selection in Settings or contact your account administrator for authorization. ", 451,	auth_err_title),
		AUTH_USER_NOT_AUTHORIZED_INT ("Your userid is not authorized for the Internet service. Verify your service selection in Settings or contact your account administrator for authorization. ", 451,	auth_err_title),
		AUTH_CREDENTIALS_MISSING ("Login credentials were missing during user authorization",						411,	auth_err_title),	
		AUTH_CREDENTIALS_INVALID ("The account or user ID are not correct. Please correct them and try again.",	452,	auth_err_title),	
		AUTH_CREDENTIALS_PWD_INVALID ("Your Password was entered incorrectly.",										452,	auth_err_title),	
		AUTH_USER_ID_REVOKED ("Your user ID has been revoked. Please contact Support.",								423,	auth_err_title),
		AUTH_REQUEST_FAILED_SYNTAX_CHECK ("Internal error:  SMX request failed syntax check.",						416,	auth_err_title),		
		AUTH_UNKNOWN_SERVICE_MANAGER_STATUS ("An unknown Service Manager error occurred during user authorization.", 420,	auth_err_title),
		AUTH_SERVICE_MANAGER_INTERNAL_ERROR ("An internal Service Manager error occurred during user authorization.", 420,	auth_err_title),
		AUTH_SESSION_TOKEN_ERROR ("An invalid session token was encountered during user authorization.", 			401,	auth_err_title),
		AUTH_GENERAL_AUTHORIZATION_FAILURE ("A general authorization failure occurred while attempting user authorization.", 420, auth_err_title),
		AUTH_NO_VALID_TUNNEL_SERVERS ("Your userid is not correctly configured in Service Manager to connect to the VPN service on an Android device. Please contact your account administrator.", 418,	auth_err_title),
		AUTH_PASSWORD_CHANGE_NOT_PERMITTED_TUNNEL_ACTIVE ("A password change is not permitted while a VPN tunnel is active.", -1,	auth_err_title),
		AUTH_SMX_DATA_OVERRUN ("SMX data overrun occurred while processing Service Manger response during user authorization.", 418,	auth_err_title),		
		/**
		 * NO_ERROR uses a literal "No error" title instead of a resource string. Its number 0 is
		 * shared with the MDM errors, so test for NO_ERROR by identity, not by number.
		 */
		NO_ERROR ("No error", 0,	"No error"),
		/**
		 * Hotspot login errors carry no number (-1) and use the WISPr title.
		 */
		WISPR_LOGIN_NOT_ESTABLISHED ("A login to the selected hotspot has not been established.", -1,	wispr_err_title),	
		WISPR_SESSION_ALREADY_ACTIVE ("A hotspot login was not possible because a login session was already active.", -1,	wispr_err_title),	
		WISPR_SESSION_NOT_ACTIVE ("A hotspot logoff was not possible because a login session was not active.", -1,	wispr_err_title),	
		WISPR_LOGIN_FAILED	("An error occurred when attempting to login, please try again." +
					"Contact the helpdesk if the problem persists.", -1,	wispr_err_title),		
		WISPR_LOGOFF_FAILED	("Logoff from the Internet has failed.", -1,	wispr_err_title),
		WISPR_LOGIN_REJECTED ("Internet login has been rejected.", -1,	wispr_err_title),	
		WISPR_MISSING_USER_CREDENTIALS ("Internet login credentials were missing.", -1,	wispr_err_title),	
		WISPR_TIMEOUT ("A timeout occurred during Internet login.", -1,	wispr_err_title),	
		WISPR_INVALID_USER_CREDENTIALS ("Internet user credentials were invalid.", -1,	wispr_err_title),	
		WISPR_COMMUNICATION_ERROR ("A communication error occurred while attempting Wi-Fi login.", -1,	wispr_err_title),
		WISPR_SMART_CLIENT_BUSY ("SmartClient is busy.  Please try Internet login later.", -1,	wispr_err_title),
		WISPR_INVALID_ACCESS_POINT ("Access point is either missing or not a valid preferred hotspot.", -1,	wispr_err_title),
		/**
		 * Access point errors likewise use -1, with the selection title.
		 */
		ACCESS_POINT_UNABLE_TO_GET_NETWORK_ID ("Unable to obtain the Wi-Fi access point's network ID.", -1,	accesspoint_err_title),
		ACCESS_POINT_UNABLE_TO_ASSOCIATE("Unable to associate to the Wi-Fi access point", -1,	accesspoint_err_title),
		ACCESS_POINT_UNABLE_TO_ENABLE("Unable to enable the Wi-Fi access point", -1,	accesspoint_err_title),
		ACCESS_POINT_UNABLE_TO_DISCONNECT("Unable to disconnect from previously selected Wi-Fi access point", -1,	accesspoint_err_title),
		ACCESS_POINT_SELECT_TIMEOUT("A timeout occurred while attemtping to select a Wi-Fi access point", -1,	accesspoint_err_title),
		/**
		 * VPN errors mostly carry 3xx numbers. The credential and configuration errors reuse 452
		 * and 413 from the authorization range, and the busy, not-running, no-Internet and runtime
		 * errors use -1.
		 */
		VPN_IMPROPERLY_INITIALIZED ("The VPN connection was improperly initialized.", 						325,	vpn_err_title),		
		VPN_UNSPECIFIED_ERROR ("An unspecified VPN connection error occurred.  If this error persists, contact support.", 318,	vpn_err_title),		
		VPN_GENERAL_FAILURE ("Internal Error: A general failure occurred in the VPN NativeAdapter.", 			311,	vpn_err_title),	
		VPN_TIMEOUT ("A timeout occurred while attempting to connect the VPN.", 								309,	vpn_err_title),
		VPN_TUNNEL_ALREADY_ACTIVE ("Cannot connect VPN because a VPN connection is already active.", 			303,	vpn_err_title),
		VPN_TUNNEL_NOT_ACTIVE ("Cannot disconnect VPN because a connection is not active.", 					305,	vpn_err_title),
		VPN_REQUEST_CANCELED ("An invalid request was sent to the VPN Service",									318,	vpn_err_title),
		/**
		 * The message ends with "because:" and a line break, so detail text added after it starts
		 * on its own line.
		 */
		VPN_ADAPTER_FAILED ("The VPN adapter failed because:\n",												-1,		vpn_err_title),
		VPN_GATEWAY_UNREACHABLE ("The VPN gateway could not be reached.",										305,	vpn_err_title),
		VPN_GW_HOSTNAME_LOOKUP_FAILED ("The hostname lookup (DNS) of the VPN Gateway failed.",					311,	vpn_err_title),
		VPN_CANT_CONNECT_TO_VPN_GW ("Unable to connect to VPN Gateway",											311,	vpn_err_title),
		VPN_GATEWAY_REFUSED_COMMUNICATION ("The VPN gateway refused to communicate.",							311,	vpn_err_title),
		VPN_INVALID_SERVICE_REQUEST ("An invalid request was sent to the VPN Service", 							332,	vpn_err_title),
		VPN_CONNECTION_STATUS_UNAVAILABLE ("The status of the VPN connection is unavailable.  If this error persists, contact support.", 311, vpn_err_title),
		VPN_INVALID_REQUEST_CODE ("Internal Error: Invalid request code received by VPN Connection Controller", 332, vpn_err_title),
		VPN_INVALID_USER_CREDENTIALS ("User credentials supplied were invalid.  Unable to connect.", 			452,	vpn_err_title),
		VPN_INVALID_CONFIGURATION ("The VPN configuration is invalid or corrupt.", 								413,	vpn_err_title),
		VPN_INTERNAL_CONFIGURATION_ERROR ("An internal error occurred while configuring the VPN.", 				413,	vpn_err_title),
		VPN_CONTROLLER_BUSY ("VPN controller is busy.", -1,	vpn_err_title),
		VPN_SERVICE_NOT_RUNNING ("The VPN service is not running.  If this error persists, contact support.", -1, vpn_err_title),
		VPN_INTERNET_NOT_AVAILABLE ("An Internet connection is not available. Please ensure that Internet connectivity is established and try again.", -1, vpn_err_title),
		VPN_RUNTIME_ERROR ("You have been disconnected", -1, vpn_err_title),
		VPN_ERROR_MULTIPLE_LOGINS ("Your user id is currently being used and you are enrolled in a single access plan.", 311,	vpn_err_title),
		VPN_ERROR_SERVER_INTERNAL ("There was an internal error on the VPN gateway.", 							311,	vpn_err_title),
		VPN_USERID_NOT_AUTHORIZED_FOR_SVC ("Your user id is not authorized for the requested service type.", 	311,	vpn_err_title),
		VPN_CANT_AUTH_AT_THIS_TIME ("Cannot logon at this time.", 												311,	vpn_err_title),
		VPN_ERROR_ACCOUNT_SUSPENDED ("Your account has been suspended.", 										311,	vpn_err_title),
		VPN_ERROR_NO_HOST_ACL ("There is no host access list (ACL) defined for your account.", 				311,	vpn_err_title),
		VPN_ERROR_ADMIN_LOGOFF ("Your connection was closed by the gateway administrator.", 					311,	vpn_err_title),
		/**
		 * Policy-enforcement errors all use 0 and the MDM title.
		 */
		MDM_FAILED_TO_ENABLE_ADMIN_MODE("You are required by group policy to enable admin mode of this application.", 0,		mdm_err_title),
		MDM_FAILED_TO_DISABLE_ADMIN_MODE("You are required by group policy to disable admin mode.", 0, mdm_err_title),
		MDM_FAILED_TO_REGISTER_TO_SERVER("Your device is required to register with the Acme MDM service.", 0, mdm_err_title),
		MDM_FAILED_TO_UNREGISTER_TO_SERVER("You are required by group policy to unregister from server.", 0, mdm_err_title),
		MDM_FAILED_TO_UPDATE_TO_SERVER("Your device is required to send updates to the Acme MDM service periodically.", 0, mdm_err_title),
		MDM_FAILED_TO_ENABLE_POLICY_SETTINGS("You are required by group policy to enable certain settings of your device.", 0, mdm_err_title);
		
		/**
		 * These fields are assigned only by the constructor below and exposed only through
		 * getters, so each constant keeps the values it was declared with.
		 */
		private  String mErrorMsg;
		private  int mErrorNum;
		private  String mErrorTitle;

		ErrorCode(String errorMsg, int errorNum, String errorTitle) {
			mErrorMsg = errorMsg;
			mErrorNum = errorNum;
			mErrorTitle = errorTitle;
		}

		/**
		 * Returns a multi-line dump rather than the constant's name, so logging or concatenating
		 * an ErrorCode prints all three values. For example, AUTH_HTTP_TIMEOUT gives a header line
		 * "ErrorCode (AUTH_HTTP_TIMEOUT):" followed by indented lines for the message, 412 and the
		 * authentication title.
		 */
		@Override
		public String toString() {
			String retval = "ErrorCode (" + this.name() + "):\n";
			retval += "    Value:\n";
			retval += "        mErrorMsg: " + mErrorMsg + "\n";
			retval += "        mErrorNum: " + mErrorNum + "\n";
			retval += "        mErrorTitle: " + mErrorTitle + "\n";

			return retval;
		}
		/**
		 * Because toString is overridden, this is how to get the bare constant name, which valueOf
		 * accepts.
		 */
		public String getErrorName() { return this.name();	}
		public String getErrorMsg() { return mErrorMsg;	}
		public int getErrorNum() { return mErrorNum;	}
		public String getErrorTitle() { return mErrorTitle;	}

	}

	private static final int UNDEFINED = -1;
	/**
	 * Read from resources when ConnectionStatus is first initialized, which also happens the first
	 * time ErrorCode is used, because its constants refer to these fields. AGNCApp.getInstance()
	 * must already return the running app by then, or class initialization fails.
	 */
	private static final String auth_err_title = AGNCApp.getInstance().getResources().getString(R.string.error_title_authentication);
	private static final String mdm_err_title = AGNCApp.getInstance().getResources().getString(R.string.error_title_mdm);
	private static final String vpn_err_title = AGNCApp.getInstance().getResources().getString(R.string.error_title__vpnconnection);
	private static final String wispr_err_title = AGNCApp.getInstance().getResources().getString(R.string.error_title_wispr);
	private static final String accesspoint_err_title = AGNCApp.getInstance().getResources().getString(R.string.error_title_selection);
	
	/**
	 * Field defaults, which both constructors overwrite; the no-arg constructor replaces the
	 * NO_ERROR default with null.
	 */
	private CompletionCode mCompletionCode = CompletionCode.NOT_READY;
	private State mState = State.VPN_DISCONNECTED;
	private ErrorCode mLastError = ErrorCode.NO_ERROR;
	private String mExtraErrorMsg = null;
	

	/**
	 * Starts not ready and disconnected with no error recorded. getLastError returns null here,
	 * not NO_ERROR, so callers must check for null.
	 */
	public ConnectionStatus() {
		mCompletionCode = CompletionCode.NOT_READY;
		mState = State.VPN_DISCONNECTED;
		mLastError = null;
		mExtraErrorMsg = null;
	}
	
	/**
	 * Stores the arguments as given, with no checks; any of them may be null, and toString shows a
	 * null field as NULL.
	 */
	public ConnectionStatus(CompletionCode completionCode, State state, ErrorCode error, String extraErrorMsg) {
		mCompletionCode = completionCode;
		mState = state;
		mLastError = error;
		mExtraErrorMsg = extraErrorMsg;
	}
	
	public CompletionCode getCompletionCode() {
		return mCompletionCode;
	}

	public void setCompletionCode(CompletionCode completionCode ) {
		mCompletionCode = completionCode;
	}
	
	public State getState() {
		return mState;
	}

	public void setState(State state) {
		mState = state;
	}
	
	public ErrorCode getLastError() {
		return mLastError;
	}

	/**
	 * Recording a new error discards the previous detail text, so set the extra message after the
	 * error. Calling setLastError(VPN_ADAPTER_FAILED) and then setExtraErrorMsg(reason) keeps the
	 * reason, while the reverse order leaves it null.
	 */
	public void setLastError(ErrorCode lastError) {
		mLastError = lastError;
		mExtraErrorMsg = null;
	}

	public String getExtraErrorMsg() {
		return mExtraErrorMsg;
	}

	/**
	 * Does not touch the error code, so detail text can be set or replaced without changing which
	 * error is recorded.
	 */
	public void setExtraErrorMsg(String extraErrorMsg) {
		mExtraErrorMsg = extraErrorMsg;
	}

	/**
	 * Builds a multi-line dump of all four fields, printing NULL for each missing one. The last
	 * error expands to ErrorCode's own multi-line dump, nested under mLastError.
	 */
	@Override
	public String toString() {
		String retval = "";
		String completionCode = (mCompletionCode == null) ? "NULL" : mCompletionCode.toString();
		String state = (mState == null) ? "NULL" : mState.toString();
		String lastError = (mLastError == null) ? "NULL" : mLastError.toString();
		String extraErrorMsg = (mExtraErrorMsg == null) ? "NULL" : mExtraErrorMsg;
		// The hash code is appended in hex with no separator, for example
		// "ConnectionStatus1b2c3d:", which helps tell instances apart in logs.
		retval += "ConnectionStatus" + Integer.toHexString(hashCode()) + ":\n";
		retval += "    mCompletionCode: " + completionCode + "\n";
		retval += "    mState: " + state + "\n";
		retval += "    mLastError: " + lastError + "\n";
		retval += "    mExtraErrorMsg: " + extraErrorMsg + "\n";
		
		return retval;
	}
}
