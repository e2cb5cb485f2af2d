/*
 * Parses the 0xFFD0 block into two stores: device items go into deviceItems as text, and policy
 * items go into the parameter map inherited from MDMRsp through setParameter. isMDMAttriChanged
 * compares the device items with the local registration and fills updates. updateDeviceAttri sends
 * those updates, and updateContainsRegId reads them. So parsePU must run first and
 * isMDMAttriChanged before the other two. checkMDMSettings reads the policy parameters back
 * through has, isOn and count and applies them to DevicePolicyManager.
 */
package com.att.agnclient.mdm.ffd0;

import com.att.agnclient.vpnAuthorization.AxlDec;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.att.agnclient.mdm.FCMListenerService;
import com.att.agnclient.mdm.MDMRsp;
import com.att.agnclient.mdm.SmxMDMUtils;
import com.att.agnclient.mdm.ee54_55.EE54;
import com.att.agnclient.mdm.ee54_55.EE55;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxUtils;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

/**
 * The 0xFFD0 MDM settings block of the SMX authorization reply. The block is a series of groups,
 * each with a 2-byte total length and a 2-byte group id, holding items of a 1-byte length (which
 * counts itself and the tag), a 1-byte tag and the data. Group 0x1000 holds what the server knows
 * of this device; group 0x2000 holds the device policies. Tags are reused across the groups, so
 * the device items are kept apart from the policy items in the response map.
 */
public class FFD0 extends MDMRsp {

	/**
	 * Compared with the signed short from getShort. Both ids are below 0x8000, so the sign never
	 * changes the comparison.
	 */
	private final static short DEVICE_ITEMS_1000 = (short) 0x1000;
	private final static short POLICY_ITEMS_2000 = (short) 0x2000;

	/* group 0x1000 */
	private final static byte DVC_DEVICE_ID_LT = (byte) 0x05;
	/**
	 * isMDMAttriChanged compares the item under this tag with
	 * FCMListenerService.getRegistrationId().
	 */
	private final static byte DVC_REGISTRATION_ID_LT = (byte) 0x06;
	private final static byte DVC_GCM_PROJECT_ID_LT = (byte) 0x08;

	/* group 0x2000: flags are EBCDIC 'Y'/'N', counts one byte, the last two two bytes */
	private final static byte ENCRYPTION_IND_LT = (byte) 0x04;
	/**
	 * parsePolicyItem chooses the decoding by the numeric range a tag falls in, so these values
	 * matter: 0x04 to 0x08 are text flags, 0x09 to 0x11 single bytes, and 0x12 and 0x13 big-endian
	 * pairs.
	 */
	private final static byte DISABLE_CAMERA_LT = (byte) 0x05;
	private final static byte PSWD_ENABLED_LT = (byte) 0x06;
	private final static byte ALPHA_NUMERIC_LT = (byte) 0x07;
	private final static byte COMPLEX_PSWD_LT = (byte) 0x08;
	private final static byte MIN_PSWD_LEN_LT = (byte) 0x09;
	private final static byte MIN_LTRS_REQ_LT = (byte) 0x0A;
	private final static byte MIN_LC_LTRS_REQ_LT = (byte) 0x0B;
	private final static byte MIN_NON_LTRS_REQ_LT = (byte) 0x0C;
	private final static byte MIN_DIGITS_REQ_LT = (byte) 0x0D;
	private final static byte MIN_SYMBOLS_REQ_LT = (byte) 0x0E;
	private final static byte MIN_UC_LTRS_REQ_LT = (byte) 0x0F;
	private final static byte PSWD_HISTORY_GENS_LT = (byte) 0x10;
	private final static byte MAX_INV_ATTEMPTS_LT = (byte) 0x11;
	/**
	 * checkMDMSettings multiplies by 60 000 to get milliseconds.
	 */
	private final static byte MAX_INACT_LOCK_LT = (byte) 0x12;    // minutes
	private final static byte PSWD_EXP_INTERVAL_LT = (byte) 0x13; // days

	// device items of group 0x1000, by tag
	private LinkedHashMap<Byte, String> deviceItems = new LinkedHashMap<>();
	// the items isMDMAttriChanged found out of date on the server, by EE54 tag
	private LinkedHashMap<Byte, String> updates = new LinkedHashMap<>();

	public FFD0() {}

