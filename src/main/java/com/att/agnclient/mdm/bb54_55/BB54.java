/*
 * Builds and serializes an outgoing request unit whose items are keyed by one-byte tags.
 * BuildReqForCommand clears the inherited request map and refills it from its arguments, the
 * default shared preferences and AppSettings. buildPU then writes that map into the buffer, so it
 * has to run after BuildReqForCommand. The output is an outer unit with a length and
 * OUTER_GROUP_ID, wrapping an inner unit with a length and REQUEST_ITEMS_ID, followed by one
 * length-tag-data item per map entry.
 */
package com.att.agnclient.mdm.bb54_55;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.att.agnclient.mdm.MDMReq;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxUtils;
import com.att.wificlient.AGNCApp;

import java.nio.ByteBuffer;
import java.util.HashMap;

@SuppressWarnings("serial")
public class BB54 extends MDMReq{
	
	/**
	 * Written right after the inner unit's length; it marks the start of the tagged item list.
	 */
	public final static short REQUEST_ITEMS_ID = (short) 0x1000;
	public final static short OUTER_GROUP_ID = (short) 0xBB54;
	
	/**
	 * Item tags are used both as keys in the request map and as the tag byte of each serialized
	 * item.
	 */
	public final static byte ACTION_FLAG_LT = (byte) 0x01;
	public final static byte COMMAND_UUID_LT = 0x02;
	public final static byte DEVICE_ID_LT = 0x03;
	public final static byte SM_AUTH_ID_LT = 0x04;
	public final static byte ACCOUNT_ID_LT = 0x05;
	public final static byte DEVICE_TYPE_LT = 0x06;
	public final static byte COMMAND_TYPE_LT = 0x07;
	public final static byte COMM_STATUS_CODE_LT = 0x08;
	public final static byte COMM_RETURN_CODE_LT = 0x09;
	public final static byte COMM_ERROR_MSG_LT = 0x0A;
	
	public BB54() {
		this.reqTag = "BB54";
	}

	/**
	 * The ACTION_FLAG_LT value; REPORT_CMD_STATUS is the only flag that also adds command type and
	 * status items.
	 */
	public static enum ActionFlag {
		
		FETCH_MDM_COMMAND((byte)0x01),
		REPORT_CMD_STATUS((byte)0x02);

		byte byte_code;

		ActionFlag(byte byte_code) {
			this.byte_code = byte_code;
		}

		public byte getByteCode() {
			return this.byte_code;
		}
	}
	
	public static enum CommStatusCode {
		SUCCESS ((byte) 0),
		FAILURE ((byte)0xFF);

		byte byteCode;

		CommStatusCode(byte byteCode) {
			this.byteCode = byteCode;
		}

