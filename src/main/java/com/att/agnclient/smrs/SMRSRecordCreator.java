/*
 * Builds one SMRS connection record in memory from WiFi and VPN focus records and hands it to
 * SMRSData for storage. A single shared instance holds the working record in smrsRecord, so
 * createRecord or retrieveRecord must run before the focus-record updateRecord overloads,
 * saveRecord or the no-argument updateRecord; until then smrsRecord is null and those calls end in
 * their NullPointerException handlers. The focus-record overloads only set fields on that record,
 * while saveRecord and updateRecord() pass it to putConnectRecord and updateConnectRecord. The
 * record-handling methods catch their own exceptions and only log them, so callers get no failure
 * signal.
 */
package com.att.agnclient.smrs;

import android.util.Log;

import com.att.agnclient.controller.Controller;
import com.att.agnclient.focus.VpnFocusRecord;
import com.att.agnclient.focus.WifiFocusRecord;
import com.att.agnclient.home.AccessPoint;
import com.att.agnclient.home.NetworkConnectionController;
import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.AGNCApp;

public class SMRSRecordCreator {
	private static final String TAG = "SMRS_RECORD_CREATER";
	private static SMRSRecordCreator instance = null;
	private static EventLog eLog = EventLog.getInstance();
	
	/**
	 * The record every update method writes into; replaced by createRecord and by a successful
	 * retrieveRecord, and null until one of them runs.
	 */
	private SMRSRecord smrsRecord = null;
	private SMRSData dataHelper = null; 
	private NetworkConnectionController ncc = null;
	
	
	/**
	 * The first call builds the instance, which also creates its SMRSData and
	 * NetworkConnectionController; later calls return that same object until
	 * DeleteSMRSRecordCreatorInstance clears it.
	 */
	public static SMRSRecordCreator getInstance() {
		if (instance == null) {
			instance = new SMRSRecordCreator();
		}
		return instance;
	}
    
	public static void DeleteSMRSRecordCreatorInstance() {
		if (instance != null) {
			// Dropping the reference means the next getInstance builds a new object whose
			// smrsRecord is null, so a record this instance had not yet saved can no longer be
			// reached through getInstance.
			instance = null;
			if(AGNCApp.logFocus()){
				Log.d(TAG,"Deleted SMRSRecordCreator instance.");
			}
		}
	}
	
	private SMRSRecordCreator () {
		if(AGNCApp.logFocus()){
			Log.d(TAG,"SMRSRecordCreator constructor was called.");
		}
		dataHelper = new SMRSData();
		ncc = new NetworkConnectionController();
	}
	
	public  void createRecord() {
		try {
			smrsRecord = new SMRSRecord();
			// initialize takes an empty string here and returns the connection id; the id is
			// stored as pending in AppSettings only when non-empty, but it is set on the record
			// whatever its value, including null.
			String conId = smrsRecord.initialize("");
			if (conId != null && !conId.isEmpty()) {
				AppSettings.setPendingSMRSConId(conId);
			}	
			smrsRecord.setCon_id(conId);
			// Unlike most logs here, this debug line is written whether or not logFocus is on.
			Log.d(TAG,"SMRS connection record is created.");
		} catch (NullPointerException npe) {
			Log.e(TAG,"NullPointerException retrieving SMRS connection record:  ",npe);
			if(AGNCApp.logFocus()){
				eLog.writeLn(TAG, "NullPointerException retrieving SMRS connection record:\n  "  + npe.getLocalizedMessage());
			}
		} catch (Exception e) {
			Log.e(TAG,"Exception retrieving SMRS connection record:  " + e.getLocalizedMessage());
			if(AGNCApp.logFocus()){
				eLog.writeLn(TAG, "Exception retrieving SMRS connection record:\n  "  + e.getLocalizedMessage());
			}
		}
	}
	
