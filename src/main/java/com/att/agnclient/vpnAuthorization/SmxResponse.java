package com.att.agnclient.vpnAuthorization;

import java.util.Arrays;

/**
 * \brief represents a serialized response which has been received from the authorizer and is about to be deserialized
 */



public class SmxResponse {
	
	   /**
	    * Codes 1 to 21 are communications-manager results, held in cm_rc rather than status_code,
	    * so they may share values with the AUTH_ codes below without clashing.
	    */
	   public static final int CM_INTERNAL_ERROR = 1; /* Internal Error */
	   public static final int CM_PARSER_ERROR = 2; /* Invalid Message Received */
	   public static final int CM_APPL_LU_SEC_FAIL = 3; /* LU Security Check Failed */
	   public static final int CM_PUID_SEC_FAIL = 4; /* PUID Security Check Failed */
	   public static final int CM_CNTRL_PU_EDIT_FAIL = 5; /* LU to PU Verification failed */
	   public static final int CM_NOT_PROCESSED = 6; /* Request Not Processed */
	   public static final int CM_INVOKE_PARSER_FAIL = 7; /* Error Invoking Parser */
	   public static final int CM_UNKNOWN_DEST = 8; /* Unknown Destination */
	   public static final int CM_MACRO_EDIT_FAIL = 9; /* Macro Verification Failed */
	   public static final int CM_UNAVAILABLE = 10; /* Unavailable */
	   public static final int CM_TRUNCATED = 11; /* Response Truncated */
	   public static final int CM_DELIVERY_FAIL = 12; /* Delivery Failure */
	   public static final int CM_PU_LOOKUP_ERROR = 13; /* Invalid PU/Router name */
	   public static final int CM_APPC_ERROR = 14; /* APPC Failure */
	   public static final int CM_FILE_NOT_AVAIL = 15; /* Memfile not in service */
	   public static final int CM_TIMEOUT_ERROR = 16; /* Response timed out */
	   public static final int CM_RSP_PROCESSED_FAIL = 17; /* RACF Error */
	   public static final int CM_LOST_DEST = 18; /* Lost destination */
	   public static final int CM_MAX_DATA_ERROR = 19; /* Request exceeds max data; request discarded */
	   public static final int CM_ENCRYPT_PROC_ERROR = 20; /* Encryption Process Error */
	   public static final int CM_IN_QUIESCED_MODE = 21; /* In quiesced mode */
	   
	   /**
	    * SMAP_ codes sit from 172 upward, above most AUTH_ values, but they are not grouped in
	    * order, so keep each new value unique against every constant in this class.
	    */
	   public static final int SMAP_ENCRYPT_PROC_ERROR = 192; /* Encryption process error */ 
	   public static final int SMAP_DECRYPT_PROC_ERROR = 193; /* Decryption process error */ 
	   public static final int SMAP_IN_QUIESCED_MODE = 205; 	 /* In quiesced mode */
	   public static final int SMAP_REQUEST_CONTENT_ERROR  = 208; 	 /* Request content error */
	   public static final int SMAP_DOMAIN_ERROR = 209; 	 /* Domain reply validation error */
	   public static final int SMAP_DOMAIN_NOTFOUND = 210; 	 /* Domain not found error */
	   public static final int SMAP_GNRL_ERROR = 211; 	 /* General error */
	   public static final int SMAP_SUBSERVER_NOT_AVAIL = 212; 	 /* Subserver Not Available */
	   public static final int SMAP_INVALID_RSP_FORMAT = 213; 	 /* Invalid Subserver Response Format */
	   public static final int SMAP_NO_MATCHING_REQUEST  = 214; 	 /* No matching request made to subsrv */
	   public static final int SMAP_DEFICIENT_RSP_INFO  = 215; 	 /* Deficient response info from CC */
	   public static final int SMAP_AUTHORIZER_RETRIES_EXHAUSTED  = 216; 	 /* Retries exhausted for authorizer */
	   public static final int SMAP_AUTHORIZER_UNAVAILABLE  = 217; 	 /* Authorizer Unavailable */
	   public static final int SMAP_AUTHORIZER_UNKNOWN  = 218; 	 /* Unknown Authorizer */
	   public static final int SMAP_SUBSERV_SEND_ERROR = 222; 	 /* Subserver send error */
	   public static final int SMAP_HOST_CONNECT_LOST = 226; 	 /* Host connection lost */
	   public static final int SMAP_REQUEST_TIMEOUT = 227; 	 /* Request timed out */
	   public static final int SMAP_USERID_PARSE_ERROR = 228; 	 /* User ID parse error */
	   public static final int SMAP_APPL_EDIT_FAIL = 238; 	 /* Application edit failed */
	   
