/*
 * Builds a device registration, update or unregistration request as a set of numbered fields, then
 * serializes it into a length-prefixed binary packet. A caller first calls one of
 * buildReqToRegister, buildReqToUpdate or buildReqToUnregister. Each fills the inherited request
 * map from its arguments, AppSettings and a NetworkConnectionController, and buildPU then writes
 * that map into a ByteBuffer. Register and unregister share buildReq and differ only in the action
 * code, while update has its own smaller field set. In register and unregister, ACCOUNT_ID prefers
 * the account id that EE55 saved from an earlier response's 2000 container.
 */
package com.att.agnclient.mdm.ee54_55;

import android.util.Log;

import com.att.agnclient.home.NetworkConnectionController;
import com.att.agnclient.mdm.MDMReq;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxUtils;
import com.att.wificlient.AGNCApp;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/*
*	EE54 - Mobility Management device registration request
*
*/
public class EE54 extends MDMReq {
	private static final String TAG = "EE54";

	/**
	 * Written by buildPU right after the overall length placeholder, ahead of the 1000 container.
	 */
	public static final short HEADER = (short)0xee54;

	/* Container ID's */
	public static final short _1000 = 0x1000;

	/* EE54 fields supported by this class */
	public static final byte ACCOUNT_ID = 4;
	/**
	 * The byte constants are field ids. They are used as keys in the request map and written as
	 * the id byte of each serialized item.
	 */
	public static final byte BASE64_UC_TIME_LT = 15;
	public static final byte DEVICE_ID = 2;
	public static final byte DEVICE_TYPE = 5;
	public static final byte IMEI_INFO = 7;
	public static final byte REGISTRATION_ID = 6;
	public static final byte SERIAL_NUMBER = 8;
	public static final byte DVC_MAC_ADDRESS = 9;
	public static final byte DVC_PHONE_NUM = 10;
	public static final byte DVC_VERSION_INFO = 11;
	public static final byte DVC_PROD_INFO = 13;
	public static final byte DVC_ANDROID_ID = 14;
	public static final byte SM_AUTH_ID = 3;
	public static final byte REQUESTER_ACCT_LT = 33;
	public static final byte REQUESTER_USERID_LT = 34;
	public static final byte REQUESTING_CLIENT = 36;
	public static final String REQUESTING_CLIENT_CONTENT = "1";
	public static final byte REQUESTER_ENTERED_ID_LT = 38;
	public static final String DVC_PROD_INFO_CONTENT = "ANDROID";
	/**
	 * Field id 1, which carries one of the ActionFlag codes. The value 1 here is the id, not
	 * REGISTER_DEVICE's code.
	 */
	static final byte ACTION_FLAG = 1;
	public static final byte CLIENT_HOSTNAME = 35;

	/**
	 * Codes stored under ACTION_FLAG. They are stored as a Byte, so buildPU emits each as a
	 * three-byte item.
	 */
	enum ActionFlag {
		REGISTER_DEVICE ((byte) 0x01),
		UPDATE_DEVICE ((byte) 0x06),
		UNREGISTER_DEVICE ((byte) 0x05);
		
		byte byte_code;
		
		private ActionFlag(byte b) {
			byte_code = b;
		}

		public byte getByteCode() {
			return byte_code;
		}
	};

	/**
	 * Created once per request object; it supplies the IMEI, serial number, MAC address, phone
	 * number and Android id read in buildReq.
	 */
	private NetworkConnectionController ncc;

	/*
	 * Initialize request packet
	 */
	public EE54() {
		super();
		reqTag = TAG;
		ncc = new NetworkConnectionController();
	}