	public  void retrieveRecord(String conId) {
		try {
		    if (conId != null && !conId.isEmpty()) {
		        // A null result leaves the previous smrsRecord in place, which may be a record
		        // from an earlier createRecord or still null; the debug log below is written
		        // either way.
		        SMRSRecord record = dataHelper.retrieveConnectRecord(conId);
		        if (record != null) {
		            smrsRecord = record;
		        }
		        if(AGNCApp.logFocus()){
		            Log.d(TAG,"SMRS connection record is retrieved from database.");
		        }
		    } else {
		        // A null or empty id changes nothing.
		        Log.d(TAG,"SMRS conId does not exist can be caused by user data wipe");
		    }
		} catch (NullPointerException npe) {
			Log.e(TAG,"NullPointerException retrieving SMRS connection record:  ",npe);
			if(AGNCApp.logFocus()){
				eLog.writeLn(TAG, "NullPointerException retrieving SMRS connection record:\n  "  + npe.getLocalizedMessage());
			}
		} catch (Exception e) {
			Log.e(TAG,"Exception retrieving SMRS connection record:  " + e.getLocalizedMessage());
			if(AGNCApp.logFocus()){
				eLog.writeLn(TAG, "Exception retrieving SMRS connection record:\n  "  + e.getLocalizedMessage());
			}
		}
	}
	
