/*
 * Packs one connection-session record into a request of tag-length-value items. The constructor
 * stores each record field that is a Byte or a non-empty String in the inherited request map,
 * keyed by its tag code. buildPU then writes a header into the buffer: a total-length placeholder,
 * the 0xaaa0 LLID, a parameter-length placeholder and the 4096 LLID. It then writes the stored
 * items and back-fills both lengths. Values of any other type never reach the buffer, because
 * fillInLts drops them.
 */
package com.att.agnclient.smrs.AAA0;

import android.os.Build;

import com.att.agnclient.mdm.MDMReq;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.smrs.SMRSRecord;

import java.nio.ByteBuffer;
import java.util.Locale;

public class AAA0Req extends MDMReq {

	
	/**
	 * Tag codes, written as the second byte of each item. The number is what goes into the buffer,
	 * not the declaration order, so ipv6_gateway_lt sends 23 and ipv6_private_address_lt sends 24.
	 */
	private static final byte mras_record_version_lt = 1;
	private static final byte device_id_lt = 2;
	private static final byte device_model_lt = 3;
	private static final byte device_type_lt = 4;
	private static final byte start_datetime_lt = 5;
	private static final byte end_datetime_lt = 6;
	public  static final byte account_lt = 7;   /** ACCT */
	public  static final byte userid_lt = 8;   /** UID */
	private static final byte connection_type_lt = 9;
	private static final byte auth_method_lt = 10;
	private static final byte service_type_lt = 11;
	private static final byte session_token_ind_lt = 12;
	private static final byte conn_ip_version_cat_lt = 13;
	private static final byte vpn_server_type_lt = 14;
	private static final byte connect_result_lt = 15;
	private static final byte disconnect_reason_code_lt = 16;
	private static final byte vpn_server_address_lt = 17;
	private static final byte public_address_lt = 18;
	private static final byte gateway_lt = 19;
	private static final byte private_address_lt = 20;
	private static final byte ipv6_vpn_server_addr_lt = 21;
	private static final byte ipv6_public_address_lt = 22;
	private static final byte ipv6_private_address_lt = 24;
	private static final byte ipv6_gateway_lt = 23;
	private static final byte gateway_mac_lt = 25;
	private static final byte liginfo_lt = 26;
	private static final byte pop_lt = 27;
	private static final byte phone_number_lt = 28;
	private static final byte from_country_lt = 29;
	private static final byte to_country_lt = 30;
	private static final byte plap_logon_lt = 31;
	private static final byte client_version_lt = 32;
	private static final byte package_id_lt = 33;
	private static final byte language_lt = 34;
	private static final byte os_version_lt = 35;
	private static final byte os_name_lt = 36;
	private static final byte mobile_network_lt = 37;
	private static final byte apn_lt = 38;
	private static final byte mobile_roaming_lt = 39;
	private static final byte ssid_lt = 40;
	private static final byte auto_reconnect_enabled_lt = 41;
	private static final byte auto_switch_wifi_enabled_lt = 42;
	private static final byte connect_speed_lt = 43;
	private static final byte total_bytes_in_lt = 44;
	private static final byte total_bytes_out_lt = 45;
	private static final byte initial_signal_strength_lt = 46;
	private static final byte final_signal_strength_lt = 47;
	private static final byte mobile_device_model_lt = 48;
	private static final byte mobile_provider_lt = 49;
	private static final byte sim_card_number_lt = 50;
	private static final byte mobile_firmware_revision_lt = 51;
	
	private static final short agn_conn_data_llid = (short) 0xaaa0;     // 0xaaa0 = -21856 decimal
	/**
	 * Written right after the parameter-length placeholder, so it is counted in that length, while
	 * the 0xaaa0 LLID before the placeholder is not.
	 */
	private static final short request_items_llid = 4096;
	
	/**
	 * Description:A AAA0 request for the MRAS. 
	 * Each item is written as <l><lt><value>.
	 */