	/**
	 * Reads exactly lengthPU bytes, even when the block is corrupt, so the enclosing 0x0081
	 * parse stays aligned. Unknown groups and items are skipped.
	 */
	@Override
	public int parsePU(ByteBuffer rdBuf, int lengthPU) throws Exception {
		// Fixed once from the starting position. Every bounds check and the final reposition
		// measure against it.
		int end = rdBuf.position() + lengthPU;
		try {
			// A group header needs four bytes. One to three bytes left over before end are not
			// read; the finally step skips them.
			while (rdBuf.position() + 4 <= end) {
				// Masked to 0..65535. The length counts the 4-byte header, so 0x000A leaves 6
				// bytes of items.
				int length = rdBuf.getShort() & 0xFFFF;
				short ident = rdBuf.getShort();
				// For example, length 3 would put groupEnd one byte before the header start, and
				// length past end would run into the next block. Both throw, and the finally step
				// still moves to end.
				int groupEnd = rdBuf.position() + length - 4;
				if (length < 4 || groupEnd > end) {
					throw new Exception("Corrupt SMX data encountered");
				}
				eLog.writeLn("ParseFFD0", "group " + String.format("%04X", ident) + ", length = " + length, false);

				while (rdBuf.position() < groupEnd) {
					// The length byte counts itself and the tag, so 0x05 leaves 3 data bytes. A
					// length byte of 0x00 or 0x01 gives a negative value and is treated as
					// corrupt.
					int len = (rdBuf.get() & 0xFF) - 2;
					byte id = rdBuf.get();
					if (len < 0 || rdBuf.position() + len > groupEnd) {
						throw new Exception("Corrupt SMX data encountered");
					}
					byte[] payload = new byte[len];
					rdBuf.get(payload);
					// An empty item is consumed but stored nowhere, so an earlier value under that
					// tag stays.
					if (len == 0) {
						continue;
					}
					// Items of any other group are read and dropped.
					if (ident == DEVICE_ITEMS_1000) {
						// A repeated tag replaces the earlier value, so the last one wins.
						deviceItems.put(id, ebcdicText(payload));
					} else if (ident == POLICY_ITEMS_2000) {
						parsePolicyItem(id, payload);
					}
				}
			}
		} finally {
			// In finally, so the buffer ends exactly lengthPU bytes past the start both on success
			// and when the exception goes to the caller.
			rdBuf.position(end);
		}
		td.TRACE("ParseFFD0", toString(), false);
		// Reached only on a clean parse; corrupt data leaves by the exception instead.
		return AxlDec.AXLDEC_RC_TUNNEL_BEING_ESTABLISHED;
	}

	/**
	 * payload is never empty here, because parsePU skips zero-length items. payload[0] is
	 * therefore always present.
	 */
	private void parsePolicyItem(byte id, byte[] payload) {
		if (id >= ENCRYPTION_IND_LT && id <= COMPLEX_PSWD_LT) {
			setParameter(id, ebcdicText(payload));
		} else if (id >= MIN_PSWD_LEN_LT && id <= MAX_INV_ATTEMPTS_LT) {
			// One unsigned byte, 0 to 255, stored as an Integer.
			setParameter(id, payload[0] & 0xFF);
		} else if ((id == MAX_INACT_LOCK_LT || id == PSWD_EXP_INTERVAL_LT) && payload.length >= 2) {
			setParameter(id, (payload[0] & 0xFF) << 8 | (payload[1] & 0xFF));
		} else {
			eLog.writeLn("ParseFFD0", "ignored policy item " + String.format("%02X", id), false);
		}
	}

	/**
	 * Maps each byte through SmxUtils' EBCDIC table, then decodes the result with the platform
	 * default charset.
	 */
	private static String ebcdicText(byte[] payload) {
		byte[] asc = new byte[payload.length];
		SmxUtils.copy_ebc2asc(asc, payload, payload.length);
		return new String(asc);
	}

	/**
	 * Compares the server's record of this device with the local one. A registration id or
	 * project id that differs makes the local registration id an update; a device id that
	 * differs also counts as a change, since every update carries the local device id.
	 * @return true if updateDeviceAttri() should tell the server.
	 */
	public boolean isMDMAttriChanged(FCMListenerService register, String projectId) {
		// Cleared first, so entries from an earlier call are never sent again.
		updates.clear();
		String regId = register.getRegistrationId();
		String serverDeviceId = deviceItems.get(DVC_DEVICE_ID_LT);
		String serverRegId = deviceItems.get(DVC_REGISTRATION_ID_LT);
		String serverProjectId = deviceItems.get(DVC_GCM_PROJECT_ID_LT);

		// An empty id or "UNREGISTERED" means there is no token yet, and no registration update is
		// queued even if the server's differs.
		boolean registered = !regId.isEmpty() && !"UNREGISTERED".equals(regId);
		// A missing server registration item gives null, which never equals regId, so it queues an
		// update. Project ids count only when both sides have one.
		if (registered && (!regId.equals(serverRegId)
				|| (projectId != null && serverProjectId != null && !projectId.equals(serverProjectId)))) {
			updates.put(EE54.REGISTRATION_ID, regId);
		}
		// A device id the server did not send never counts as changed.
		boolean deviceIdChanged = serverDeviceId != null && !serverDeviceId.equals(AppSettings.getMDMDeviceId());
		// Can be true while updates is empty, when only the device id differs.
		return deviceIdChanged || !updates.isEmpty();
	}

