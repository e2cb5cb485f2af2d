/*
 * Stores connection session records (SMRSRecord objects) as rows of a SQLite table named
 * SMRSRecord, and reads, updates, lists and deletes them by their ConId. Each data method first
 * builds a complete SQL string, quoting values through sqlValue. It then calls openDatabase to set
 * the static sFocusDb handle, runs the statement on it, and calls closeDatabase in a finally
 * block. The insert returns the SQLite row id, while lookups, updates and deletes all key on
 * ConId. Failures are caught and logged rather than thrown, so callers see them only as -1, null,
 * an empty or shortened list, or false.
 */
package com.att.agnclient.smrs;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.att.agnclient.focus.FocusDatabaseHelper;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.AGNCApp;

import java.util.LinkedList;

/**
 * Extends FocusDatabaseHelper to use its openDb and close calls. An instance holds no state of its
 * own, because the database handle and the logger are static fields shared by every instance.
 */
public class SMRSData extends FocusDatabaseHelper {
	/**
	 * Tag used both for Android Log output and for the EventLog entries this class writes.
	 */
	private static final String TAG = "SMRS_DATA";
	/**
	 * Shared EventLog instance behind every writeLn call here. Most of those calls are gated by
	 * AGNCApp.logFocus(); the record count written in getAllConnectRecords is not.
	 */
	private static EventLog eLog = EventLog.getInstance();
	
	// Column names
	private static final String COLUMN_PREFIX = "";
	/**
	 * Every column constant is COLUMN_PREFIX followed by the table column's name. The insert,
	 * select and update builders all take their column lists from these constants. Adding a column
	 * therefore means adding it to each builder and to both cursor-reading blocks.
	 */
	private static final String CON_ID_COLUMN = COLUMN_PREFIX + "ConId";
	private static final String REC_VERSION_COLUMN = COLUMN_PREFIX + "RecordVersion";
	private static final String DVC_ID_COLUMN = COLUMN_PREFIX + "DeviceId";
	private static final String STARTDATETIME_COLUMN = COLUMN_PREFIX + "StartDateTime";
	private static final String ENDDATETIME_COLUMN = COLUMN_PREFIX + "EndDateTime";
	private static final String ACCOUNT_COLUMN = COLUMN_PREFIX + "Account";
	private static final String USERID_COLUMN = COLUMN_PREFIX + "UserId";
	private static final String CONNECTION_TYPE_COLUMN = COLUMN_PREFIX + "ConnectionType";
	private static final String AUTH_PROTOCOL_COLUMN = COLUMN_PREFIX + "AuthProtocol";
	private static final String SERVICE_TYPE_COLUMN = COLUMN_PREFIX + "ServiceType";
	private static final String SESSION_TOKEN_IND_COLUMN = COLUMN_PREFIX + "SessionTokenInd";
	private static final String CONN_IP_VERSION_CATEGORY_COLUMN = COLUMN_PREFIX + "ConnectionIPVersionCategory";
	private static final String VPN_SERVER_TYPE_COLUMN = COLUMN_PREFIX + "VPNServerType";
	private static final String CONNECT_RESULT_COLUMN = COLUMN_PREFIX + "ConnectResult";
	private static final String DISCONNECT_REASON_CODE_COLUMN = COLUMN_PREFIX + "DisconnectReasonCode";
	private static final String VPN_SERVER_ADDRESS_COLUMN = COLUMN_PREFIX + "VPNServerAddress";
	private static final String PUBLIC_ADDRESS_COLUMN = COLUMN_PREFIX + "PublicAddress";
	private static final String GATEWAY_ADDRESS_COLUMN = COLUMN_PREFIX + "GatewayAddress";
	private static final String PRIVATE_ADDRESS_COLUMN = COLUMN_PREFIX + "PrivateAddress";
	/**
	 * The column behind this constant is filled from getGateway_mac_address in the insert and the
	 * update, and is read back into setGateway_mac_address.
	 */
	private static final String MACADDRESS_COLUMN = COLUMN_PREFIX + "MacAddress";
	private static final String PHONE_NUMBER_COLUMN = COLUMN_PREFIX + "PhoneNumber";
	private static final String CLIENT_VERSION_COLUMN = COLUMN_PREFIX + "ClientVersion";
	private static final String PACKAGE_ID_COLUMN = COLUMN_PREFIX + "PackageId";
	private static final String LANGUAGE_COLUMN = COLUMN_PREFIX + "Language";
	private static final String OS_VERSION_COLUMN = COLUMN_PREFIX + "OSVersion";
	private static final String OS_NAME_COLUMN = COLUMN_PREFIX + "OSName";
	private static final String MOBILE_NETWORK_COLUMN = COLUMN_PREFIX + "MobileNetwork";
	private static final String MOBILE_ROAMING_COLUMN = COLUMN_PREFIX + "MobileRoaming";
	private static final String SSID_COLUMN = COLUMN_PREFIX + "SSID";
	private static final String AUTO_RECONNECT_ENABLED_COLUMN = COLUMN_PREFIX + "AutoReconnectEnabled";
	private static final String AUTO_SWITCH_WIFI_ENABLED_COLUMN = COLUMN_PREFIX + "AutoSwitchWiFiEnabled";
	private static final String ADAPTER_CONNECT_SPEED_COLUMN = COLUMN_PREFIX + "AdapterConnectSpeed";
	private static final String TOTAL_IN_COLUMN = COLUMN_PREFIX + "TotalIn";
	private static final String TOTAL_OUT_COLUMN = COLUMN_PREFIX + "TotalOut";
	private static final String INITIAL_SIGNAL_STRNGTH_COLUMN = COLUMN_PREFIX + "InitSignalStrngth";
	private static final String FINAL_SIGNAL_STR_COLUMN = COLUMN_PREFIX + "FinalSignalStrength";	
	private static final String	IPV6_VPN_SERVER_ADDRESS_COLUMN = COLUMN_PREFIX + "IPv6VPNServerAddress";
	private static final String IPV6_PUBLIC_ADDRESS_COLUMN = COLUMN_PREFIX + "IPv6PublicAddress";
	private static final String IPV6_GATEWAY_ADDRESS_COLUMN = COLUMN_PREFIX + "IPv6GatewayAddress";
	private static final String IPV6_PRIVATE_ADDRESS_COLUMN = COLUMN_PREFIX + "IPv6PrivateAddress";
	private static final String MOBILE_DEVICE_MODEL_COLUMN = COLUMN_PREFIX + "MobileDeviceModel";
	private static final String MOBILE_PROVIDER_COLUMN = COLUMN_PREFIX + "MobileProvider";
	private static final String SIM_CARD_NUMBER_COLUMN = COLUMN_PREFIX + "SimCardNumber";
	private static final String MOBILE_FIRMWARE_REVISION_COLUMN = COLUMN_PREFIX + "MobileFirmwareRevision";