	/**
	 * Shared by register and unregister. It derives the account and user parts, then puts every
	 * field under its id in the request map. Register and unregister calls differ only in
	 * action_flag.
	 */
	private void buildReq(String smAuthId, String acct, String uid, String regId, byte action_flag) {
		Log.d(TAG, "buildReq: sm_auth_id: " + smAuthId + " acct: " + acct + " uid: " + uid + " reg_id: " + regId + " action_flag: (byte)" + action_flag);
		String sm_auth_acct;			/* Formatted as account_number */
		String sm_auth_uid;				/* Formatted as uid */

		/* Set sm_auth_acct and sm_auth_uid */
		if (smAuthId.isEmpty()) {
			/* Compose smAuthId from acct and uid */
			sm_auth_acct = acct;
			sm_auth_uid = uid;
			smAuthId = sm_auth_acct + "." + sm_auth_uid;
		} else {
			/* Get sm_auth_acct and sm_auth_uid from smAuthId */
			String[] vals = smAuthId.split("\\.");
			// A well-formed id such as "123.abc" gives account "123" and user "abc". An id with no
			// dot or with two dots, such as "1.2.3", splits into 1 or 3 parts, so the acct and uid
			// arguments are used instead while smAuthId is still sent unchanged.
			if (vals.length == 2) {
				sm_auth_acct = vals[0];
				sm_auth_uid = vals[1];
			} else {
				/* Wrong format */
				sm_auth_acct = acct;
				sm_auth_uid = uid;
			}	
		}
		Log.d(TAG, "buildReq: sm_auth_acct: " + sm_auth_acct + " sm_auth_id: " + smAuthId + " sm_auth_uid: " + sm_auth_uid);

		// The account id saved by EE55 from a previous response, read here so that it can override
		// the parsed account below.
		String ee_id_2000 = AppSettings.getEE552000Id();
		Log.d(TAG, "saved 2000 id is: " + ee_id_2000);

		/* ACTION_FLAG */
		Log.d(TAG, "Setting ACTION_FLAG: " + action_flag);
		// The byte argument is boxed as a Byte, which buildPU writes as a single value byte rather
		// than as text.
		request.put(ACTION_FLAG, action_flag);

		/* DEVICE_ID */
		Log.d(TAG, "Setting DEVICE_ID: " + AppSettings.getMDMDeviceId());
		request.put(DEVICE_ID, AppSettings.getMDMDeviceId());

		/* SM_AUTH_ID */
		Log.d(TAG, "Setting SM_AUTH_ID: " + smAuthId);
		request.put(SM_AUTH_ID, smAuthId);

		/* ACCOUNT_ID */
		Log.d(TAG, "Setting ACCOUNT_ID: " + ((ee_id_2000.isEmpty()) ? sm_auth_acct : ee_id_2000));
		// A non-empty saved id wins; otherwise the account part of smAuthId is sent.
		request.put(ACCOUNT_ID, ((ee_id_2000.isEmpty()) ? sm_auth_acct : ee_id_2000));

		/* DEVICE_TYPE */
		Log.d(TAG, "Setting DEVICE_TYPE: " + AppSettings.getDeviceType().getByteCode());
		request.put(DEVICE_TYPE, AppSettings.getDeviceType().getByteCode());

		/* REGISTRATION_ID */
		if (!regId.isEmpty()) {
			// Optional fields are added only when non-empty, so a missing value omits the item
			// entirely instead of sending a zero-length one.
			Log.d(TAG, "Setting REGISTRATION_ID: " + regId);
			request.put(REGISTRATION_ID, regId);
		}

		/* IMEI_INFO */
		if (!ncc.getIMEI().isEmpty()) {
			Log.d(TAG, "Setting IMEI_INFO: " + ncc.getIMEI());
			request.put(IMEI_INFO, ncc.getIMEI());
		}

		/* SERIAL_NUMBER */
		if (!ncc.getSerialNumber().isEmpty()) {
			Log.d(TAG, "Setting SERIAL_NUMBER: " + ncc.getSerialNumber());
			request.put(SERIAL_NUMBER, ncc.getSerialNumber());
		}

		/* DVC_MAC_ADDRESS */
		if (!ncc.getMacAddress().isEmpty()) {
			Log.d(TAG, "Setting DVC_MAC_ADDRESS: " + ncc.getMacAddress());
			request.put(DVC_MAC_ADDRESS, ncc.getMacAddress());
		}

		/* DVC_PHONE_NUM */
		if (!ncc.getPhoneNumber().isEmpty()) {
			Log.d(TAG, "Setting DVC_PHONE_NUM: " + ncc.getPhoneNumber());
			request.put(DVC_PHONE_NUM, ncc.getPhoneNumber());
		}

		/* DVC_VERSION_INFO */
		Log.d(TAG, "Setting DVC_VERSION_INFO: " + AGNCApp.getAppVersion());
		request.put(DVC_VERSION_INFO, AGNCApp.getAppVersion());

		/* DVC_PROD_INFO */
		Log.d(TAG, "Setting DVC_PROD_INFO: " + DVC_PROD_INFO_CONTENT);
		request.put(DVC_PROD_INFO, DVC_PROD_INFO_CONTENT);

		/* DVC_ANDROID_ID */
		Log.d(TAG, "Setting DVC_ANDROID_ID: " + ncc.getAndroidId());
		// Unlike the device identifiers above, the Android id is put without an emptiness check.
		request.put(DVC_ANDROID_ID, ncc.getAndroidId());

		/* CLIENT_HOSTNAME */
		/* N/A */

		/* REQUESTER_ACCT_LT */
		Log.d(TAG, "Setting REQUESTER_ACCT_LT: " + sm_auth_acct);
		request.put(REQUESTER_ACCT_LT, sm_auth_acct);

		/* REQUESTER_USERID_LT */
		Log.d(TAG, "Setting REQUESTER_USERID_LT: " + sm_auth_uid);
		request.put(REQUESTER_USERID_LT, sm_auth_uid);

		/* REQUESTER_ENTERED_ID_LT */
		Log.d(TAG, "Setting REQUESTER_ENTERED_ID_LT: " + uid);
		// Uses the raw uid argument, not the user part parsed from smAuthId, so the two fields can
		// differ when smAuthId was well formed.
		request.put(REQUESTER_ENTERED_ID_LT, uid);

		/* REQUESTING_CLIENT */
		Log.d(TAG, "Setting REQUESTING_CLIENT: " + REQUESTING_CLIENT_CONTENT);
		request.put(REQUESTING_CLIENT, REQUESTING_CLIENT_CONTENT);

		/* BASE64_UC_TIME_LT */
		long unix_time_sec_long = System.currentTimeMillis() / 1000L;
		String unix_time_in_sec = String.valueOf(unix_time_sec_long);
		Log.d(TAG, "Setting BASE64_UC_TIME_LT: " + unix_time_in_sec);
		request.put(BASE64_UC_TIME_LT, unix_time_in_sec);
	}