	/**
	 * Sends an EE54 update with the changes isMDMAttriChanged() found.
	 * @throws Exception with the server's return-code message if the update failed.
	 */
	public void updateDeviceAttri(String smAuthId, String acct, String uid) throws Exception {
		EE54 ee54Obj = new EE54();
		ee54Obj.buildReqToUpdate(smAuthId, acct, uid, updates);
		// The reply to the EE54 post is cast to EE55.
		EE55 ee55Obj = (EE55) new SmxMDMUtils().postEE54(ee54Obj);
		if (ee55Obj.getParameter(EE55.STATUS_CODE) == EE55.StatusCode.FAILED) {
			Object rc = ee55Obj.getParameter(EE55.RETURN_CODE);
			// The exception message is empty when the return code is not an EE55.ReturnCode.
			throw new Exception((rc instanceof EE55.ReturnCode) ? ((EE55.ReturnCode) rc).getMessage() : "");
		}
	}

	/**
	 * @return true if the last update carried the registration id.
	 */
	public boolean updateContainsRegId() {
		// updateDeviceAttri does not modify updates, so this reflects the last isMDMAttriChanged.
		return updates.containsKey(EE54.REGISTRATION_ID);
	}

	/**
	 * Applies the policies through the device admin. Policies the block does not name are left
	 * as they are.
	 * @return true if the user still has to change the password or encrypt the device.
	 */
	@SuppressWarnings("deprecation")
	public boolean checkMDMSettings(Context context, DevicePolicyManager dpm, ComponentName admin) throws Exception {
		// An absent item reads as off, because String.valueOf(null) is "null".
		boolean passwordRequired = isOn(PSWD_ENABLED_LT);
		if (passwordRequired) {
			// Complex wins over alphanumeric. With neither flag on, any password is enough.
			int quality = isOn(COMPLEX_PSWD_LT) ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
					: isOn(ALPHA_NUMERIC_LT) ? DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
					: DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
			dpm.setPasswordQuality(admin, quality);
			// Each limit is applied only when the block named it. The others keep whatever the
			// admin set before.
			if (has(MIN_PSWD_LEN_LT)) dpm.setPasswordMinimumLength(admin, count(MIN_PSWD_LEN_LT));
			if (has(MIN_LTRS_REQ_LT)) dpm.setPasswordMinimumLetters(admin, count(MIN_LTRS_REQ_LT));
			if (has(MIN_LC_LTRS_REQ_LT)) dpm.setPasswordMinimumLowerCase(admin, count(MIN_LC_LTRS_REQ_LT));
			if (has(MIN_NON_LTRS_REQ_LT)) dpm.setPasswordMinimumNonLetter(admin, count(MIN_NON_LTRS_REQ_LT));
			if (has(MIN_DIGITS_REQ_LT)) dpm.setPasswordMinimumNumeric(admin, count(MIN_DIGITS_REQ_LT));
			if (has(MIN_SYMBOLS_REQ_LT)) dpm.setPasswordMinimumSymbols(admin, count(MIN_SYMBOLS_REQ_LT));
			if (has(MIN_UC_LTRS_REQ_LT)) dpm.setPasswordMinimumUpperCase(admin, count(MIN_UC_LTRS_REQ_LT));
			if (has(PSWD_HISTORY_GENS_LT)) dpm.setPasswordHistoryLength(admin, count(PSWD_HISTORY_GENS_LT));
			// Days to milliseconds: 90 gives 90 × 86 400 000 = 7 776 000 000. The 24L keeps the
			// product in long, since an int would overflow from 25 days on.
			if (has(PSWD_EXP_INTERVAL_LT)) dpm.setPasswordExpirationTimeout(admin, count(PSWD_EXP_INTERVAL_LT) * 24L * 60 * 60 * 1000);
		} else if (has(PSWD_ENABLED_LT)) {
			dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		}
		// Applied whether or not a password is required.
		if (has(MAX_INV_ATTEMPTS_LT)) dpm.setMaximumFailedPasswordsForWipe(admin, count(MAX_INV_ATTEMPTS_LT));
		// Minutes to milliseconds: 15 gives 900 000.
		if (has(MAX_INACT_LOCK_LT)) dpm.setMaximumTimeToLock(admin, count(MAX_INACT_LOCK_LT) * 60L * 1000);
		if (has(DISABLE_CAMERA_LT)) dpm.setCameraDisabled(admin, isOn(DISABLE_CAMERA_LT));

		boolean encryptionMissing = false;
		// 'Y' turns encryption on. 'N' or an absent flag never turns it off.
		if (isOn(ENCRYPTION_IND_LT)) {
			dpm.setStorageEncryption(admin, true);
			// Only INACTIVE counts as missing. Any other status reported by the device does not.
			encryptionMissing = dpm.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE;
		}
		// Checked only when the block requires a password.
		boolean passwordMissing = passwordRequired && !dpm.isActivePasswordSufficient();
		eLog.writeLn("FFD0", "policies applied; password missing: " + passwordMissing + ", encryption missing: " + encryptionMissing);
		return passwordMissing || encryptionMissing;
	}

	private boolean has(byte id) {
		return getParameter(id) != null;
	}

	private boolean isOn(byte id) {
		// Trims and ignores case. A numeric parameter never reads as on.
		return "Y".equalsIgnoreCase(String.valueOf(getParameter(id)).trim());
	}

	private int count(byte id) {
		// Callers check has first, because unboxing an absent parameter throws. Only the numeric
		// tags are stored as Integer, so only they can be read this way.
		return (Integer) getParameter(id);
	}
}