	/**
	 * Single database handle shared by all instances and calls. openDatabase sets it, the data
	 * methods use it, and closeDatabase is reached from each method's finally block. Because it is
	 * static, calls from different instances or threads all work through this same field.
	 */
	private static SQLiteDatabase sFocusDb = null;  // Focus Database
	
	/**
	 * Only writes a log line when focus logging is on. The table itself is reached later, through
	 * openDatabase in each data method.
	 */
	public SMRSData() {
		if (AGNCApp.logFocus()) Log.d(TAG, "SMRSData constructor was called.");
	}
	
	// Quoted SQL literal of the value's text, with embedded quotes escaped
	private static String sqlValue(Object value) {
		// String.valueOf turns a null argument into the text null, so a missing field is stored as
		// the quoted string 'null' rather than SQL NULL. The escaping doubles embedded quotes, so
		// the text it's becomes 'it''s'. A number such as 42 becomes the text literal '42'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	//------------------------------------------------------------------
	// Function: putConnectRecord
	//------------------------------------------------------------------
	public Integer putConnectRecord(SMRSRecord connRec) {
		// Stays -1 unless the row id query finishes.
		Integer retVal = -1;
		String insertCmd = "";
		
		// The record version and auth protocol are bytes, so they are quoted by hand instead of
		// through sqlValue. Byte.toString yields only digits and an optional minus sign, so
		// nothing needs escaping; a version of 3 is written as '3'.
		try {
			// Build "Insert" for the Connection Record
			insertCmd = "INSERT INTO SMRSRecord(" +
							CON_ID_COLUMN + ", " +
							REC_VERSION_COLUMN + ", " +
							DVC_ID_COLUMN + ", " +
							STARTDATETIME_COLUMN + ", " +
							ENDDATETIME_COLUMN + ", " +
							ACCOUNT_COLUMN + ", " +
							USERID_COLUMN + ", " +
							CONNECTION_TYPE_COLUMN + ", " +
							AUTH_PROTOCOL_COLUMN + ", " +
							SERVICE_TYPE_COLUMN + ", " +
							SESSION_TOKEN_IND_COLUMN + ", " +
							CONN_IP_VERSION_CATEGORY_COLUMN + ", " +
							VPN_SERVER_TYPE_COLUMN + ", " +
							CONNECT_RESULT_COLUMN + ", " +
							DISCONNECT_REASON_CODE_COLUMN + ", " +
							VPN_SERVER_ADDRESS_COLUMN + ", " +
							PUBLIC_ADDRESS_COLUMN + ", " +
							GATEWAY_ADDRESS_COLUMN + ", " +
							PRIVATE_ADDRESS_COLUMN + ", " +
							IPV6_VPN_SERVER_ADDRESS_COLUMN+ ", " +
							IPV6_PUBLIC_ADDRESS_COLUMN+ ", " +
							IPV6_GATEWAY_ADDRESS_COLUMN+ ", " +
							IPV6_PRIVATE_ADDRESS_COLUMN+ ", " +
							MACADDRESS_COLUMN + ", " +
							PHONE_NUMBER_COLUMN + ", " +
							CLIENT_VERSION_COLUMN + ", " +
							PACKAGE_ID_COLUMN + ", " +
							LANGUAGE_COLUMN + ", " +
							OS_VERSION_COLUMN + ", " +
							OS_NAME_COLUMN+ ", " + 
							MOBILE_NETWORK_COLUMN + ", " +
						    MOBILE_ROAMING_COLUMN +", " + 
							SSID_COLUMN + ", " +
							AUTO_RECONNECT_ENABLED_COLUMN + ", " +
							AUTO_SWITCH_WIFI_ENABLED_COLUMN + ", " +
							ADAPTER_CONNECT_SPEED_COLUMN + ", " +
							TOTAL_IN_COLUMN + ", " +
							TOTAL_OUT_COLUMN + ", " +
							INITIAL_SIGNAL_STRNGTH_COLUMN +", " +
							FINAL_SIGNAL_STR_COLUMN+ ", " +
							MOBILE_DEVICE_MODEL_COLUMN +", " +
							MOBILE_PROVIDER_COLUMN +", " +
							SIM_CARD_NUMBER_COLUMN + ", " +
							MOBILE_FIRMWARE_REVISION_COLUMN +
							
							")VALUES (" +
							  sqlValue(connRec.getCon_id()) + ", " +
							  "'" + Byte.toString(connRec.getMras_record_version()) + "'" + ", " +
							  sqlValue(connRec.getDevice_id()) + ", " +
							  sqlValue(connRec.getStart_datetime()) + ", " +
							  sqlValue(connRec.getEnd_datetime()) + ", " +
							  sqlValue(connRec.getAccount()) + ", " +
							  sqlValue(connRec.getUserid()) + ", " +
							  sqlValue(connRec.getConnection_type()) + ", " +	
							  "'" + Byte.toString(connRec.getAuth_protocol()) + "'" + ", " +
							  sqlValue(connRec.getService_type()) + ", " +
							  sqlValue(connRec.getSession_token_ind()) + ", " +
							  sqlValue(connRec.getConn_ip_version_cat()) + ", " +
							  sqlValue(connRec.getVpn_server_type()) + ", " +
							  sqlValue(connRec.getConnect_result()) + ", " +
							  sqlValue(connRec.getDisconnect_reason_code()) + ", " +
							  sqlValue(connRec.getVpn_server_address()) + ", " +
							  sqlValue(connRec.getPublic_address()) + ", " +
							  sqlValue(connRec.getGateway_address()) + ", " +
							  sqlValue(connRec.getPrivate_address()) + ", " +
							  sqlValue(connRec.getIpv6_vpn_server_addr()) + ", " +
							  sqlValue(connRec.getIpv6_public_address()) + ", " +
							  sqlValue(connRec.getIpv6_gateway_address()) + ", " +
							  sqlValue(connRec.getIpv6_private_address()) + ", " +
							  sqlValue(connRec.getGateway_mac_address()) + ", " +
							  sqlValue(connRec.getPhone_number()) + ", " +
							  sqlValue(connRec.getClient_version()) + ", " +
							  sqlValue(connRec.getPackage_id()) + ", " +
							  sqlValue(connRec.getLanguage()) + ", " +
							  sqlValue(connRec.getOs_version()) + ", " +
							  sqlValue(connRec.getOs_name()) + ", " +
							  sqlValue(connRec.getMobile_network()) + ", " +
							  sqlValue(connRec.getMobile_roaming()) + ", " +
							  sqlValue(connRec.getSsid()) + ", " +
							  sqlValue(connRec.getAuto_reconnect_enabled()) + ", " +
							  sqlValue(connRec.getAuto_switch_wifi_enabled()) + ", " +
							  sqlValue(connRec.getAdapter_connect_speed()) + ", " +
							  sqlValue(connRec.getTotal_bytes_in()) + ", " +
							  sqlValue(connRec.getTotal_bytes_out()) + ", " +
							  sqlValue(connRec.getInitial_signal_strength()) + ", " +
							  sqlValue(connRec.getFinal_signal_strength()) + ", " +
							  sqlValue(connRec.getMobile_device_model()) + ", " +
							  sqlValue(connRec.getMobile_provider()) + ", " +
							  sqlValue(connRec.getSim_card_number()) + ", " +
							  sqlValue(connRec.getMobile_firmware_revision()) +
							  ");";
			
			// Must run before execSQL, because openDatabase is what sets sFocusDb. A failed open
			// leaves the field at its previous value, which is null before any successful open. In
			// that case the next line throws and one of the catches below returns -1.
			openDatabase();
			sFocusDb.execSQL(insertCmd);
		
			// Get the record ID just returned from the Insert
			String sqlRowCmd = "SELECT last_insert_rowid()";
			// last_insert_rowid() is tracked per connection. It must therefore run on the same
			// sFocusDb handle right after the insert and before closeDatabase; after a reopen it
			// would not report this insert.
			Cursor cursor = sFocusDb.rawQuery(sqlRowCmd, null);
			// The query returns one row holding a single unnamed expression column, so the value
			// is read by index 0.
			cursor.moveToFirst();
			retVal = cursor.getInt(0);  // use column index
			cursor.close();

			if (AGNCApp.logFocus()) Log.v(TAG, "Putconnect Record ID : "+retVal);

		} catch (NullPointerException npe) {
			Log.e(TAG, "NullPointerException putting SMRS connection record:  " + npe.getLocalizedMessage());
			if (AGNCApp.logFocus()) {
				eLog.writeLn(TAG, "NullPointerException putting SMRS connection record:\n  " + npe.getLocalizedMessage());
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception putting SMRS connection record:  " + e.getLocalizedMessage());
			if (AGNCApp.logFocus()) {
				eLog.writeLn(TAG, "Exception putting SMRS connection record:\n  " + e.getLocalizedMessage());
			}
		} finally {
			// Runs after success and after every caught failure, including the case where building
			// the statement threw before anything was opened.
			closeDatabase();
		}
		
		return retVal;
		
	} // end of putConnectRecord
	
	//------------------------------------------------------------------
	// Function: retrieveConnectRecord
	//------------------------------------------------------------------	
	public SMRSRecord retrieveConnectRecord(String conId) {
		// Stays null unless a matching row is found.
		SMRSRecord connRec = null;
		String selectCmd = "";
		
		if (AGNCApp.logFocus()) {
			eLog.writeLn(TAG, "Getting SMRS Connection record from focus database");
		}
		
		// Build "Select" for the Connection Record
		selectCmd = "SELECT " +
						"c." + CON_ID_COLUMN + ", " +
						"c." + REC_VERSION_COLUMN + ", " +
						"c." + DVC_ID_COLUMN + ", " +
						"c." + STARTDATETIME_COLUMN + ", " +
						"c." + ENDDATETIME_COLUMN + ", " +
						"c." + ACCOUNT_COLUMN + ", " +
						"c." + USERID_COLUMN + ", " +
						"c." + CONNECTION_TYPE_COLUMN + ", " +
						"c." + AUTH_PROTOCOL_COLUMN + ", " +
						"c." + SERVICE_TYPE_COLUMN + ", " +
						"c." + SESSION_TOKEN_IND_COLUMN + ", " +
						"c." + CONN_IP_VERSION_CATEGORY_COLUMN + ", " +
						"c." + VPN_SERVER_TYPE_COLUMN + ", " +
						"c." + CONNECT_RESULT_COLUMN + ", " +
						"c." + DISCONNECT_REASON_CODE_COLUMN + ", " +
						"c." + VPN_SERVER_ADDRESS_COLUMN + ", " +
						"c." + PUBLIC_ADDRESS_COLUMN + ", " +
						"c." + GATEWAY_ADDRESS_COLUMN + ", " +
						"c." + PRIVATE_ADDRESS_COLUMN + ", " +
						"c."+ IPV6_VPN_SERVER_ADDRESS_COLUMN+ ", " +
						"c." + IPV6_PUBLIC_ADDRESS_COLUMN+ ", " +
						"c." +IPV6_GATEWAY_ADDRESS_COLUMN+ ", " +
						"c." + IPV6_PRIVATE_ADDRESS_COLUMN+ ", " +
						"c." + MACADDRESS_COLUMN + ", " +
						"c." + PHONE_NUMBER_COLUMN + ", " +
						"c." + CLIENT_VERSION_COLUMN + ", " +
						"c." + PACKAGE_ID_COLUMN + ", " +
						"c." + LANGUAGE_COLUMN + ", " +
						"c." + OS_VERSION_COLUMN + ", " +
						"c." + OS_NAME_COLUMN + ", "+ 
						"c." + MOBILE_NETWORK_COLUMN +", " + 
						"c." + MOBILE_ROAMING_COLUMN +", " + 
						"c." + SSID_COLUMN + ", " +
						"c." + AUTO_RECONNECT_ENABLED_COLUMN + ", " +
						"c." + AUTO_SWITCH_WIFI_ENABLED_COLUMN + ", " +
						"c." + ADAPTER_CONNECT_SPEED_COLUMN + ", " +
						"c." + TOTAL_IN_COLUMN + ", " +
						"c." + TOTAL_OUT_COLUMN + ", " +
						"c." + INITIAL_SIGNAL_STRNGTH_COLUMN + ", " +
						"c."+ FINAL_SIGNAL_STR_COLUMN+ ", " +
						"c."+ MOBILE_DEVICE_MODEL_COLUMN+ ", " +
						"c." + MOBILE_PROVIDER_COLUMN+ ", " +
						"c."+ SIM_CARD_NUMBER_COLUMN + ", " +
						"c." + MOBILE_FIRMWARE_REVISION_COLUMN +
						" FROM SMRSRecord c " +
						"WHERE c.ConId = " + sqlValue(conId);
			
		// The select uses the table alias c, but the mapping below looks up each column by name
		// through getColumnIndex, so the order of the select list does not affect it. The
		// statement is built before this try, so any exception from building it would reach the
		// caller.
		try {
			openDatabase();
			// The conId is already escaped into the query text, so no bind arguments are passed.
			Cursor cursor = sFocusDb.rawQuery(selectCmd, null);
			// On an empty result moveToFirst returns false and getCount is 0, so mapping is
			// skipped and null is returned. If several rows shared the ConId, only the first one
			// returned would be mapped.
			cursor.moveToFirst();
			if( cursor.getCount() > 0 ) {
				connRec = new SMRSRecord();
				connRec.setCon_id(cursor.getString(cursor.getColumnIndex(CON_ID_COLUMN)));
				// The version is stored as text and parsed back with Byte.valueOf. Text that is
				// not numeric, or lies outside -128 to 127, throws NumberFormatException. The
				// catch below logs it, and connRec then keeps only the fields set before the
				// throw.
				connRec.setMras_record_version(Byte.valueOf(cursor.getString(cursor.getColumnIndex(REC_VERSION_COLUMN))));
				connRec.setDevice_id(cursor.getString(cursor.getColumnIndex(DVC_ID_COLUMN)));
				connRec.setStart_datetime(cursor.getString(cursor.getColumnIndex(STARTDATETIME_COLUMN)));
				connRec.setEnd_datetime(cursor.getString(cursor.getColumnIndex(ENDDATETIME_COLUMN)));
				connRec.setAccount(cursor.getString(cursor.getColumnIndex(ACCOUNT_COLUMN)));
				connRec.setUserid(cursor.getString(cursor.getColumnIndex(USERID_COLUMN)));
				connRec.setConnection_type(cursor.getString(cursor.getColumnIndex(CONNECTION_TYPE_COLUMN)));
				// Parsed the same way as the record version, with the same failure path.
				connRec.setAuth_protocol(Byte.valueOf(cursor.getString(cursor.getColumnIndex(AUTH_PROTOCOL_COLUMN))));
				connRec.setService_type(cursor.getString(cursor.getColumnIndex(SERVICE_TYPE_COLUMN)));
				connRec.setSession_token_ind(cursor.getString(cursor.getColumnIndex(SESSION_TOKEN_IND_COLUMN)));
				connRec.setConn_ip_version_cat(cursor.getString(cursor.getColumnIndex(CONN_IP_VERSION_CATEGORY_COLUMN)));
				connRec.setVpn_server_type(cursor.getString(cursor.getColumnIndex(VPN_SERVER_TYPE_COLUMN)));
				connRec.setConnect_result(cursor.getString(cursor.getColumnIndex(CONNECT_RESULT_COLUMN)));
				connRec.setDisconnect_reason_code(cursor.getString(cursor.getColumnIndex(DISCONNECT_REASON_CODE_COLUMN)));
				connRec.setVpn_server_address(cursor.getString(cursor.getColumnIndex(VPN_SERVER_ADDRESS_COLUMN)));
				connRec.setPublic_address(cursor.getString(cursor.getColumnIndex(PUBLIC_ADDRESS_COLUMN)));
				connRec.setGateway_address(cursor.getString(cursor.getColumnIndex(GATEWAY_ADDRESS_COLUMN)));			
				connRec.setPrivate_address(cursor.getString(cursor.getColumnIndex(PRIVATE_ADDRESS_COLUMN)));
				connRec.setIpv6_vpn_server_addr(cursor.getString(cursor.getColumnIndex(IPV6_VPN_SERVER_ADDRESS_COLUMN)));
				connRec.setIpv6_public_address(cursor.getString(cursor.getColumnIndex(IPV6_PUBLIC_ADDRESS_COLUMN)));
				connRec.setIpv6_gateway_address(cursor.getString(cursor.getColumnIndex(IPV6_GATEWAY_ADDRESS_COLUMN)));
				connRec.setIpv6_private_address(cursor.getString(cursor.getColumnIndex(IPV6_PRIVATE_ADDRESS_COLUMN)));
				connRec.setGateway_mac_address(cursor.getString(cursor.getColumnIndex(MACADDRESS_COLUMN)));
				connRec.setPhone_number(cursor.getString(cursor.getColumnIndex(PHONE_NUMBER_COLUMN)));
				connRec.setClient_version(cursor.getString(cursor.getColumnIndex(CLIENT_VERSION_COLUMN)));
				connRec.setPackage_id(cursor.getString(cursor.getColumnIndex(PACKAGE_ID_COLUMN)));
				connRec.setLanguage(cursor.getString(cursor.getColumnIndex(LANGUAGE_COLUMN)));
				connRec.setOs_version(cursor.getString(cursor.getColumnIndex(OS_VERSION_COLUMN)));
				connRec.setOs_name(cursor.getString(cursor.getColumnIndex(OS_NAME_COLUMN)));
				connRec.setMobile_network(cursor.getString(cursor.getColumnIndex(MOBILE_NETWORK_COLUMN)));
				connRec.setMobile_roaming(cursor.getString(cursor.getColumnIndex(MOBILE_ROAMING_COLUMN)));
				connRec.setSsid(cursor.getString(cursor.getColumnIndex(SSID_COLUMN)));
				connRec.setAuto_reconnect_enabled(cursor.getString(cursor.getColumnIndex(AUTO_RECONNECT_ENABLED_COLUMN)));	
				connRec.setAuto_switch_wifi_enabled(cursor.getString(cursor.getColumnIndex(AUTO_SWITCH_WIFI_ENABLED_COLUMN)));
				connRec.setAdapter_connect_speed(cursor.getString(cursor.getColumnIndex(ADAPTER_CONNECT_SPEED_COLUMN)));
				connRec.setTotal_bytes_in(cursor.getString(cursor.getColumnIndex(TOTAL_IN_COLUMN)));
				connRec.setTotal_bytes_out(cursor.getString(cursor.getColumnIndex(TOTAL_OUT_COLUMN)));
				connRec.setInitial_signal_strength(cursor.getString(cursor.getColumnIndex(INITIAL_SIGNAL_STRNGTH_COLUMN)));
				connRec.setFinal_signal_strength(cursor.getString(cursor.getColumnIndex(FINAL_SIGNAL_STR_COLUMN)));
				connRec.setMobile_device_model(cursor.getString(cursor.getColumnIndex(MOBILE_DEVICE_MODEL_COLUMN)));	
				connRec.setMobile_provider(cursor.getString(cursor.getColumnIndex(MOBILE_PROVIDER_COLUMN)));
				connRec.setSim_card_number(cursor.getString(cursor.getColumnIndex(SIM_CARD_NUMBER_COLUMN)));
				connRec.setMobile_firmware_revision(cursor.getString(cursor.getColumnIndex(MOBILE_FIRMWARE_REVISION_COLUMN)));
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Exception getting SMRS record: " + e.getLocalizedMessage());
			if (AGNCApp.logFocus()) {
				eLog.writeLn(TAG, "Exception getting SMRS record:\n  " + e.getLocalizedMessage());
			}
		} finally {
			// Reached whether the mapping succeeded or threw.
			closeDatabase();
		}
		
		return connRec;
		
	} // end of retrieveConnectRecord
	
	//------------------------------------------------------------------
	// Function: updateConnectRecord
	//------------------------------------------------------------------
	public void updateConnectRecord(SMRSRecord connRec) {
		String updateCmd;
		
		// Build the "Update" for the Connection Record
		updateCmd = "UPDATE SMRSRecord SET " +
					REC_VERSION_COLUMN + " = " + "'" + Byte.toString(connRec.getMras_record_version()) + "'" + ", " +
					DVC_ID_COLUMN + " = " + sqlValue(connRec.getDevice_id()) + ", " +
					STARTDATETIME_COLUMN + " = " + sqlValue(connRec.getStart_datetime()) + ", " +
					ENDDATETIME_COLUMN + " = " + sqlValue(connRec.getEnd_datetime()) + ", " +
					ACCOUNT_COLUMN + " = " + sqlValue(connRec.getAccount()) + ", " +
					USERID_COLUMN + " = " + sqlValue(connRec.getUserid()) + ", " +
					CONNECTION_TYPE_COLUMN + " = " + sqlValue(connRec.getConnection_type()) + ", " +
					AUTH_PROTOCOL_COLUMN + " = " + "'" + Byte.toString(connRec.getAuth_protocol()) + "'" + ", " +
					SERVICE_TYPE_COLUMN + " = " + sqlValue(connRec.getService_type()) + ", " +
					SESSION_TOKEN_IND_COLUMN + " = " + sqlValue(connRec.getSession_token_ind()) + ", " +
					CONN_IP_VERSION_CATEGORY_COLUMN + " = " + sqlValue(connRec.getConn_ip_version_cat()) + ", " +
					VPN_SERVER_TYPE_COLUMN + " = " + sqlValue(connRec.getVpn_server_type()) + ", " +
					CONNECT_RESULT_COLUMN + " = " + sqlValue(connRec.getConnect_result()) + ", " +
					DISCONNECT_REASON_CODE_COLUMN + " = " + sqlValue(connRec.getDisconnect_reason_code()) + ", " +
					VPN_SERVER_ADDRESS_COLUMN + " = " + sqlValue(connRec.getVpn_server_address()) + ", " +
					PUBLIC_ADDRESS_COLUMN + " = " + sqlValue(connRec.getPublic_address()) + ", " +
					GATEWAY_ADDRESS_COLUMN + " = " + sqlValue(connRec.getGateway_address()) + ", " +
					PRIVATE_ADDRESS_COLUMN + " = " + sqlValue(connRec.getPrivate_address()) + ", " +
					IPV6_VPN_SERVER_ADDRESS_COLUMN+" = " + sqlValue(connRec.getIpv6_vpn_server_addr()) + ", " +
					IPV6_PUBLIC_ADDRESS_COLUMN+" = " + sqlValue(connRec.getIpv6_public_address()) + ", " +
					IPV6_GATEWAY_ADDRESS_COLUMN+" = " + sqlValue(connRec.getIpv6_gateway_address()) + ", " +
					IPV6_PRIVATE_ADDRESS_COLUMN+" = " + sqlValue(connRec.getIpv6_private_address()) + ", " +
					MACADDRESS_COLUMN + " = " + sqlValue(connRec.getGateway_mac_address()) + ", " +
					PHONE_NUMBER_COLUMN + " = " + sqlValue(connRec.getPhone_number()) + ", " +
					CLIENT_VERSION_COLUMN + " = " + sqlValue(connRec.getClient_version()) + ", " +
					PACKAGE_ID_COLUMN + " = " + sqlValue(connRec.getPackage_id()) + ", " +
					LANGUAGE_COLUMN + " = " + sqlValue(connRec.getLanguage()) + ", " +
					OS_VERSION_COLUMN + " = " + sqlValue(connRec.getOs_version()) + ", " +
					OS_NAME_COLUMN + " = " + sqlValue(connRec.getOs_name()) + ", " +
					MOBILE_NETWORK_COLUMN + " = " + sqlValue(connRec.getMobile_network()) + ", " +
				    MOBILE_ROAMING_COLUMN +" = " + sqlValue(connRec.getMobile_roaming()) + ", " +
					SSID_COLUMN + " = " + sqlValue(connRec.getSsid()) + ", " +
					AUTO_RECONNECT_ENABLED_COLUMN + " = " + sqlValue(connRec.getAuto_reconnect_enabled()) + ", " +
					AUTO_SWITCH_WIFI_ENABLED_COLUMN + " = " + sqlValue(connRec.getAuto_switch_wifi_enabled()) + ", " +
					ADAPTER_CONNECT_SPEED_COLUMN + " = " + sqlValue(connRec.getAdapter_connect_speed()) + ", " +
					TOTAL_IN_COLUMN + " = " + sqlValue(connRec.getTotal_bytes_in()) + ", " +
					TOTAL_OUT_COLUMN + " = " + sqlValue(connRec.getTotal_bytes_out()) + ", " +
					INITIAL_SIGNAL_STRNGTH_COLUMN + " = " + sqlValue(connRec.getInitial_signal_strength()) + ", " +
					FINAL_SIGNAL_STR_COLUMN +" = " + sqlValue(connRec.getFinal_signal_strength()) + ", " +
					MOBILE_DEVICE_MODEL_COLUMN +" = " + sqlValue(connRec.getMobile_device_model()) + ", " +
					MOBILE_PROVIDER_COLUMN +" = " + sqlValue(connRec.getMobile_provider()) + ", " +
					SIM_CARD_NUMBER_COLUMN +" = " + sqlValue(connRec.getSim_card_number()) + ", " +
					MOBILE_FIRMWARE_REVISION_COLUMN +" = " + sqlValue(connRec.getMobile_firmware_revision()) +
					" WHERE " + CON_ID_COLUMN + " = " + sqlValue(connRec.getCon_id()) + ";";
		
		// updateCmd is built before this try, so a null connRec throws NullPointerException to the
		// caller instead of being logged here.
		try {
			openDatabase();
			sFocusDb.execSQL(updateCmd);
		} catch (Exception e) {
			Log.e(TAG, "Exception updatating SMRS Connection record " + e.getLocalizedMessage());
			if (AGNCApp.logFocus()) {
				eLog.writeLn(TAG, "Exception updating SMRS Connection record:\n  " + e.getLocalizedMessage(), true);
			}
		} finally {
			// Runs after both a successful and a failed execSQL.
			closeDatabase();
		}
		
	} // end of updateConnectRecord
	
	//-------------------------------------------------------------------------
	// FUNCTION:  	getAllConnectRecords
	//-------------------------------------------------------------------------
	public LinkedList<SMRSRecord> getAllConnectRecords() {
		// Reassigned to a fresh SMRSRecord for each row, so each list entry is a separate object.
		SMRSRecord connRec = null;
		LinkedList<SMRSRecord> recList = new LinkedList<SMRSRecord>();

		// Build the select to get all connection records except the pending one
		String selectCmd = "SELECT "+
				"c."+ CON_ID_COLUMN + ", " +
				"c." + REC_VERSION_COLUMN + ", " +
				"c." + DVC_ID_COLUMN + ", " +
				"c." + STARTDATETIME_COLUMN + ", " +
				"c." + ENDDATETIME_COLUMN + ", " +
				"c." + ACCOUNT_COLUMN + ", " +
				"c." + USERID_COLUMN + ", " +
				"c." + CONNECTION_TYPE_COLUMN + ", " +
				"c." + AUTH_PROTOCOL_COLUMN + ", " +
				"c." + SERVICE_TYPE_COLUMN + ", " +
				"c." + SESSION_TOKEN_IND_COLUMN + ", " +
				"c." + CONN_IP_VERSION_CATEGORY_COLUMN + ", " +
				"c." + VPN_SERVER_TYPE_COLUMN + ", " +
				"c." + CONNECT_RESULT_COLUMN + ", " +
				"c." + DISCONNECT_REASON_CODE_COLUMN + ", " +
				"c." + VPN_SERVER_ADDRESS_COLUMN + ", " +
				"c." + PUBLIC_ADDRESS_COLUMN + ", " +
				"c." + GATEWAY_ADDRESS_COLUMN + ", " +
				"c." + PRIVATE_ADDRESS_COLUMN + ", " +
				"c."+ IPV6_VPN_SERVER_ADDRESS_COLUMN+ ", " +
				"c." + IPV6_PUBLIC_ADDRESS_COLUMN+ ", " +
				"c." + IPV6_GATEWAY_ADDRESS_COLUMN+ ", " +
				"c." +IPV6_PRIVATE_ADDRESS_COLUMN+ ", " +
				"c." +MACADDRESS_COLUMN + ", " +
				"c." + PHONE_NUMBER_COLUMN + ", " +
				"c." + CLIENT_VERSION_COLUMN + ", " +
				"c." + PACKAGE_ID_COLUMN + ", " +
				"c." + LANGUAGE_COLUMN + ", " +
				"c." + OS_VERSION_COLUMN + ", " +
				"c." + OS_NAME_COLUMN + ", " +
				"c." + MOBILE_NETWORK_COLUMN + ", " +
				"c." + MOBILE_ROAMING_COLUMN + ", " +
				"c." + SSID_COLUMN + ", " +
				"c." + AUTO_RECONNECT_ENABLED_COLUMN + ", " +
				"c." + AUTO_SWITCH_WIFI_ENABLED_COLUMN + ", " +
				"c." + ADAPTER_CONNECT_SPEED_COLUMN + ", " +
				"c." + TOTAL_IN_COLUMN + ", " +
				"c." + TOTAL_OUT_COLUMN + ", " +
				"c." + INITIAL_SIGNAL_STRNGTH_COLUMN + ", " +
				"c." + FINAL_SIGNAL_STR_COLUMN+ ", " +
				"c." +MOBILE_DEVICE_MODEL_COLUMN + ", " +
				"c." + MOBILE_PROVIDER_COLUMN+ ", " +
				"c."+ SIM_CARD_NUMBER_COLUMN + ", " +
				"c." + MOBILE_FIRMWARE_REVISION_COLUMN +
		" FROM SMRSRecord c" +
		" WHERE c." + CON_ID_COLUMN + " <> " + sqlValue(AppSettings.getPendingSMRSConId()) + " AND" +
		" c.StartDateTime <> ''" +
		" ORDER BY c.StartDateTime DESC" +
		";";
		
		// If the pending ConId is null, sqlValue turns it into the text 'null', so the filter then
		// excludes only a row whose ConId is that exact text. sqlValue stores StartDateTime as
		// text, so ORDER BY compares it as text. The newest-first order therefore depends on the
		// stored format sorting in time order.
		try {
			openDatabase();

			// Get all connect records not in the pending state
			Cursor cursor = sFocusDb.rawQuery(selectCmd, null);

			// The cursor starts before the first row, so moveToNext visits each row once, the
			// first one included. On an empty result the loop ends at once.
			while (cursor.moveToNext()) {
				if( cursor.getCount() > 0 ) {
					connRec = new SMRSRecord();
					connRec.setCon_id(cursor.getString(cursor.getColumnIndex(CON_ID_COLUMN)));
					// A version that cannot be parsed throws here and ends the loop. The list
					// keeps the records added before this row, and that row is left out.
					connRec.setMras_record_version(Byte.valueOf(cursor.getString(cursor.getColumnIndex(REC_VERSION_COLUMN))));
					connRec.setDevice_id(cursor.getString(cursor.getColumnIndex(DVC_ID_COLUMN)));
					connRec.setStart_datetime(cursor.getString(cursor.getColumnIndex(STARTDATETIME_COLUMN)));
					connRec.setEnd_datetime(cursor.getString(cursor.getColumnIndex(ENDDATETIME_COLUMN)));
					connRec.setAccount(cursor.getString(cursor.getColumnIndex(ACCOUNT_COLUMN)));
					connRec.setUserid(cursor.getString(cursor.getColumnIndex(USERID_COLUMN)));
					connRec.setConnection_type(cursor.getString(cursor.getColumnIndex(CONNECTION_TYPE_COLUMN)));
					connRec.setAuth_protocol(Byte.valueOf(cursor.getString(cursor.getColumnIndex(AUTH_PROTOCOL_COLUMN))));
					connRec.setService_type(cursor.getString(cursor.getColumnIndex(SERVICE_TYPE_COLUMN)));
					connRec.setSession_token_ind(cursor.getString(cursor.getColumnIndex(SESSION_TOKEN_IND_COLUMN)));
					connRec.setConn_ip_version_cat(cursor.getString(cursor.getColumnIndex(CONN_IP_VERSION_CATEGORY_COLUMN)));
					connRec.setVpn_server_type(cursor.getString(cursor.getColumnIndex(VPN_SERVER_TYPE_COLUMN)));
					connRec.setConnect_result(cursor.getString(cursor.getColumnIndex(CONNECT_RESULT_COLUMN)));
					connRec.setDisconnect_reason_code(cursor.getString(cursor.getColumnIndex(DISCONNECT_REASON_CODE_COLUMN)));
					connRec.setVpn_server_address(cursor.getString(cursor.getColumnIndex(VPN_SERVER_ADDRESS_COLUMN)));
					connRec.setPublic_address(cursor.getString(cursor.getColumnIndex(PUBLIC_ADDRESS_COLUMN)));
					connRec.setGateway_address(cursor.getString(cursor.getColumnIndex(GATEWAY_ADDRESS_COLUMN)));			
					connRec.setPrivate_address(cursor.getString(cursor.getColumnIndex(PRIVATE_ADDRESS_COLUMN)));
					connRec.setIpv6_vpn_server_addr(cursor.getString(cursor.getColumnIndex(IPV6_VPN_SERVER_ADDRESS_COLUMN)));
					connRec.setIpv6_public_address(cursor.getString(cursor.getColumnIndex(IPV6_PUBLIC_ADDRESS_COLUMN)));
					connRec.setIpv6_gateway_address(cursor.getString(cursor.getColumnIndex(IPV6_GATEWAY_ADDRESS_COLUMN)));
					connRec.setIpv6_private_address(cursor.getString(cursor.getColumnIndex(IPV6_PRIVATE_ADDRESS_COLUMN)));
					connRec.setGateway_mac_address(cursor.getString(cursor.getColumnIndex(MACADDRESS_COLUMN)));
					connRec.setPhone_number(cursor.getString(cursor.getColumnIndex(PHONE_NUMBER_COLUMN)));
					connRec.setClient_version(cursor.getString(cursor.getColumnIndex(CLIENT_VERSION_COLUMN)));
					connRec.setPackage_id(cursor.getString(cursor.getColumnIndex(PACKAGE_ID_COLUMN)));
					connRec.setLanguage(cursor.getString(cursor.getColumnIndex(LANGUAGE_COLUMN)));
					connRec.setOs_version(cursor.getString(cursor.getColumnIndex(OS_VERSION_COLUMN)));
					connRec.setOs_name(cursor.getString(cursor.getColumnIndex(OS_NAME_COLUMN)));
					connRec.setMobile_network(cursor.getString(cursor.getColumnIndex(MOBILE_NETWORK_COLUMN)));
					connRec.setMobile_roaming(cursor.getString(cursor.getColumnIndex(MOBILE_ROAMING_COLUMN)));
					connRec.setSsid(cursor.getString(cursor.getColumnIndex(SSID_COLUMN)));
					connRec.setAuto_reconnect_enabled(cursor.getString(cursor.getColumnIndex(AUTO_RECONNECT_ENABLED_COLUMN)));
					connRec.setAuto_switch_wifi_enabled(cursor.getString(cursor.getColumnIndex(AUTO_SWITCH_WIFI_ENABLED_COLUMN)));
					connRec.setAdapter_connect_speed(cursor.getString(cursor.getColumnIndex(ADAPTER_CONNECT_SPEED_COLUMN)));
					connRec.setTotal_bytes_in(cursor.getString(cursor.getColumnIndex(TOTAL_IN_COLUMN)));
					connRec.setTotal_bytes_out(cursor.getString(cursor.getColumnIndex(TOTAL_OUT_COLUMN)));
					connRec.setInitial_signal_strength(cursor.getString(cursor.getColumnIndex(INITIAL_SIGNAL_STRNGTH_COLUMN)));
					connRec.setFinal_signal_strength(cursor.getString(cursor.getColumnIndex(FINAL_SIGNAL_STR_COLUMN)));
					connRec.setMobile_device_model(cursor.getString(cursor.getColumnIndex(MOBILE_DEVICE_MODEL_COLUMN)));
					connRec.setMobile_provider(cursor.getString(cursor.getColumnIndex(MOBILE_PROVIDER_COLUMN)));
					connRec.setSim_card_number(cursor.getString(cursor.getColumnIndex(SIM_CARD_NUMBER_COLUMN)));
					connRec.setMobile_firmware_revision(cursor.getString(cursor.getColumnIndex(MOBILE_FIRMWARE_REVISION_COLUMN)));
					
					// Only records whose every field was read are added.
					recList.add(connRec); // add record to list
				}  //end if
			}  // end while
			cursor.close(); // Free up the cursor

			// Written whether or not AGNCApp.logFocus() is on, so the count is recorded whenever
			// the loop ends without an exception.
			eLog.writeLn(TAG, "Retrieved "+ Integer.toString(recList.size()) + " SMRS connection records from database.", true);
			
		} catch (Exception e) {
			Log.e(TAG, "Exception getting SMRS Connection records:  " + e.getLocalizedMessage());
			if (AGNCApp.logFocus()) {
				eLog.writeLn(TAG, "Exception getting SMRS Connection records:\n  " + e.getLocalizedMessage());
			}
		} finally {
			// Runs after both a successful and a failed read, so the handle is closed before the
			// list is returned.
			closeDatabase();
		}

		return recList;
	}

	//-------------------------------------------------------------------------
	// FUNCTION:  	deleteRecord
	//
	// DESCRIPTION: Delete the record with the given ConId from the database.
	//-------------------------------------------------------------------------
	public boolean deleteRecord(String conId) {
		boolean retVal = false;
		String deleteCmd = "";
		
		// Log and display the delete functions
		if (AGNCApp.logFocus()) {
			eLog.writeLn(TAG, "Deleting SMRS Connection record -", true);
			eLog.writeLn(TAG, "  ConId: " + conId);
			Log.v(TAG, "Deleting SMRS Connection record ConId: " + conId);
			}
		
		// Build delete commands for the connection record
		deleteCmd = "DELETE FROM SMRSRecord WHERE ConId = " + sqlValue(conId) + "; ";
		if (AGNCApp.logFocus()) {
			Log.v(TAG, deleteCmd);
		}
		
		try {
			openDatabase();

			// Set before execSQL, so the catch below is the only path back to false.
			retVal = true;
			// Connection Record
			sFocusDb.execSQL(deleteCmd);

		} catch (Exception e) {
			retVal = false;
			// A failed delete is logged only when focus logging is on, whereas the other methods
			// also log failures to Android Log unconditionally.
			if (AGNCApp.logFocus()) {
				Log.e(TAG, "Exception: " + e.getLocalizedMessage());
				eLog.writeLn(TAG, "Exception: " + e.getLocalizedMessage());
			}
		} finally {
			closeDatabase();
		}			

		return retVal;
		
	} // end of deleteRecord
	
	//-----------------------------------------------------------------
	// FUNCTION:    openDatabase
	// DESCRIPTION: Open a connection to the SQLite database.
	//------------------------------------------------------------------
	private boolean openDatabase(){
		try {
			if (AGNCApp.logFocus()) Log.i(TAG, "openDatabase()");
			// If openDb throws, this assignment never happens, so sFocusDb keeps whatever it held
			// before.
			sFocusDb = this.openDb();
		} catch(SQLiteException se) {
			if (AGNCApp.logFocus()) eLog.writeLn(TAG, "Unable to open database:\n"+se.getLocalizedMessage());
			Log.e(TAG, "Unable to open database: " + se.getLocalizedMessage());
		}catch (Exception e){
			if (AGNCApp.logFocus()) eLog.writeLn(TAG, "Exception opening database:\n"+e.getLocalizedMessage());
			Log.e(TAG, "Exception opening database: " + e.getLocalizedMessage());
		}
		
		// True does not prove this call opened a handle, because a thrown openDb leaves an earlier
		// value in place.
		return (sFocusDb != null);
	}

	//-----------------------------------------------------------------
	// FUNCTION:    closeDatabase
	// DESCRIPTION:	Close the SQLite database.
	//------------------------------------------------------------------
	private void closeDatabase(){
		try{
			// sFocusDb is not reset here, so it keeps pointing at the closed handle until the next
			// openDatabase.
			this.close();
		} catch(SQLiteException se) {
			if (AGNCApp.logFocus()) eLog.writeLn(TAG, "Exception closing database:\n"+se.getLocalizedMessage());
			Log.e(TAG, "Exception closing database: " + se.getLocalizedMessage());
		}
	}	

}