	public AAA0Req(SMRSRecord srec)
	{
		// reqTag is an inherited field and names this request type.
		reqTag = "AAA0";
		// The device type is sent as a two-digit string in ASCII digits, so a byte code of 4 becomes "04".
		String deviceType = String.format(Locale.US, "%02d", AppSettings.getDeviceType().getByteCode());
		
		// A call adds nothing when its value is null, an empty string, or neither a Byte nor a
		// String, so fields the record leaves unset produce no item.
		fillInLts(mras_record_version_lt, srec.getMras_record_version());
		fillInLts(device_id_lt, srec.getDevice_id());
		// The model comes from the running device, not from the record.
		fillInLts(device_model_lt, Build.MODEL);
		fillInLts(device_type_lt, deviceType);
		fillInLts(start_datetime_lt, srec.getStart_datetime());
		fillInLts(end_datetime_lt, srec.getEnd_datetime());
		fillInLts(account_lt, srec.getAccount());
		fillInLts(userid_lt, srec.getUserid());
		fillInLts(connection_type_lt, srec.getConnection_type());
		fillInLts(auth_method_lt, srec.getAuth_protocol());
		fillInLts(service_type_lt, srec.getService_type());
		fillInLts(session_token_ind_lt, srec.getSession_token_ind());
		fillInLts(conn_ip_version_cat_lt, srec.getConn_ip_version_cat());
		fillInLts(vpn_server_type_lt, srec.getVpn_server_type());
		fillInLts(connect_result_lt, srec.getConnect_result());
		fillInLts(disconnect_reason_code_lt, srec.getDisconnect_reason_code());
		fillInLts(vpn_server_address_lt, srec.getVpn_server_address());
		fillInLts(public_address_lt, srec.getPublic_address());
		fillInLts(gateway_lt, srec.getGateway_address());
		fillInLts(private_address_lt, srec.getPrivate_address());
		fillInLts(ipv6_vpn_server_addr_lt, srec.getIpv6_vpn_server_addr());
		fillInLts(ipv6_public_address_lt, srec.getIpv6_public_address());
		fillInLts(ipv6_private_address_lt, srec.getIpv6_private_address());
		fillInLts(ipv6_gateway_lt, srec.getIpv6_gateway_address());
		fillInLts(gateway_mac_lt, srec.getGateway_mac_address());
		fillInLts(liginfo_lt, srec.getLiginfo());
		fillInLts(pop_lt, srec.getPop());
		fillInLts(phone_number_lt, srec.getPhone_number());
		fillInLts(from_country_lt, srec.getFrom_country());
		fillInLts(to_country_lt, srec.getTo_country());
		fillInLts(plap_logon_lt, srec.getPlap_logon());
		fillInLts(client_version_lt, srec.getClient_version());
		fillInLts(package_id_lt, srec.getPackage_id());
		fillInLts(language_lt, srec.getLanguage());
		fillInLts(os_version_lt, srec.getOs_version());
		fillInLts(os_name_lt, srec.getOs_name());
		fillInLts(mobile_network_lt, srec.getMobile_network());
		fillInLts(apn_lt, srec.getApn());
		fillInLts(mobile_roaming_lt, srec.getMobile_roaming());
		fillInLts(ssid_lt, srec.getSsid());
		fillInLts(auto_reconnect_enabled_lt, srec.getAuto_reconnect_enabled());
		fillInLts(auto_switch_wifi_enabled_lt, srec.getAuto_switch_wifi_enabled());
		fillInLts(connect_speed_lt, srec.getAdapter_connect_speed());
		fillInLts(total_bytes_in_lt, srec.getTotal_bytes_in());
		fillInLts(total_bytes_out_lt, srec.getTotal_bytes_out());
		fillInLts(initial_signal_strength_lt, srec.getInitial_signal_strength());
		fillInLts(final_signal_strength_lt, srec.getFinal_signal_strength());
		fillInLts(mobile_device_model_lt, srec.getMobile_device_model());
		fillInLts(mobile_provider_lt, srec.getMobile_provider());
		fillInLts(sim_card_number_lt, srec.getSim_card_number());  
		fillInLts(mobile_firmware_revision_lt, srec.getMobile_firmware_revision());  
	
	}
	
	// Fill in only the fields that have a value.
	/**
	 * Description:Accept only the fields with values.
	 */

	private void fillInLts(byte lt, Object val) {
		// Dropping null here means buildPU only ever reads values that were actually set.
		if (val != null) {
			// Only Byte and non-empty String are kept because buildPU can encode just these two
			// types. An Integer, a Long or any other type is dropped without notice, as is "".
			if (val instanceof Byte || (val instanceof String && !((String) val).isEmpty())) {
				request.put(lt, val);
			}
		}
	}
		
	@Override
	public int buildPU(ByteBuffer b) {
		
		// Remembers where the total-length short sits, so it can be back-filled once the item
		// sizes are known.
		int tmpPos = b.position();
		b.putShort((short) 0);   // set total length to 0 for now
		
		byte ltId;
		byte[] ba;
		b.putShort(agn_conn_data_llid);							// LLID - ParId_Parm
		// Position of the parameter-length short. That length is measured from here, so it covers
		// itself, the 4096 LLID and every item, but not the 0xaaa0 LLID.
		int tmpPos2 = b.position();
		b.putShort((short) 0);									// length of LLID params - PLen
		
		b.putShort(request_items_llid);  		// LLID - REQ items
		
		// A value that is neither Byte nor String writes nothing at all, not even its tag.
		for (byte ltKey : getRequestMap().keySet()) {			// Iterate the ordered map
			ltId = ltKey;
			Object val = getParameter(ltId);
			if (val instanceof Byte) {
				byte ltData = (Byte) val;
				// The length counts the length byte, the tag byte and the one value byte, hence 3.
				b.put((byte) 3);
				b.put(ltId);
				b.put(ltData);
			} else if (val instanceof String) {
				String valStr = (String) val;
				// getBytes uses the platform default charset, so the length below is in encoded
				// bytes, not characters.
				ba = valStr.getBytes();
				// The length is 2 header bytes plus the value, so "ABC" gives 5. The single length
				// byte holds the count only while the encoded value stays at or below 253 bytes.
				b.put((byte) (2 + ba.length));
				b.put(ltId);
				b.put(ba);
			}
		}

		// The total includes its own 2-byte field. With one Byte item it is 2+2+2+2+3 = 11, and
		// the parameter length written next is 2+2+3 = 7.
		int paylen = b.position() - tmpPos;
		// The absolute putShort calls do not move the position, so the buffer is left just after
		// the last item.
		b.putShort(tmpPos, (short) paylen);
		b.putShort(tmpPos2, (short) (b.position() - tmpPos2));

		return paylen;
	}
}
