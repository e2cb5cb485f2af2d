/*
 * Parses a response unit whose body is a series of sub-units, each with a two-byte length that
 * counts its four-byte header, followed by a two-byte identifier. parsePU dispatches the 0x1000
 * and 0x2000 sub-units to private item parsers and skips any other identifier. Those parsers read
 * one-byte-length items and store decoded values in the inherited parameter map through
 * setParameter: enums for codes, ints for counts, and Strings converted with copy_ebc2asc. Tag
 * numbers overlap between the two groups, so the same map key can be written by either one, e.g.
 * 0x04 is both COMMAND_UUID_LT and ENCRYPTION_IND_LT.
 */
package com.att.agnclient.mdm.bb54_55;

import com.att.agnclient.vpnAuthorization.AxlDec;
import com.att.agnclient.mdm.MDMRsp;
import com.att.agnclient.vpnAuthorization.SmxUtils;

import java.nio.ByteBuffer;

public class BB55 extends MDMRsp {
	
	public final static short HEADER = (short) 0xBB55;
	
	/**
	 * Sub-unit identifiers that parsePU dispatches on.
	 */
	public final static short DYNAMIC_ITEMS_1000 = (short) 0x1000;
	public final static short DYNAMIC_ITEMS_2000 = (short) 0x2000;
	
	/**
	 * Item tags of the 0x1000 group.
	 */
	public final static byte STATUS_CODE_LT = (byte) 0x01;
	public final static byte RETURN_CODE_LT = (byte) 0x02;
	public final static byte COMMAND_TYPE_LT = (byte) 0x03;
	public final static byte COMMAND_UUID_LT = (byte) 0x04;
	/**
	 * Item tags of the 0x2000 group; they reuse the numbers 0x01 to 0x08.
	 */
	public final static byte DEVICE_ID_2000_LT = (byte) 0x01;
	public final static byte ACCOUNT_ID_2000_LT = (byte) 0x02;
	public final static byte ANDROID_ID_2000_LT = (byte) 0x03;
	public final static byte ENCRYPTION_IND_LT = (byte) 0x04;
	public final static byte DISABLE_CAMERA_LT = (byte) 0x05;
	public final static byte PSWD_ENABLED_LT = (byte) 0x06;
	public final static byte ALPHA_NUMERIC_LT = (byte) 0x07;
	public final static byte COMPLEX_PSWD_LT = (byte) 0x08;
	public final static byte MIN_PSWD_LEN_LT = (byte) 0x09;
	public final static byte MIN_LTRS_REQ_LT = (byte) 0x0A;
	public final static byte MIN_LC_LTRS_REQ_LT = (byte) 0x0B;
	public final static byte MIN_NON_LTRS_REQ_LT = (byte) 0x0C;
	public final static byte MIN_DIGITS_REQ_LT = (byte) 0x0D;
	public final static byte MIN_SYMBOLS_REQ_LT = (byte) 0x0E;
	public final static byte MIN_UC_LTRS_REQ_LT = (byte) 0x0F;
	public final static byte PSWD_HISTORY_GENS_LT = (byte) 0x10;
	public final static byte MAX_INV_ATTEMPTS_LT = (byte) 0x11;
	public final static byte MAX_INACT_LOCK_LT = (byte) 0x12;
	public final static byte PSWD_EXP_INTERVAL_LT = (byte) 0x13;
	/**
	 * These are also 0x1000 group tags, handled by ParseBB55x1000 despite being declared here.
	 */
	public final static byte DVC_DEVICE_ID_LT = (byte) 0x05;
	public final static byte DVC_REGISTRATION_ID_LT = (byte) 0x06;
	public final static byte ADMIN_ID_LT = (byte) 0x07;
	public final static byte DVC_GCM_PROJECT_ID_LT = (byte) 0x08;
	
	public BB55() {}
	