	public void updateRecord(WifiFocusRecord wfRecord) {
		try {
			// Fill in datetime for WiFi connect record
			if (wfRecord.type == WifiFocusRecord.RecordType.WIFICON) {	
				String startDateTime = "";
				// The start time is the date and time joined by a hyphen only when both parts are
				// non-empty; otherwise an empty string is passed to the GMT conversion.
				if (wfRecord.StartDate != null && !wfRecord.StartDate.isEmpty() && wfRecord.StartTime != null && !wfRecord.StartTime.isEmpty()) {
					startDateTime = wfRecord.StartDate + "-" + wfRecord.StartTime;
				}
				smrsRecord.setStart_datetime(AppSettings.ConvertLocalDateTimeToGMT(startDateTime));
				smrsRecord.setDevice_id(AppSettings.getMDMDeviceId());
				// Account and user id overwrite earlier values only when non-empty, so a blank
				// focus value keeps what the record already holds.
				if (wfRecord.Account != null && !wfRecord.Account.isEmpty()) {
				    smrsRecord.setAccount(wfRecord.Account);
				}
				if (wfRecord.UserId != null && !wfRecord.UserId.isEmpty()) {
				    smrsRecord.setUserid(wfRecord.UserId);
				}
		        smrsRecord.setSsid(wfRecord.SSID);
		        smrsRecord.setService_type(SMRSUtilities.getServiceTypeInDecimalFormat(wfRecord.Service));
		        smrsRecord.setPrivate_address(wfRecord.LocalIP);
		        // The public address comes from AGNCApp rather than from the focus record.
		        smrsRecord.setPublic_address(AGNCApp.getPublicIP());
		        smrsRecord.setGateway_address(wfRecord.GatewayIP);
		        // Numeric focus values are stored as decimal text.
		        smrsRecord.setInitial_signal_strength(Integer.toString(wfRecord.InitSignalStrngth));
		        // Integer division into thousands, e.g. 54000 becomes "54" and any value below
		        // 1000 becomes "0".
		        smrsRecord.setAdapter_connect_speed(Integer.toString(wfRecord.InitConnectSpeed/1000));
		        smrsRecord.setGateway_mac_address(wfRecord.HotspotMAC);
		        smrsRecord.setConnect_result(Integer.toString(wfRecord.ResultCode));
		        // The connection type is fixed to "W" here, while the VPN overload copies it from
		        // the focus record.
		        smrsRecord.setConnection_type("W");
		        
		        // save over any signal strength recorded in connecting phase
		        smrsRecord.setFinal_signal_strength(Integer.toString(wfRecord.LastSignalStr));
		       
		        // Unlike the start time, the end date and time are joined without checking for
		        // missing parts.
		        String endDateTime = wfRecord.EndDate + "-" + wfRecord.EndTime;
		        smrsRecord.setEnd_datetime(AppSettings.ConvertLocalDateTimeToGMT(endDateTime));
		        
		        // Adds the session token indicator and the auto-reconnect and auto-switch flags
		        // read from AppSettings.
		        figureSessionInfo(smrsRecord);
				if(AGNCApp.logFocus()){
					eLog.writeLn(TAG, "Updated SMRS Connection record with Wifi connect attempt " + wfRecord.Retry + " details.");
				}
			} else if (wfRecord.type == WifiFocusRecord.RecordType.WIFIDIS) {
			
				// A disconnect sets only the end time and final signal strength; start time,
				// addresses and result from the connect update stay as they were. Record types
				// other than WIFICON and WIFIDIS change nothing.
				String endDateTime = "";
				if (wfRecord.EndDate != null && !wfRecord.EndDate.isEmpty() && wfRecord.EndTime != null && !wfRecord.EndTime.isEmpty()) {
					endDateTime = wfRecord.EndDate + "-" + wfRecord.EndTime;
				}
				smrsRecord.setEnd_datetime(AppSettings.ConvertLocalDateTimeToGMT(endDateTime));
				smrsRecord.setFinal_signal_strength(Integer.toString(wfRecord.LastSignalStr));
				if(AGNCApp.logFocus()){
					eLog.writeLn(TAG, "Updated SMRS Connection record with Wifi disconnect attempt details.");
				}
			}
		} catch (NullPointerException npe) {
			Log.e(TAG,"NullPointerException updating SMRS connection record:  ",npe);
			if(AGNCApp.logFocus()){
				eLog.writeLn(TAG, "NullPointerException updating SMRS connection record:\n  "  + npe.getLocalizedMessage());
			}
		} catch (Exception e) {
			Log.e(TAG,"Exception updating SMRS connection record:  " + e.getLocalizedMessage());
			if(AGNCApp.logFocus()){
				eLog.writeLn(TAG, "Exception updating SMRS connection record:\n  "  + e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Follows the same pattern as the WiFi overload for VPNCON and VPNDIS records; live set to
	 * false also stamps an end time during the connect update. Other record types change nothing.
	 */
	public void updateRecord(VpnFocusRecord vpRecord, boolean live) {
		try {
			// Fill in datetime for VPN connect record
			if (vpRecord.type == WifiFocusRecord.RecordType.VPNCON) {	
				String startDateTime = "";
				if (vpRecord.StartDate != null && !vpRecord.StartDate.isEmpty() && vpRecord.StartTime != null && !vpRecord.StartTime.isEmpty()) {
					startDateTime = vpRecord.StartDate + "-" + vpRecord.StartTime;
				}
				smrsRecord.setStart_datetime(AppSettings.ConvertLocalDateTimeToGMT(startDateTime));
				smrsRecord.setDevice_id(AppSettings.getMDMDeviceId());
				if (vpRecord.Account != null && !vpRecord.Account.isEmpty()) {
				    smrsRecord.setAccount(vpRecord.Account);
				}
				if (vpRecord.UserId != null && !vpRecord.UserId.isEmpty()) {
                    smrsRecord.setUserid(vpRecord.UserId);
                }
				// Only positive values are stored, keeping the low 8 bits as a byte, e.g. 258
				// (0x102) becomes 2.
				if ( vpRecord.AuthProtocol > 0) {
				    smrsRecord.setAuth_protocol((byte)(vpRecord.AuthProtocol & 0xff));
				}
		        smrsRecord.setVpn_server_type(Integer.toString(vpRecord.HostType));
		        smrsRecord.setService_type(SMRSUtilities.getServiceTypeInDecimalFormat(vpRecord.Service));
		        smrsRecord.setConnection_type(vpRecord.ConnectionType);
		        smrsRecord.setConn_ip_version_cat(Integer.toString(vpRecord.ConnectionIPVersionCategory));		        
		        // The same ReasonCode fills both the connect result and the disconnect reason; a
		        // later VPNDIS update overwrites the disconnect reason with its own code.
		        smrsRecord.setConnect_result(vpRecord.ReasonCode);
		        smrsRecord.setDisconnect_reason_code(vpRecord.ReasonCode);
		        smrsRecord.setTotal_bytes_in(Integer.toString(vpRecord.TotalIn));
		        smrsRecord.setTotal_bytes_out(Integer.toString(vpRecord.TotalOut));
		        smrsRecord.setVpn_server_address(vpRecord.TunnelServer);
		        smrsRecord.setPublic_address(vpRecord.InternetIP);
		        smrsRecord.setGateway_address(vpRecord.Gateway);
		        smrsRecord.setPrivate_address(vpRecord.LocalIPAddress);
		        smrsRecord.setIpv6_vpn_server_addr(vpRecord.IPv6TunnelServer);
		        smrsRecord.setIpv6_public_address(vpRecord.IPv6InternetIP);
		        smrsRecord.setIpv6_gateway_address(vpRecord.IPv6Gateway);
		        smrsRecord.setIpv6_private_address(vpRecord.IPv6LocalIPAddress);
		        smrsRecord.setGateway_mac_address(vpRecord.MacAddress);
		        // IMEI and phone number are written only when the controller returns non-empty
		        // text, so an empty lookup keeps any earlier value.
		        if(!ncc.getIMEI().isEmpty())
		        	smrsRecord.setSim_card_number(ncc.getIMEI());
		        if (!ncc.getPhoneNumber().isEmpty())
		        	smrsRecord.setPhone_number(ncc.getPhoneNumber());
		        smrsRecord.setMobile_provider(ncc.getMobileNetworkOperatorId());
		        smrsRecord.setMobile_network(ncc.getMobileNetworkType());
		        smrsRecord.setMobile_roaming(ncc.getMobileRoaming());
		        figureSessionInfo(smrsRecord);
		        // The focus record's initial signal strength is used only if the record has none
		        // yet, e.g. one set by an earlier WiFi connect update; the access point value
		        // below is a second fallback used when this one is also empty.
		        if (smrsRecord.getInitial_signal_strength() == null
		                || smrsRecord.getInitial_signal_strength().isEmpty()) {
		            smrsRecord.setInitial_signal_strength(vpRecord.initailSignalStrength);
		        }
		        
		        // When not live, the end time is converted from an empty string, the same input
		        // used above when start parts are missing.
		        if(!live){	        
		        	smrsRecord.setEnd_datetime(AppSettings.ConvertLocalDateTimeToGMT(""));	
				}
                // For connection type "W", the SSID comes from the controller's selected access
                // point, overwriting any SSID set earlier, and its signal percentage fills the
                // initial strength if that is still empty; with no selected access point nothing
                // here changes.
                if (vpRecord.ConnectionType != null && "W".equals(vpRecord.ConnectionType)) {
                    AccessPoint connectedAP = Controller.getInstance().getSelectedAccessPoint();
                    if (connectedAP != null) {
		            smrsRecord.setSsid(connectedAP.getSSID());

			        if (smrsRecord.getInitial_signal_strength() == null
	                    || smrsRecord.getInitial_signal_strength().isEmpty()) {
	                     smrsRecord.setInitial_signal_strength(Integer.toString(connectedAP.getSignalStrengthPercentage()));
	                }
		      }   
		    }
				if(AGNCApp.logFocus()){
					eLog.writeLn(TAG, "Updated SMRS Connection record with VPN connect attempt " + vpRecord.RetryCount  + " details.");
				}
			} else if (vpRecord.type == WifiFocusRecord.RecordType.VPNDIS) {
				String endDateTime = "";
				if (vpRecord.EndDate != null && !vpRecord.EndDate.isEmpty() && vpRecord.EndTime != null && !vpRecord.EndTime.isEmpty()) {
					endDateTime = vpRecord.EndDate + "-" + vpRecord.EndTime;
				}
				smrsRecord.setEnd_datetime(AppSettings.ConvertLocalDateTimeToGMT(endDateTime));
				// The disconnect overwrites the reason and byte counts written by the connect
				// update with their final values.
				smrsRecord.setDisconnect_reason_code(vpRecord.ReasonCode);
				smrsRecord.setTotal_bytes_in(Integer.toString(vpRecord.TotalIn));
		        smrsRecord.setTotal_bytes_out(Integer.toString(vpRecord.TotalOut));
		        smrsRecord.setFinal_signal_strength(vpRecord.finalSignalStrength);

		        // This is the same access point fallback as in the connect branch, but here it
		        // fills the final signal strength.
		        if (vpRecord.ConnectionType != null && "W".equals(vpRecord.ConnectionType)) {
		            AccessPoint connectedAP = Controller.getInstance().getSelectedAccessPoint();
		            if (connectedAP != null) {
		                smrsRecord.setSsid(connectedAP.getSSID());
		                if (smrsRecord.getFinal_signal_strength() == null
		                    || smrsRecord.getFinal_signal_strength().isEmpty()) {
		                    smrsRecord.setFinal_signal_strength(Integer.toString(connectedAP.getSignalStrengthPercentage()));
		                }
		            }	          
		        }
		                
				if(AGNCApp.logFocus()){
					eLog.writeLn(TAG, "Updated SMRS Connection record with VPN disconnect attempt details.");
				}
			}
		} catch (NullPointerException npe) {
			Log.e(TAG,"NullPointerException updating SMRS connection record:  ",npe);
			if(AGNCApp.logFocus()){
				eLog.writeLn(TAG, "NullPointerException updating SMRS connection record:\n  "  + npe.getLocalizedMessage());
			}
		} catch (Exception e) {
			Log.e(TAG,"Exception updating SMRS connection record:  ",e);
			if(AGNCApp.logFocus()){
				eLog.writeLn(TAG, "Exception updating SMRS connection record:\n  "  + e.getLocalizedMessage());
			}
		}
	}
	/**
	 * Writes the session token indicator and the Y/N auto-reconnect and auto-switch flags onto
	 * rec. A failure reading settings is logged and skips the remaining flags, so the summary log
	 * below can show values left over from earlier.
	 */
	private void figureSessionInfo(SMRSRecord rec){
	    try{
        rec.setSession_token_ind(AppSettings.getIsSessionTokenUsed());
        if(AppSettings.getAutoReconnectDefault()){
            rec.setAuto_reconnect_enabled("Y");
        }else{
            rec.setAuto_reconnect_enabled("N");
        }
        if(AppSettings.getAutoSwitchWiFiEnabled()){
            rec.setAuto_switch_wifi_enabled("Y");
        }else{
            rec.setAuto_switch_wifi_enabled("N");
        }
        } catch (Exception e) {
            // This log is written regardless of logFocus, unlike the summary below it.
            eLog.writeLn(TAG, "session info: " + e.toString());
        }
	    if(AGNCApp.logFocus()){
            eLog.writeLn(TAG, "isSessionToken:" + rec.getSession_token_ind() + "; isAutoReconnect:" + rec.getAuto_reconnect_enabled()
                    + "; isAutoSwitchWifi: " + rec.getAuto_switch_wifi_enabled());
        }
	}
	
	/**
	 * Passes the current record to putConnectRecord, then prints it through toString in the debug
	 * log whether or not logFocus is on.
	 */
	public void saveRecord(){
		try {
			dataHelper.putConnectRecord(smrsRecord);
			Log.d(TAG,"Created SMRS connection record:\n" + smrsRecord.toString());
			if(AGNCApp.logFocus()){
				eLog.writeLn(TAG, "Created SMRS connection record:\n" + smrsRecord.toString(), true);
			}
		} catch (NullPointerException npe) {
			Log.e(TAG,"NullPointerException Creating SMRS connection record:  ",npe);
			if(AGNCApp.logFocus()){
				eLog.writeLn(TAG, "NullPointerException Creating SMRS connection record:\n  "  + npe.getLocalizedMessage());
			}
		} catch (Exception e) {
			Log.e(TAG,"Exception Creating SMRS connection record:  " + e.getLocalizedMessage());
			if(AGNCApp.logFocus()){
				eLog.writeLn(TAG, "Exception Creating SMRS connection record:\n  "  + e.getLocalizedMessage());
			}
		}
	
	}
	
	/**
	 * Writes the current record through updateConnectRecord instead of putConnectRecord; failures
	 * are only logged, as in saveRecord.
	 */
	public void updateRecord(){
	    try {
            dataHelper.updateConnectRecord(smrsRecord);
            if(AGNCApp.logFocus()){
                eLog.writeLn(TAG, "Updated SMRS connection record:\n" + smrsRecord.toString(), true);
            }
        } catch (NullPointerException npe) {
            Log.e(TAG,"NullPointerException Updating SMRS connection record:  ",npe);
            if(AGNCApp.logFocus()){
                eLog.writeLn(TAG, "NullPointerException Updating SMRS connection record:\n  "  + npe.getLocalizedMessage());
            }
        } catch (Exception e) {
            Log.e(TAG,"Exception Updating SMRS connection record:  " + e.getLocalizedMessage());
            if(AGNCApp.logFocus()){
                eLog.writeLn(TAG, "Exception Updating SMRS connection record:\n  "  + e.getLocalizedMessage());
            }
        }
	}
}
