package com.att.agnclient.vpnAuthorization;

/**
 * \brief represents a serialized response which has been received from the authorizer and is about to be deserialized
 */



public class SmxSrvMgrResponse{

	/**
	 * Same fields as SmxResponse, but as unboxed primitives with a fixed-size reason field.
	 */
	int cm_rc;
	byte status_code;
	byte return_code; /* origin of the return code */ 
	/**
	 * Exactly 10 bytes with no length field; a shorter message is padded and a longer one cannot
	 * be held.
	 */
	byte reason_code[] = new byte[10]; /* <=10 bytes error message */
	
}