	   public static final int SMAP_MAX_DATA_EXCEEDED  = 220; 	 /* Max data length exceeded */
	   public static final int SMAP_TEST_REQUEST = 204; 	 /* Test request of subsrv or authorizer */
	   /**
	    * Several codes here are out of numeric order, and AUTH_ID_INVAL_FOR_SERV and
	    * CM_ENCRYPT_PROC_ERROR both use 20, so a switch over this class's codes must not mix
	    * fields.
	    */
	   public static final int NOT_AUTH_TO_TIER  = 34; 	 /* Not authorized to add tier 2 or 3 user */
	   public static final int AUTH_NO_ROAMING_ACCESS  = 32; 	 /* No roaming access */
	   public static final int AUTH_SRVID_PHONE_BLOCK = 33; 	 /* SRVID phone is blocked */

	   public static final int AUTH_INTERNAL_ERROR = 80; 	 /* Internal problems at SM */
	   public static final int AUTH_RETRIES_EXHAUSTED  = 81; 	 /* Retries exhausted by SM (HN only) */
	   public static final int AUTH_USER_SETUP_ERROR = 82; 	 /* User setup error */
	   public static final int AUTH_SNA_COMM_ERROR = 83; 	 /* SM-SFH links hardware/comm problems (LU only) */
	   public static final int AUTH_SYS_CONFIG_ERROR = 84; 	 /* SFH or DB not defined (LU only) */
	   
	   public static final int AUTH_PID_OWNER_INVALID = 64; 	 /* PID not owned by user in tunl entry (LU only) */
	   
	   public static final int AUTH_METHOD_INVALID = 69; 	 /* Invalid method */
	   public static final int AUTH_ACTION_INVALID = 70; 	 /* Invalid action code */
	   public static final int AUTH_LEVEL_NOT_ALLOW = 71; 	 /* AUTH_LEVEL not allowed on this method */
	   public static final int AUTH_METHOD_INCONSISTENT = 72; 	 /* Method inconsistent with profile defs */

	   public static final int AUTH_SERVER_UNDEFINED = 73; 	 /* Server not defined (LU only) */
	   public static final int AUTH_SERVER_INACTIVE = 74; 	 /* Server currently inactive (LU only) */
	   public static final int AUTH_METHOD_INACTIVE = 75; 	 /* Method currently unavailable (LU only) */
	   public static final int AUTH_PROFILE_INCONSISTENT = 76; 	 /* Profile data not consistent according to method in tunl entry */
	   public static final int AUTH_PROTOCOL_UNSUP = 77; 	 /* Protocol not supported */
	   public static final int AUTH_OK_PSWD_CHG = 78; 	 /* Password has just been changed */
	   public static final int AUTH_OK_PSWD_NOT_CHG = 79; 	 /* Fixed pswd OK but uncheckable */
	   public static final int AUTH_ACL_EMPTY = 86; 	 /* Authorization failure with ACL empty */
	   public static final int AUTH_MAX_ACL_EXCEED  = 85; 	 /* ACL length exceeds max length */

	   public static final int AUTH_SERVER_FAILURE = 87; 	 /* Authorization domain failure */
	   public static final int AUTH_RESOURCE_LOCKED = 88; 	 /* Resource locked by SM */
	   public static final int AUTH_SERVER_ERROR = 89;
	   public static final int AUTH_NO_PRI_TUNNEL = 90; 	 /* No primary tunnel found */
	   public static final int AUTH_NO_TUNNEL_ENTRY = 91; 	 /* No tunnel entry found in prim tunnel */
	   public static final int AUTH_3D_NO_IPDIAL_LIST = 92; 	 /* No IP Dial list assoc. tunl entry */
	   public static final int AUTH_SESS_TOK_EXPIRED  = 93; 	 /* Session token expired */
	   public static final int AUTH_SESS_TOK_INVALID  = 94; 	 /* Invalid Session token */
	   public static final int AUTH_SESS_TOK_MACRO_ERROR  = 95; 	 /* Session token macro verification failure */
	   public static final int AUTH_IP_COMM_ERROR_CUST  = 96; 	 /* Customer domain TCP/IP communications error */
	   