		public byte getByteCode() {
			return this.byteCode;
		}
	}

	
	/**
	 * A missing preference yields null from getString, so the account item's value is null and the
	 * auth id becomes "null.<user>"; buildPU later skips null values because they are neither Byte
	 * nor String.
	 */
	public void BuildReqForCommand (String uuid, ActionFlag flag, HashMap<Byte, Object> map, 
			CommStatusCode statusCode) {
		
		SharedPreferences mobAccid = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
		//agileGN request and parser maintain the hashMap of requested items separately. Clear the previous element, if any.
		if(!(this.request.isEmpty())) {
			this.request.clear();
		}
		
		String sAccountId = mobAccid.getString("pref_account", null);
		// The auth id joins account and user with a dot, e.g. "acct" and "u1" give "acct.u1".
		String sSM_AUTH_ID_LT = sAccountId + "." + mobAccid.getString("pref_user", null);
		
		td.TRACE("BB54", "BB54 BuildReqForCommand :", false);
		
		//Action_FLAG
		request.put(ACTION_FLAG_LT,flag.getByteCode());
		td.TRACE("BB54","Action_FLAG_LT:" + flag.getByteCode(), false);
		
		//COMMAND_UUID_LT
		request.put(COMMAND_UUID_LT,uuid);
		td.TRACE("BB54", "COMMAND_UUID_LT: "+ uuid, false);
		
		// DEVICE_ID
		request.put(DEVICE_ID_LT, AppSettings.getMDMDeviceId());
		td.TRACE("BB54", "DEVICE_ID_LT : " + AppSettings.getMDMDeviceId(), false); 
		
		// SM_AUTH_ID
		request.put(SM_AUTH_ID_LT, sSM_AUTH_ID_LT);
		td.TRACE("BB54", "sSM_AUTH_ID_LT: " + sSM_AUTH_ID_LT, false);
		
		// ACCOUNT_ID
		request.put(ACCOUNT_ID_LT, sAccountId);
		td.TRACE("BB54", "ACCOUNT_ID: " + sAccountId, false);
		
		// DEVICE_TYPE
		request.put(DEVICE_TYPE_LT, AppSettings.getDeviceType().getByteCode());
	    td.TRACE("BB54", "DEVICE_TYPE: "+AppSettings.getDeviceType().getByteCode(), false);
		
	    // The map is read as BB55 parsed output: the value at BB55.COMMAND_TYPE_LT is cast to
	    // BB55.CommandType.
	    if(flag.equals(ActionFlag.REPORT_CMD_STATUS) && map != null) {
	    	
	    	//COMMAND_TYPE
			// a type the app does not know (reported as FAILURE) has no code to send back
			if (map.get(BB55.COMMAND_TYPE_LT) != null)
				request.put(COMMAND_TYPE_LT, ((BB55.CommandType)(map.get(BB55.COMMAND_TYPE_LT))).getByteCode());
			td.TRACE("BB54", "COMMAND_TYPE_LT : "+ map.get(BB55.COMMAND_TYPE_LT), false);
			
			//COMMAND_STATUS_CODE
			request.put(COMM_STATUS_CODE_LT, statusCode.getByteCode());
			td.TRACE("BB54", "COMM_STATUS_CODE : "+ statusCode.getByteCode(), false);	
	    }
	}

	@Override
	public int buildPU(ByteBuffer wrBuf) {
		td.TRACE("BB54","In BuildBB54.  Pos = "+wrBuf.position(),false);
		
		// Start positions are saved so the placeholder zero lengths can be overwritten once the
		// items are written.
		int pu_start = wrBuf.position();
		wrBuf.putShort((short)0); //put at zero just to leave room for the real length
		wrBuf.putShort(BB54.OUTER_GROUP_ID);
		
		int inner_pu_start = wrBuf.position();
		wrBuf.putShort((short)0);
		wrBuf.putShort(BB54.REQUEST_ITEMS_ID);
		
		// Items appear in the map's iteration order; values that are neither Byte nor String are
		// not written.
		for (byte tag : getRequestMap().keySet()) {
			Object obj = getParameter(tag);
			
			if (obj instanceof Byte) {
				byte value = ((Byte)obj).byteValue();
				// A byte item is always 3 bytes: length, tag, value.
				wrBuf.put((byte) 0x03); //length = length byte + tag byte + data byte
				wrBuf.put(tag);
				wrBuf.put(value);
				td.TRACE("BB54", String.format("%02x",tag) + ": " + String.format("%02x", value), false);
			}
			else if ( obj instanceof String) {
				String value = (String)obj;
				// The length is one byte and counts characters, so "abc" gives 5; the string is
				// converted byte for byte by copy_asc2ebc.
				wrBuf.put((byte) (2 + value.length())); //length = length byte + tag byte + string bytes
				wrBuf.put(tag);
				
				byte[] valueEbc = new byte[value.length()];
				SmxUtils.copy_asc2ebc(valueEbc, value.getBytes(), value.length());
				wrBuf.put(valueEbc);
				
				td.TRACE("BB54", String.format("%02x",tag) + ": " + value, false);
			}
		}
		
		// go back and insert the real lengths
		int pu_length = wrBuf.position() - pu_start;
		// Absolute putShort does not move the position, so both lengths end at the same point;
		// e.g. two byte items give an outer length of 4+4+6=14 and an inner length of 10.
		wrBuf.putShort(pu_start, (short) pu_length);
	
		int inner_pu_length = wrBuf.position() - inner_pu_start;
		wrBuf.putShort(inner_pu_start, (short) inner_pu_length);
		
		// The caller receives the total bytes written, including the outer header.
		return pu_length;
	}
	

}
