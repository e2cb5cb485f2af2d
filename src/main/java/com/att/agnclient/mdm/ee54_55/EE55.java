/*
 * Parses a registration or unregistration response from a ByteBuffer into parameters of the
 * inherited response map, then returns a status code for the caller. parsePU walks two containers
 * in order: first 1000, with status, return, reason and device fields, then 2000, with an account
 * id. Each container starts with a two-byte length and a two-byte id, followed by items made of a
 * length byte, an id byte and data. The StatusCode, ReturnCode and ReasonCode enums turn item
 * bytes or strings into typed values. Parsing also stores the device id and the 2000 account id in
 * AppSettings, where EE54 reads them for later requests.
 */
package com.att.agnclient.mdm.ee54_55;

import com.att.agnclient.vpnAuthorization.AxlDec;
import android.util.Log;

import com.att.agnclient.mdm.MDMRsp;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxUtils;

import java.nio.ByteBuffer;

/*
*	EE55 - Mobility Management registration/unregistration response
*
*/
public class EE55 extends MDMRsp {

	public static final String TAG = "EE55";

	public static final short header = (short)0xee55;
	/* Container ID's */
	public static final short _1000 = (short)0x1000;
	public static final short _2000 = (short)0x2000;

	/* EE55 fields supported by this class */
	public static final byte STATUS_CODE = 1;
	public static final byte RETURN_CODE = 2;
	public static final byte ACTION_RESULTS_ARRAY = 3;
	public static final byte DVC_DEVICE_ID = 4;
	public static final byte DVC_STATUS_IND = 5;
	public static final byte DVC_AUTHORIZED_IND = 6;
	public static final byte REASON_CODE = 7;
	public static final byte SM_LUNAME = 8;
	/**
	 * Same value as RETURN_CODE, but this id is only matched inside the 2000 container. Item ids
	 * are therefore distinct only within one container.
	 */
	public static final byte DVC_ACCOUNT_ID = 2;

	public static enum StatusCode {
		FAILED ((byte) 0xff),
		SUCCESSFUL ((byte) 0x00);

		byte byte_code;

		private StatusCode(byte b) {
			byte_code = b;
			return;
		}

		/**
		 * Only 0x00 maps to SUCCESSFUL. 0xff and every other byte, including undefined ones, map
		 * to FAILED.
		 */
		public static StatusCode getStatusCode(byte status_code) {
			switch (status_code) {
				case (byte) 0x00:
					return SUCCESSFUL;

				case (byte) 0xff:
					return FAILED;

				default:
					return FAILED;
			}
		}
	};