	   public static final int AUTH_NO_SESSTOKN = 113; 	 /* Session token not found in session tunnel */
	   public static final int  SMAP_ACCESS_DENIED = 219; 	/* Access denied */
	   public static final int  SMAP_ACCESS_DENIED_SERVICE= 223; 	/* User requesting services other than VPDN */
	   public static final int  SMAP_ACCESS_DENIED_SRVREV= 225; 	/* Access denied due to SRVID reverification indicator */
	   public static final int  SMAP_ACCESS_DENIED_SRVSUS= 224; 	/* Acess denied due to a suspended SRVID  */
	   public static final int AUTH_OWN_SM_DELIVER_FAIL  = 66; 	 /* Error delivering preauth msg **/

	   public static final int  SMAP_ACCESS_DENIED_LINETYPE = 221; 	/* Ineligible line type calling Authentication API */

	   public static final int  SMAP_ACCESS_DENIED_CC_LIST = 229; 	/* CALLING_CARD in Service Manager List */
	   public static final int  SMAP_ACCESS_DENIED_ACS= 172; 	/* Not authorized to view or change ACS data */
	   public static final int  AUTH_ID_INVAL_FOR_SERV = 20; /* ID Invalid for Service */
	   public static final int  AUTH_NEW_TOK_INVALID = 16; /* New Password Token Invalid */
	   public static final int  AUTH_UNAUTHORIZED_LINETYPE = 52; /* Unauthorized LineType */
	   public static final int  AUTH_ID_NOT_ALLOW_POE = 48; /* User ID not allowed to use Origin to SESM */
	   public static final int  AUTH_ID_NOT_ALLOW_ACS = 44; /* User ID not allowed access to SOC */
	   public static final int  SMAP_REQ_CONTENT_EDIT_FAIL  = 230; 	/*Service Manager Request Content Edit Failed */
	   public static final int  SMAP_REQ_PUID_SEC_FAIL  = 231; 	/*Service Manager Request PUID Security Check Failed */
	   public static final int  SMAP_ACCESS_DENIED_PHONE_LIST  = 232; 	/*Phone blocked by CC in Service Manager List */
	   public static final int  SMAP_ACCESS_DENIED_SRVID_LIST  = 233; 	/*Service I.D. blocked by CC in Service Manager List*/
	   public static final int  AUTH_ID_REVOKED_IN_SERV  = 24; 	/*User ID Revoked in Service */
	   
	   public static final int  SMAP_PARM_ERROR  = 234; 	/*Invalid Service Manager Message Format - One or More Parameters Are Invalid */
	   public static final int SMAP_FORMAT_ERROR  = 236;    /* Access Denied due to Service Manager Message Format Error */
	   public static final int SMAP_ACCESS_PSV_ERROR  = 235; 	/*Task Error in Access Denied PSV*/
	   public static final int AUTH_ID_NOT_DEFINED = 4; /*User ID Not Defined */
	   public static final int SMAP_CHAP_ERROR = 237; /*Error response due to CHAP errors received from SM*/
	   public static final int AUTH_TOK_EXPIRED = 12; /*Password Token Expired */
	   public static final int AUTH_TOK_INVALID = 8; /*Password Token Invalid*/
	   public static final int AUTH_OK = 0; /*** Authentication successful */



	   /**
	    * RCO_ values describe where a code came from, which is what return_code holds in
	    * SmxSrvMgrResponse.
	    */
	   public static final int RCO_LIGAUTH = 1; /*	Return code originated at U2K LIGAUTH */
	   public static final int RCO_SERVMAN = 2; /*	Return code originated at servmgr */
	   public static final int RCO_COMMMGR = 3; /*	Return code originated at U2K CLIENT -- communications manager */
	   public static final int RCO_API = 4; /*	Return code originated at application programming interface (API) level */
	   public static final int RCO_APCS = 5; /*	Return code originated at APCS host */
	   public static final int RCO_THIRD_PARTY = 6; /*	Return code originated at interface for third party host */
	   