	public void buildReqToRegister(String smAuthId, String acct, String uid, String regId) {
		buildReq(smAuthId, acct, uid, regId, ActionFlag.REGISTER_DEVICE.getByteCode());
	}

    /**
     * Parses smAuthId the same way as buildReq, but ACCOUNT_ID is always the parsed account and
     * the saved EE55 id is not consulted. Each entry of updates is a field id and its value, and
     * entries with empty values are skipped.
     */
    public void buildReqToUpdate(String smAuthId, String acct, String uid, LinkedHashMap<Byte, String> updates) {
		String sm_auth_acct;			/* Formatted as account_number */
		String sm_auth_uid;				/* Formatted as uid */

		/* Set sm_auth_acct and sm_auth_uid */
		if (smAuthId.isEmpty()) {
			/* Compose smAuthId from acct and uid */
			sm_auth_acct = acct;
			sm_auth_uid = uid;
			smAuthId = sm_auth_acct + "." + sm_auth_uid;
		} else {
			/* Get sm_auth_acct and sm_auth_uid from smAuthId */
			String[] vals = smAuthId.split("\\.");
			if (vals.length == 2) {
				sm_auth_acct = vals[0];
				sm_auth_uid = vals[1];
			} else {
				/* Wrong format */
				sm_auth_acct = acct;
				sm_auth_uid = uid;
			}	
		}

		/* ACTION_FLAG */
		request.put(ACTION_FLAG, ActionFlag.UPDATE_DEVICE.getByteCode());

		/* DEVICE_ID */
		request.put(DEVICE_ID, AppSettings.getMDMDeviceId());

		/* SM_AUTH_ID */
		request.put(SM_AUTH_ID, smAuthId);

		/* ACCOUNT_ID */
		request.put(ACCOUNT_ID, sm_auth_acct);

		/* DEVICE_TYPE */
		request.put(DEVICE_TYPE, AppSettings.getDeviceType().getByteCode());

		/* all updates */
		for (Map.Entry<Byte, String> entry : updates.entrySet()) {
			Byte key = entry.getKey();
			String value = entry.getValue();
			// An empty value means no change for that field, so no item is sent for it.
			if (!value.isEmpty()) {
				request.put(key.byteValue(), value);
			}
		}

		/* REQUESTER_ACCT_LT */
		request.put(REQUESTER_ACCT_LT, sm_auth_acct);

		/* REQUESTER_USERID_LT */
		request.put(REQUESTER_USERID_LT, sm_auth_uid);

		/* REQUESTER_ENTERED_ID_LT */
		request.put(REQUESTER_ENTERED_ID_LT, uid);

		/* REQUESTING_CLIENT */
		request.put(REQUESTING_CLIENT, REQUESTING_CLIENT_CONTENT);

		/* BASE64_UC_TIME_LT */
		long unix_time_sec_long = System.currentTimeMillis() / 1000L;
		String unix_time_in_sec = String.valueOf(unix_time_sec_long);
		request.put(BASE64_UC_TIME_LT, unix_time_in_sec);
    }