	@SuppressWarnings("deprecation")
	@Override
	public int parsePU(ByteBuffer rdBuf, int lengthPU) throws Exception {
		
		// lengthPU bounds the walk; it is counted from the current position.
		int end		   = rdBuf.position() + lengthPU;
		int eofReached = 0;
		
		/* skip through LLIDs in the body portion 
		 * PUs at this level are made up of: 
		 * 		(1) a total length (including this field)
		 * 		(2) an LTI (which dictates the content).  This is
		 * 	    followed by zero or more of the following PUs.
	     */
	    
		while (eofReached == 0 && rdBuf.position() < end) {
	    	
			int pos 	= rdBuf.position();
			short length = rdBuf.getShort();
			short ident  = rdBuf.getShort();
			
			// nLength is the body size after the four-byte header, e.g. a length of 0x0010 leaves
			// 12 bytes for the group parser.
			int nLength =  length - 4;
			
			// A length of 4 or less sets eofReached, and the continue re-tests the loop condition,
			// which then ends the walk.
			if (nLength <= 0) 
				eofReached = 1;
			else 
				eofReached = 0;
			
			if (eofReached != 0) {
				eLog.writeLn("ParseBB55", "ERROR:  Zero or negative length in LT", true);
				continue;
			}
	    	
	    	eLog.writeLn("ParseBB55", "ParseBB55: pos = " + pos + " length = " + length + ", ident = " + String.format("%04X", ident), false);     
	    	
	    	switch (ident) {
	    	case DYNAMIC_ITEMS_1000: //0x1000
	    		/*
		    	 * Variable length dynamic length PU starts at 0x1000
		    	 */
	    		ParseBB55x1000(this, rdBuf, nLength);
	    		
	    		break;
	    	case DYNAMIC_ITEMS_2000: //0x2000
	    		ParseBB55x2000(this, rdBuf, nLength);
	    		
	    		break;
	    	default:
	    		// ignore unexpected LTIs
	    		eLog.writeLn(String.format("ParseBB55 ignored LLID %04X and skipped %d bytes.", ident, nLength), true);
	    		// An unknown sub-unit is skipped by advancing past its body, so the next header is
	    		// read at the right place.
	    		rdBuf.position(rdBuf.position() + nLength);
	    		
	    		break;
	    	}
	    }
	    // This is the only return, so the same code is returned for every parse that does not
	    // throw; corrupt items surface as exceptions from the item parsers.
	    return AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED;
	}

	
	/*****************************************************************************

	NAME:	   ParseBB55x1000

	DESCRIPTION:  
	This function parses all response items of the 0x1000 group in the following format.
	Item Format:
	   ---------------------
	   | Len | ID | DATA |
	   ---------------------
	Len(1 byte)   : Indicates entire item length including the length and ID bytes
	ID(1 byte)    : Indicates the response item
	DATA(n bytes) : The data of this item
	******************************************************************************/
	private void ParseBB55x1000(BB55 response, ByteBuffer byteBuffer, int length) throws Exception
	{            
	    // The walk ends at the position plus the given body length; each item consumes its own
	    // length bytes.
	    int lpBuf_len 		   = length;
	    int lpBuf_end          = byteBuffer.position() + (int)length ;  
	    int len;
	    int id;
	    
	    eLog.writeLn("ParseBB55x1000", "ParseBB55ResponseItems:  lpBuf_len = " + lpBuf_len + ", lpBuf_end = " + lpBuf_end, true);
	    
	    while (byteBuffer.position() < lpBuf_end)                          
	    {                                                                              
	        int nPU_start = byteBuffer.position();    
	        
	        // The length is masked to 0..255, while id stays a sign-extended byte; all tags
	        // handled here are small positive values.
	        len = byteBuffer.get() & 0x000000FF;
	        id  = byteBuffer.get();
	        
	        eLog.writeLn("ParseBB55x1000", "ParseResponseItems x1000: pos = " + nPU_start + " len = " + len + ", id = " + String.format("%02X", (short) id & 0x00FF), false);    

	        // Each length counts its own byte and the id byte, so a length of 0 or 1 is rejected
	        // as corrupt and the exception propagates out of parsePU.
	        if ((len -= 2) < 0)                                                                                          
	        {                                                                       
	            eLog.writeLn("ParseBB55x1000", "ParseBB55ResponseItems x1000: Length too small (" + (len + 2) + ").", true);                                                                                                              

	            // Let caller know that we have a problem
	            throw new Exception("Corrupt SMX data encountered");
	        }																			
	        
	        // A length of exactly 2 carries no data, so nothing is stored for that id.
	        if (len == 0) {
	        	continue;
	        }	        
	        
	        byte[] payload = new byte[len];
	        // The payload is read before the switch, so unknown ids are skipped simply by falling
	        // through to the default case.
	        byteBuffer.get(payload);
	        
	        switch(id) {
	        case STATUS_CODE_LT:
	        	// Only the first data byte is used; a byte that is neither 0x00 nor 0xFF stores
	        	// null.
	        	response.setParameter((byte)id, StatusCode.getStatusCode(payload[0]));
	        	eLog.writeLn("ParseBB55x1000", "BB55 STATUS_CODE = "+StatusCode.getStatusCode(payload[0]), false);	
	        	break;
	        case RETURN_CODE_LT:
	        	response.setParameter((byte)id, ReturnCode.getReturnCode(payload[0]));
	        	eLog.writeLn("ParseBB55x1000", "BB55 RETURN_CODE = "+ReturnCode.getReturnCode( payload[0]), false);	
	        	break;
	        case COMMAND_TYPE_LT:
	        	// An unknown command code stores null, which BB54 checks before echoing the type
	        	// back.
	        	response.setParameter((byte)id, CommandType.getCommandType(payload[0]));
	        	eLog.writeLn("ParseBB55x1000", "BB55 COMMAND_TYPE = "+CommandType.getCommandType(payload[0]), false);	
	        	break;
	        case COMMAND_UUID_LT:
	        	// String items are converted over the full data length and decoded with the
	        	// platform default charset by new String.
	        	byte[] commandUUID = new byte[len];
	        	SmxUtils.copy_ebc2asc(commandUUID, payload, len);
	        	response.setParameter((byte)id, new String(commandUUID));
	        	eLog.writeLn("ParseBB55x1000", "BB55 COMMAND_UUID = "+new String(commandUUID), false);	
	        	break;
	        case DVC_DEVICE_ID_LT:
	        	byte[] deviceID = new byte[len];
	        	SmxUtils.copy_ebc2asc(deviceID, payload, len);
	        	response.setParameter((byte)id, new String(deviceID));
	        	eLog.writeLn("ParseBB55x1000", "BB55 DEVICE_ID = "+new String(deviceID), false);	
	        	break;
	        case DVC_REGISTRATION_ID_LT:
	        	byte[] registrationID = new byte[len];
	        	SmxUtils.copy_ebc2asc(registrationID, payload, len);
	        	response.setParameter((byte)id, new String(registrationID));
	        	eLog.writeLn("ParseBB55x1000", "BB55 REGISTRATION_ID = "+new String(registrationID), false);	
	        	break;	
	        case ADMIN_ID_LT:
	        	byte[] adminID = new byte[len];
	        	SmxUtils.copy_ebc2asc(adminID, payload, len);
	        	response.setParameter((byte)id, new String(adminID));
	        	eLog.writeLn("ParseBB55x1000", "BB55 ADMIN_ID = "+new String(adminID), false);	
	        	break;
	        case DVC_GCM_PROJECT_ID_LT:
	        	byte[] sPid = new byte[len];
	        	SmxUtils.copy_ebc2asc(sPid, payload, len);
	        	response.setParameter((byte)id, new String(sPid));
	        	eLog.writeLn("ParseBB55x1000", "BB55 DVC_GCM_PROJECT_ID_LT = "+new String(sPid), false);	
	        	break;	
	            default:
	            	eLog.writeLn("ParseBB55x1000", "ParseBB55ResponseItems x1000 ignored Response Item ID: " + String.format("%02X", (byte) id), false); 
	            	break;
	        }
	    }
	}
	
	
	/*****************************************************************************

	NAME:	   ParseBB55x2000

	DESCRIPTION:  
	This function parses all response items of the 0x2000 group in the following format.
	Item Format:
	   ---------------------
	   | Len | ID | DATA |
	   ---------------------
	Len(1 byte)   : Indicates entire item length including the length and ID bytes
	ID(1 byte)    : Indicates the response item
	DATA(n bytes) : The data of this item
	******************************************************************************/
	private void ParseBB55x2000(BB55 response, ByteBuffer byteBuffer, int length) throws Exception
	{            
	    // Same item framing and error handling as ParseBB55x1000, but with the 0x2000 tag set.
	    int lpBuf_len 		   = length;
	    int lpBuf_end          = byteBuffer.position() + (int)length ;  
	    int len;
	    int id;
	    
	    eLog.writeLn("ParseBB55x2000", "ParseBB55ResponseItems x2000:  lpBuf_len = " + lpBuf_len + ", lpBuf_end = " + lpBuf_end, true);
	    
	    while (byteBuffer.position() < lpBuf_end)                          
	    {                                                                              
	        int nPU_start = byteBuffer.position();    
	        
	        len = byteBuffer.get() & 0x000000FF;
	        id  = byteBuffer.get();
	        
	        eLog.writeLn("ParseBB55x2000", "ParseResponseItems x2000: pos = " + nPU_start + " len = " + len + ", id = " + String.format("%02X", (short) id & 0x00FF), false);    

	        if ((len -= 2) < 0)                                                                                          
	        {                                                                       
	            eLog.writeLn("ParseBB55ResponseItems x2000: Length too small (" + (len + 2) + ").", true);                                                                                                              

	            // Let caller know that we have a problem
	            throw new Exception("Corrupt SMX data encountered");
	        }																			
	        
	        if (len == 0) {
	        	continue;
	        }	        
	        
	        byte[] payload = new byte[len];
	        byteBuffer.get(payload);
	        
	        switch(id) {
	        // The first three tags are consumed and only logged; nothing is stored for them.
	        case DEVICE_ID_2000_LT:
	        	eLog.writeLn("ParseBB55x2000", "BB55 DEVICE_ID_2000", false);	
	        	break;
	        case ACCOUNT_ID_2000_LT:
	        	eLog.writeLn("ParseBB55x2000", "BB55 ACCOUNT_ID_2000", false);	
	        	break;
	        case ANDROID_ID_2000_LT:
	        	eLog.writeLn("ParseBB55x2000", "BB55 ANDROID_ID_2000", false);	
	        	break;
	        // Flag-like items are stored as converted Strings, not as booleans.
	        case ENCRYPTION_IND_LT:
	        	byte[] encryption = new byte[len];
	        	SmxUtils.copy_ebc2asc(encryption, payload, len);
	        	response.setParameter((byte)id, new String (encryption));
	        	eLog.writeLn("ParseBB55x2000", "BB55 ENCRYPTION_INT = "+new String (encryption), false);	
	        	break;
	        case DISABLE_CAMERA_LT:
		    	byte[] disableCamera = new byte[len];
	        	SmxUtils.copy_ebc2asc(disableCamera, payload, len);
	        	response.setParameter((byte)id, new String (disableCamera));
	        	eLog.writeLn("ParseBB55x2000", "BB55 DISABLE_CAMERA = "+new String (disableCamera), false);	
	        	break;
	        case PSWD_ENABLED_LT:	
	        	byte[] passwordEnabled = new byte[len];
	        	SmxUtils.copy_ebc2asc(passwordEnabled, payload, len);
	        	response.setParameter((byte)id, new String (passwordEnabled));
	        	eLog.writeLn("ParseBB55x2000", "BB55 PSWD_ENABLED = "+new String (passwordEnabled), false);	
	        	break;
	        case ALPHA_NUMERIC_LT:	
	        	byte[] alphaNumeric = new byte[len];
	        	SmxUtils.copy_ebc2asc(alphaNumeric, payload, len);
	        	response.setParameter((byte)id, new String (alphaNumeric));
	        	eLog.writeLn("ParseBB55x2000", "BB55 ALPHA_NUMERIC = "+new String (alphaNumeric), false);	
	        	break;
	        case COMPLEX_PSWD_LT:
	        	byte[] complexPswd = new byte[len];
	        	SmxUtils.copy_ebc2asc(complexPswd, payload, len);
	        	response.setParameter((byte)id, new String (complexPswd));
	        	eLog.writeLn("ParseBB55x2000", "BB55 COMPLEX_PSWD = "+new String (complexPswd), false);	
	        	break;
	        case MIN_PSWD_LEN_LT:	
	        	// Count items are read as unsigned single bytes, so 0xC8 becomes 200.
	        	int iMinPswdLen = payload[0] & 0xFF;
	        	response.setParameter((byte)id, iMinPswdLen);
	        	eLog.writeLn("ParseBB55x2000", "BB55 MIN_PSWD_LEN = "+iMinPswdLen, false);	
	        	break;
	        case MIN_LTRS_REQ_LT:	
	        	int iMinLtrsReq = payload[0] & 0xFF;
	        	response.setParameter((byte)id, iMinLtrsReq);
	        	eLog.writeLn("ParseBB55x2000", "BB55 MIN_LTRS_REQ = "+ iMinLtrsReq, false);	
	        	break;
	        case MIN_LC_LTRS_REQ_LT:
	        	int iMinLcLtrsReq = payload[0] & 0xFF;
	        	response.setParameter((byte)id, iMinLcLtrsReq);
	        	eLog.writeLn("ParseBB55x2000", "BB55 MIN_LC_LTRS_REQ = "+ iMinLcLtrsReq, false);	
	        	break;
	        case MIN_NON_LTRS_REQ_LT:	
	        	int iMinNonLtrsReq = payload[0] & 0xFF;
	        	response.setParameter((byte)id, iMinNonLtrsReq);
	        	eLog.writeLn("ParseBB55x2000", "BB55 MIN_NON_LTRS_REQ = "+ iMinNonLtrsReq, false);	
	        	break;
	        case MIN_DIGITS_REQ_LT:	
	        	int iMinDigitsLen = payload[0] & 0xFF;
	        	response.setParameter((byte)id, iMinDigitsLen);
	        	eLog.writeLn("ParseBB55x2000", "BB55 MIN_DIGITS_REQ = "+ iMinDigitsLen, false);	
	        	break;
	        case MIN_SYMBOLS_REQ_LT:	
	        	int iMinSymbolsReq = payload[0] & 0xFF;
	        	response.setParameter((byte)id, iMinSymbolsReq);
	        	eLog.writeLn("ParseBB55x2000", "BB55 MIN_SYMBOLS_REQ = "+ iMinSymbolsReq, false);	
	        	break;
	        case MIN_UC_LTRS_REQ_LT:
	        	int iMinUcLtrsReq = payload[0] & 0xFF;
	        	response.setParameter((byte)id, iMinUcLtrsReq);
	        	eLog.writeLn("ParseBB55x2000", "BB55 MIN_UC_LTRS_REQ = "+ iMinUcLtrsReq, false);	
	        	break;
	        case PSWD_HISTORY_GENS_LT:	
	        	int iPswdHistory = payload[0] & 0xFF;
	        	response.setParameter((byte)id, iPswdHistory);
	        	eLog.writeLn("ParseBB55x2000", "BB55 RSWD_HISTORY_GENS = "+ iPswdHistory, false);	
	        	break;
	        case MAX_INV_ATTEMPTS_LT:
	        	int iInvAttempts = payload[0]  & 0xFF;
	        	response.setParameter((byte)id, iInvAttempts);
	        	eLog.writeLn("ParseBB55x2000", "BB55 MAX_INV_ATTEMPTS = "+ iInvAttempts, false);	
	        	break;
	        case MAX_INACT_LOCK_LT:
	        	// Two-byte items are big-endian unsigned, e.g. 0x01 0x2C becomes 300.
	        	int iInvActLocks = (payload[0] & 0XFF)  << 8 | (payload[1] & 0XFF);
	        	response.setParameter((byte)id, iInvActLocks);
	        	eLog.writeLn("ParseBB55x2000", "BB55 MAX_INACT_LOCK = "+ iInvActLocks, false);	
	        	break;
	        case PSWD_EXP_INTERVAL_LT:	
	        	int iExpInterval = (payload[0] & 0XFF) << 8 | (payload[1] & 0XFF);
	        	response.setParameter((byte)id, iExpInterval);
	        	eLog.writeLn("ParseBB55x2000", "BB55 PSWD_EXP_INTERVAL = "+ iExpInterval, false);	
	        	break;
	            default:
	            	eLog.writeLn("ParseBB55x2000", "ParseBB55ResponseItems x2000 ignored Response Item ID: " + String.format("%02X", (byte) id),false); 
	            	break;
	        }
	    }
	}
	