	/**
	 * Each message begins with "but", so it continues a sentence rather than standing alone.
	 */
	public static enum ReturnCode {
		MRC_OK((byte)0x00, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_PARSING_ERROR((byte)0x01, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_SYNTAX_ERROR((byte)0x02, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_EDIT_ERROR((byte)0x03, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_USER_DVC_ACC_MISMATCH((byte)0x04, "but egistration was unsuccessful because the AT&T account of your network userID and your mobile device_id did not match."),
		MRC_STORAGE_ERROR((byte)0x05, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_PRN_READ_ERROR((byte)0x14, "but your network userID could not be found in the AT&T database. Please see FAQ-Q22 on how to resolve this issue."),
		MRC_PID_READ_ERROR((byte)0x15, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_ACC_READ_ERROR((byte)0x16, "but your network account could not be found in the AT&T database. Please see FAQ-Q22 on how to resolve this issue."),
		MRC_MDV_READ_ERROR_PRELOAD((byte)0x17, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDV_READ_ERROR((byte)0x18, "but a problem was encountered reading reading your mobile device profile. Please see FAQ-Q22 on how to resolve this issue."),
		MRC_MDV_CREATE_ERROR((byte)0x19, "but the server encountered a problem while creating a device profile for your mobile device. Please see FAQ-Q22 on how to resolve this issue."),
		MRC_DVC_STATUS_NOTAUTH((byte)0x1a, "but the device is configured to prevent you from dynamically registering your userID to this mobile device when accessing the AT&T network. Please contact your Administrator for help."),
		MRC_PID_INV_REG_VALUE((byte)0x1b, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_DVC_MAX_IDS_AUTH((byte)0x1c, "but no additional userIDs can register to use this device to access the AT&T network at this time. Please contact your Administrator for help if you think this is an error."),
		MRC_PMD_COUNT_ERROR((byte)0x1d, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_PMD_CREATE_ERROR((byte)0x1e, "but a problem was encountered while authorizing your network userID to access the AT&T network with this mobile device. Please see FAQ-Q22 on how to resolve this issue."),
		MRC_MDV_REREAD_ERROR((byte)0x1f, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDV_UPDATE_ERROR((byte)0x20, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDV_MDL_READ_ERROR((byte)0x21, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDV_MDL_CREATE_ERROR((byte)0x22, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDV_MDL_RESTORE_ERROR((byte)0x23, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDV_ALREADY_EXISTS((byte)0x24, "but a problem was encountered during the registration process because the device already exists in another account. Please confirm you are using the correct account or see FAQ-Q22 on how to resolve this issue."),
		MRC_MDV_COUNT_ERROR((byte)0x25, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDV_RESTORE_ERROR((byte)0x26, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_DVC_STATUS_NOTACTIVE((byte)0x27, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDC_READ_ERROR((byte)0x28, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDC_COMMUID_NOTFOUND((byte)0x29, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDC_ROW_ERROR((byte)0x2a, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDC_UPDATE_ERROR((byte)0x2b, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDC_STATE_ERROR((byte)0x2c, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDC_DEVICE_TOKEN_DNE((byte)0x2d, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDC_STORAGE_ERROR((byte)0x2e, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_MDV_DEVICE_ID_NOTFOUND((byte)0x2f, "but problems were encountered during this process. Please contact AT&T for assistance."),
		MRC_PRN_REG_ID_REQUIRED((byte)0x31, "but the registration process failed because your GCM Registration ID is missing."),
		MRC_ACC_UPDATE_ERROR((byte)0x32, "but problems were encountered during this process. Please contact AT&T for assistance."),
		/**
		 * This and CLIENT_INTERNAL_ERROR share code 0xff. getReturnCode returns the first match in
		 * declaration order, so a received 0xff always yields HOST_UNREACHABLE.
		 * CLIENT_INTERNAL_ERROR is reachable only by naming the constant directly.
		 */
		HOST_UNREACHABLE((byte)0xff, "but host is unreachable. Please ensure internet connection."),
		CLIENT_INTERNAL_ERROR((byte)0xff, "but no parsable status is returned from server.");

		byte byte_code;
		String message;

		private ReturnCode(byte b, String msg) {
			byte_code = b;
			message = msg;
			return;
		}

		public byte getByteCode() {
			return byte_code;
		}

		/**
		 * Linear scan over all constants. An undefined byte such as 0x30 (between 0x2f and 0x31)
		 * returns null, so a parsed RETURN_CODE parameter can be null.
		 */
		public static ReturnCode getReturnCode(byte return_code) {
			for (ReturnCode rc : ReturnCode.values()) {
				if (return_code == rc.getByteCode()) {
					return rc;
				}
			}
			return null;
		}
		
		public String getMessage() {
			return message;
		}
	};

	/**
	 * Matched in parsePU by constant name through valueOf, so the received text must equal a name
	 * exactly. The field holds only the descriptive text.
	 */
	public static enum ReasonCode {
		SVMMD20E("SQDATMGR   - PRN READ FAILED"),
		SVMMD21E("SQDATMGR   - PID READ FAILED"),
		SVMMD22E("SQDATMGR   - ACC READ FAILED"),
		SVMMD23I("SQDATMGR   - MD2 READ FAILED (INTERMEDIATE)"),
		SVMMD23E("SQDATMGR   - MD2 READ FAILED (PRE-LOAD)"),
		SVMMD24E("SQDATMGR   - MD2 READ FAILED "),
		SVMMD25E("SQDATMGR   - MD2 CREATE FAILED  "),
		SVMMD26E("           - MD2 DVC STATUS NOT AUTH "),
		SVMMD27E("SVMTPID    - PID INVALID DEV_REGISTRATION VALUE"),
		SVMMD28E("SVMTPID    - MD2 DVC MAX IDS REACHED"),
		SVMMD29E("SQDATMGR   - PMD COUNT FAILED "),
		SVMMD30E("SQDATMGR   - PMD CREATE FAILED "),
		SVMMD31E("SQDATMGR   - MD2 POST-CREATE READ FAILED (SNO) "),
		SVMMD32E("SQDATMGR   - MD2 UPDATE FAILED (SNO)"),
		SVMMD33E("SQDATMGR   - MD2-DEVICE-MDL READ FAILED "),
		SVMMD34E("SQDATMGR   - MD2-DEVICE-MDL CREATE FAILED"),
		SVMMD35E("SQDATMGR   - MD2-DEVICE-MDL RESTORE FAIL"),
		SVMMD36E("SQDATMGR   - MD2 EXISTS IN ANOTHER ACCT"),
		SVMMD37E("SQDATMGR   - MD2 COUNT ERROR (SNO) "),
		SVMMD40E("SQDATMGR   - MDC READ ERROR "),
		SVMMD41E("SQDATMGR   - MDC COMM_UID NOT FOUND "),
		SVMMD42E("SQDATMGR   - MDC ROW ERROR "),
		SVMMD43E("SQDATMGR   - MDC UPDATE ERROR  "),
		SVMMD44E("SQDATMGR   - MDC STATE ERROR "),
		SVMMD45E("SQDATMGR   - MDC DEVICE TOKEN NOTFOUND"),
		SVMMD46E("SQDATMGR   - MDC GETMAIN STORAGE ERROR"),
		SVMMD47E("SQDATMGR   - MD2 DEVICE_ID DNE"),;

		String reason;

		private ReasonCode(String r) {
			reason = r;
		}
	};

	/*
	 * Parse response
	 */
	@Override
    public int parsePU(ByteBuffer byteBuf, int length) throws Exception {
        // Item and container bounds come from the length fields inside the data. The length
        // argument is used only for the dump and log. Returns AXLDEC_RC_PROCESSING_ERROR or
        // AXLDEC_RC_TUNNEL_BEING_ESTABLISHED, depending on the parsed status.
        int return_value = 0;

        int len_l1, len_l2, len_item;
		int start_l1, start_l2;		/* position of container in data */
		int end_l1, end_l2;			/* end of container in data */

		int lpBuf = byteBuf.position();		/* start of item in data */
		// Used only to bound the trace dump below.
		int lpBuf_end = lpBuf + length;;	/* end of item in data */

		int a;

		byte arr[];
		byte asc[];
		byte id;

		String str = "ParseEE55";

		t.TRACE_DUMP("Mark EE55 Dump (" + length + " bytes):", byteBuf.array(), lpBuf,
				lpBuf_end - 1, true, true);

		eLog.writeLn(str, "ParseEE55ResponseItems:  lpBuf_len = " + length +
			", lpBuf_end = " + lpBuf_end, true);

		/* ----------------------------------------- */
		/* Parse the 1000 container                  */
		/* ----------------------------------------- */
		start_l1 = byteBuf.position();		/* save position */

		// The end is computed from start_l1, the position before this short, so the length
		// includes its own two bytes.
		len_l1 = byteBuf.getShort();		/* save len_l1 */
		end_l1 = start_l1 + len_l1;		/* save end = (start + len) of 1000 container */

		// The getShort inside this log call consumes the two-byte container id. Without it, the
		// first item would be read from the id bytes.
		eLog.writeLn(str, "ParseEE55ResponseItems:  1000_len = " + len_l1 +
			", 1000 = " + (int)byteBuf.getShort(), true);

		while (byteBuf.position() < end_l1) {
			// Masking yields 0..255, so a length byte of 0xff reads as 255, not -1.
			a = byteBuf.get() & 0xff;
			len_item = a;						/* ResponseItem Length */

			a = byteBuf.get() & 0xff;
			id = (byte)a;						/* ResponseItem ID */

			/* each response item has at least the length and ID bytes */
			if (len_item - 2 < 0) {				/* if length is too small */
				eLog.writeLn(str, "ParseEE55ResponseItems: "
					+ "Length too small (" + (int)len_item + ").", true);
				// Lengths 0 or 1 cannot cover the length and id bytes, so the whole parse stops
				// with an exception.
				throw new Exception("Corrupt SMX data encountered");
			}

			/* if clear data is zero length. */
			if (len_item - 2 == 0) {
				// A length of exactly 2 carries no data. Both header bytes were already consumed,
				// so the next item follows directly.
				continue;
			}
		
			/* read the Response Item data */
			arr = new byte[len_item - 2];
			// For bytes 03 01 00: the length is 3 and the id is STATUS_CODE, so arr holds one
			// byte, 0x00, which becomes SUCCESSFUL.
			byteBuf.get(arr);					/* advances the buffer position */

			/* process each type of data that we know about */
			switch(id) {
				case STATUS_CODE:
					// Only the first data byte is used; any further bytes are ignored.
					setParameter(id, StatusCode.getStatusCode(arr[0]));
					eLog.writeLn(str, "STATUS_CODE = " + StatusCode.getStatusCode(arr[0]), false);
					break;

				case RETURN_CODE:
					setParameter(id, ReturnCode.getReturnCode(arr[0]));
					eLog.writeLn(str, "RETURN_CODE = " + ReturnCode.getReturnCode(arr[0]), false);
					break;

				case ACTION_RESULTS_ARRAY:
					asc = new byte[len_item - 2];
					// SmxUtils.copy_ebc2asc converts len_item - 2 bytes one for one. The string is
					// then built with the platform default charset.
					SmxUtils.copy_ebc2asc(asc, arr, len_item - 2);
					setParameter(id, new String(asc));
					eLog.writeLn(str, "ACTION_RESULTS = " + new String(asc), false);
					break;

				case DVC_DEVICE_ID:
					asc = new byte[len_item - 2];
					SmxUtils.copy_ebc2asc(asc, arr, len_item - 2);
					setParameter(id, new String(asc));
					// Persisted so that EE54 sends it as DEVICE_ID through
					// AppSettings.getMDMDeviceId in later requests.
					AppSettings.setMDMDeviceId(new String(asc));
					eLog.writeLn(str, "DEVICE_ID = " + new String(asc), false);
					break;

				case DVC_STATUS_IND:
					asc = new byte[len_item - 2];
					SmxUtils.copy_ebc2asc(asc, arr, len_item - 2);
					String gotit = new String(asc);
					setParameter(id, gotit);
					eLog.writeLn(str, "DVC_STATUS = " + new String(asc), false);
					break;

				case REASON_CODE:
					asc = new byte[len_item - 2];
					SmxUtils.copy_ebc2asc(asc, arr, len_item - 2);
					try {
						// valueOf throws for any unknown name or one with surrounding spaces. The
						// exception is caught here, so REASON_CODE is left unset and parsing
						// continues.
						setParameter(id, ReasonCode.valueOf(new String(asc)));
                    } catch(Exception e) {
						e.fillInStackTrace();
					}
					eLog.writeLn(str, "REASON_CODE = " + new String(asc), false);
					break;

				default:
					// DVC_AUTHORIZED_IND and SM_LUNAME have no case and end up here too, so they
					// are logged but not stored.
					eLog.writeLn(str, "ParseEE55ResponseItems ignored Response Item ID: " + String.format("%02X", id), false);
			} /* switch(id) 1000 container */
		} /* while 1000 */

		/* ----------------------------------------- */
		/* Parse the 2000 container                  */
		/* ----------------------------------------- */
		start_l2 = byteBuf.position();		/* save position */

		// Read at whatever position the 1000 loop stopped, so the 2000 container is expected to
		// follow it immediately.
		len_l2 = byteBuf.getShort();		/* save len_l2 */
		end_l2 = start_l2 + len_l2;		/* save end = (start + len) of 2000 container */

		// As in the 1000 container, this getShort consumes the container id and must stay.
		eLog.writeLn(str, "ParseEE55ResponseItems:  2000_len = " + (int)len_l2 +
			", 2000 = " + (int)byteBuf.getShort(), true);

		while (byteBuf.position() < end_l2) {
			a = byteBuf.get() & 0xff;
			len_item = a;						/* ResponseItem Length */

			a = byteBuf.get() & 0xff;
			id = (byte)a;						/* ResponseItem ID */

			/* each response item has at least the length and ID bytes */
			if (len_item - 2 < 0) {				/* if length is too small */
				eLog.writeLn(str, "ParseEE55ResponseItems: "
					+ "Length too small (" + (int)len_item + ").", true);
				throw new Exception("Corrupt SMX data encountered");
			}

			/* if clear data is zero length. */
			if (len_item - 2 == 0) {
				continue;
			}
		
			/* read the Response Item data */
			arr = new byte[len_item - 2];
			byteBuf.get(arr);					/* advances the buffer position */

			/* process each type of data that we know about */
			switch(id) {
				case DVC_ACCOUNT_ID:
					asc = new byte[len_item - 2];
					SmxUtils.copy_ebc2asc(asc, arr, len_item - 2);
					// Kept in AppSettings only: key 2 of the map holds the return code.
					// This value is saved so that later register and unregister requests prefer it
					// as ACCOUNT_ID.
					AppSettings.setEE552000Id(new String(asc));
					Log.d("yw", "got 2000 id is: " + new String(asc));
					eLog.writeLn(str, "2000_ACCOUNT_ID = " + new String(asc), false);
					break;

				default:
					eLog.writeLn(str, "ParseEE55ResponseItems ignored Response Item ID: " + String.format("%02X", id), false);
			} /* switch(id) 2000 container */
		} /* while 2000 */

		// Only an explicit FAILED status gives the processing error. A SUCCESSFUL or missing
		// status gives AXLDEC_RC_TUNNEL_BEING_ESTABLISHED, and the return code is not considered.
		return_value = getParameter(STATUS_CODE) != null && (StatusCode)getParameter(STATUS_CODE) == StatusCode.FAILED ? AxlDec.AXLDEC_RC_PROCESSING_ERROR : AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED;

		return return_value;
    } /* ParseEE55ResponseItems() */
}