	   /**
	    * AUTH_GENL_ERROR is the only negative code, and status_code is a signed Byte, so -1 fits
	    * it directly.
	    */
	   public static final int  AUTH_GENL_ERROR = -1;
	   public static final int  AUTH_NON_EXPIRED_PW = 50;
	   public static final int AUTH_NEW_PSWD_INTERVAL = 2;
	   public static final int AUTH_MODIFIED_SESSTOKN = 112;
	   /**
	    * AUTH_STAT_SYNTAX (128) and AUTH_STAT_ERROR (255) do not fit a signed byte; a Byte holding
	    * these bits reads as -128 and -1, so compare with (status_code & 0xFF) or cast the
	    * constant to byte.
	    */
	   public static final int AUTH_STAT_SYNTAX = 128; 	/* SFH successfully processed a corrupted Inquiry Message			 */
	   public static final int AUTH_STAT_ERROR = 255;
 	   public static final int AUTH_CHALLENGE = 13;
	   public static final int AUTH_STAT_OK = 0; /****     Status Code Definitions *****/
	   public static final int AUTH_ID_TOK_NOT_ALLOW = 40; 	 /* Password Token not allowed for User Id */
	   public static final int AUTH_ID_REVOKED = 28; 	/* ID Revoked in SFH */
	   public static final int AUTH_ID_SUSPEND_IN_SERV = 25; 	/* ID Suspended IN SFH */
	   public static final int AUTH_POE_ACCESS_UNSUP = 26; 	 /* POE access not supported */

	public String reason_code;
	/**
	 * Byte boxes a signed value from -128 to 127, so values from 128 up, such as the SMAP_ codes,
	 * come back negative unless masked with & 0xFF.
	 */
	public Byte return_code;
	public Byte status_code;
	public Integer cm_rc;
	/**
	 * Stays null unless a failure supplies it; toString prints NULL for that case.
	 */
	public String cfg_failure_data = null;
	/**
	 * Fixed at 65535 bytes whatever the real reply size; response_length, not the array length,
	 * tells how many bytes are valid.
	 */
	public byte[] response_buffer = new byte[SmxData.SMX_MAX_RESPOSE_BUFFER_LEN];
	/**
	 * -1 means no response has been stored yet; it is not reset by clear_status or clear_buffer.
	 */
	public Integer response_length = -1;  /* length of response buffer */

	/**
	 * Resets the numeric codes to 0 and reason_code to an empty string, but leaves
	 * cfg_failure_data, response_length and the buffer untouched.
	 */
	public void clear_status() {
		cm_rc = 0;
		status_code = 0;
		return_code = 0;
		reason_code = "";
	}
	
	public void clear_buffer()
	{
    	// Zeroes all 65535 bytes on every call regardless of response_length, so old reply bytes
    	// cannot show through behind a shorter new reply.
    	Arrays.fill( response_buffer, (byte) 0 );
	}
	
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	// hashCode tells apart instances in logs; it is not a content digest.
    	sb.append("SmxResponse (" + hashCode() + ")\n");
    	// StringBuilder.append(Object) prints "null" for an unset boxed field, so toString works
    	// before clear_status has run.
    	sb.append("\tcm_rc: "); sb.append(cm_rc); sb.append("\n");
    	sb.append("\tstatus_code: "); sb.append(status_code); sb.append("\n");
    	sb.append("\treturn_code: "); sb.append(return_code); sb.append("\n");
    	sb.append("\treason_code: "); sb.append(reason_code); sb.append("\n");
    	sb.append("\tcfg_failure_data: ");
    	if(cfg_failure_data != null)
    		sb.append(cfg_failure_data);
    	else
    		sb.append("NULL");
    	sb.append("\n");
    	// The buffer contents are never printed, only its stated length.
    	sb.append("\tresponse_length: "); sb.append(response_length); sb.append("\n");
        return sb.toString();
    }
	
}