	public static enum ReturnCode {
		COMM_UUID_NOT_FOUND((byte)0x01),
		DEVICE_ID_MISMATCH((byte)0x02);

		private byte byteCode;

		ReturnCode(byte byteCode) {
			this.byteCode = byteCode;
		}

		public byte getByteCode() {
			return this.byteCode;
		}
		
		/**
		 * A linear search over the values returns null for codes with no constant.
		 */
		public static ReturnCode getReturnCode(byte byteCode) {
			for(ReturnCode returnCode : ReturnCode.values()) {
				if(returnCode.getByteCode() == byteCode)
					return returnCode;
			}
			return null;
		}
	}
	
	public static enum StatusCode {
		SUCCESSFUL((byte)0x00),
		FAILED((byte)0xFF);

		private byte byteCode;

		StatusCode(byte byteCode) {
			this.byteCode = byteCode;
		}
		
		/**
		 * Case -1 is the byte 0xFF, so 0xFF maps to FAILED, 0x00 to SUCCESSFUL, and every other
		 * byte to null.
		 */
		public static StatusCode getStatusCode(byte byteCode) {
			switch (byteCode) {
			case (byte) -1:
				return StatusCode.FAILED;
				
			case (byte) 0:
				return StatusCode.SUCCESSFUL;
			default:
				return null;				
			}
		}
	}
	
	public static enum CommandType {
		DEVICE_LOCK((byte)0x01),
		CLEAR_PASSCODE((byte)0x02),
		WIPE_ERASE_DEVICE_INTERNAL((byte)0x03),
		WIPE_ERASE_DEVICE_INTERNAL_EXTERNAL((byte)0x04),
		DISCONNECT_VPN((byte)0x05),
		DISCONNECT_DEACTIVATE_VPN((byte)0x06),
		UNREGISTER_DEVICE_FROM_GCM((byte)0x07);

		private byte byteCode;

		CommandType(byte byteCode) {
			this.byteCode = byteCode;
		}

		public byte getByteCode() {
			return this.byteCode;
		}
		
		/**
		 * Codes 0x01 to 0x07 map to their constants, and any other code returns null.
		 */
		public static CommandType getCommandType(byte byteCode) {
			for(CommandType commandType : CommandType.values()) {
				if(commandType.getByteCode() == byteCode)
					return commandType;
			}
			return null;
		}
	}
}