	public void buildReqToUnregister(String smAuthId, String acct, String uid, String regId) {
		buildReq(smAuthId, acct, uid, regId, ActionFlag.UNREGISTER_DEVICE.getByteCode());
	}

	/*
	 * Build PU from data
	 */
	@Override
	public int buildPU(ByteBuffer byteBuf) {
		// Layout is total length (2 bytes), HEADER (2 bytes), 1000 container length (2 bytes),
		// _1000 (2 bytes), then one item per map entry. Each item is a length byte, an id byte and
		// the data. Both lengths are written as zero first and patched at the end, and the method
		// returns the total length.
		int len, startOfProgram = byteBuf.position();

		// Placeholder that is overwritten at startOfProgram once all items are written.
		byteBuf.putShort((short)0); /* leave a spot for the length value */

		byteBuf.putShort(HEADER);

		/* save the spot for position of _1000 */
		int start_l1 = byteBuf.position();
		short dummy_length = 0;
		byteBuf.putShort(dummy_length); /* leave a spot for the _1000 length */
		byteBuf.putShort(_1000);

		for (byte id : getRequestMap().keySet()) {
			Object o = getParameter(id);
			// Only Byte and String values are serialized; an entry of any other type writes
			// nothing.
			if (o instanceof Byte) {
				byte b = (Byte)o;
				// A length of 3 covers the length byte, the id byte and the one value byte.
				byteBuf.put((byte) 3);
				byteBuf.put(id);
				byteBuf.put(b);
			} else if (o instanceof String) {
				String s = (String)o;
				// The length byte counts itself and the id byte, so DVC_PROD_INFO_CONTENT
				// "ANDROID" (7 characters) gives 9.
				byteBuf.put((byte) (s.length() + 2));
				byteBuf.put(id);
				byte[] ebcdic = new byte[s.length()];
				// SmxUtils.copy_asc2ebc fills one output byte per character of s.
				SmxUtils.copy_asc2ebc(ebcdic, s.getBytes(), s.length());
				byteBuf.put(ebcdic);
			}
		}

		// The total includes its own two length bytes. For a single Byte item: 2 + 2 + 2 + 2 + 3 =
		// 11.
		len = byteBuf.position() - startOfProgram;
		byteBuf.putShort(startOfProgram, (short) len);
		int len_l1 = byteBuf.position() - start_l1;
		// The container length counts from its own length field, so it includes that field and the
		// _1000 id. For the single-item example: 2 + 2 + 3 = 7.
		byteBuf.putShort(start_l1, (short) len_l1);

		return len;
	}
}
