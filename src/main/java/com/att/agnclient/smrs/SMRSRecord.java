/*
 * Holds one connection record as a flat set of mostly string fields, each with a plain getter and
 * setter. initialize() must run before the record is used. It takes or generates the connection id
 * and gives every field except device_type a default. It also fills in the client version, OS,
 * language and manufacturer from the running device. Two private helpers build the client version
 * from the installed package and the OS string from Build. toString() renders the record as
 * labelled lines separated by CRLF, and reads the device type and model straight from AppSettings
 * and Build at print time rather than from fields.
 */
package com.att.agnclient.smrs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.att.agnclient.focus.FocusReporting;
import com.att.agnclient.preferences.AppSettings;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.util.Locale;

/**
 * 
 * This class represents a single SMRS record.
 * 
 */
public class SMRSRecord {
	
	/**
	 * Log tag used only by getAppVersion when the package lookup fails and focus logging is on.
	 */
	private static final String TAG = "SMRS_Record";
	
	/**
	 * Every field below starts out null, and initialize() assigns all of them except device_type.
	 * Until it runs, getters return null and toString fails on the two boxed Byte fields.
	 */
	private String con_id;
	/**
	 * Boxed Byte rather than byte: toString unboxes it through Byte.toString, which throws
	 * NullPointerException while the value is still null.
	 */
	private Byte mras_record_version;
	private String device_id; 
	/**
	 * The only field initialize() leaves alone, so it keeps any earlier value across a
	 * re-initialization; toString never prints it.
	 */
	private String device_type; 
	private String start_datetime;
	private String end_datetime;
	private String account;
	private String userid;
	private String connection_type;
	/**
	 * Boxed like mras_record_version and unboxed the same way in toString; initialize() sets it to
	 * 0.
	 */
	private Byte auth_protocol;
	private String service_type;
	private String session_token_ind;
	private String conn_ip_version_cat;
	private String vpn_server_type;
	private String connect_result;
	private String disconnect_reason_code;
	private String vpn_server_address;
	private String public_address;
	private String gateway_address;
	private String private_address;
	private String ipv6_vpn_server_addr;
	private String ipv6_public_address;
	private String ipv6_gateway_address;
	private String ipv6_private_address;
	private String gateway_mac_address;
	private String liginfo;
	private String pop;
	private String phone_number;
	private String from_country;
	private String to_country;
	private String plap_logon;
	private String client_version;
	private String package_id;
	private String language;
	private String os_version;
	private String os_name;
	private String mobile_network;
	private String apn;
	private String mobile_roaming;
	private String ssid;
	private String auto_reconnect_enabled;
	private String auto_switch_wifi_enabled;
	private String adapter_connect_speed;
	private String total_bytes_in;
	private String total_bytes_out;
	private String initial_signal_strength;
	private String final_signal_strength;
	private String mobile_device_model;
	private String mobile_provider;
	private String sim_card_number;
	private String mobile_firmware_revision;

    public String getCon_id() {
        return con_id;
    }

    /**
     * Setters store whatever they are given with no checks or trimming, so a null passed in is
     * kept as null.
     */
    public void setCon_id(String con_id) {
        this.con_id = con_id;
    }

    public Byte getMras_record_version() {
        return mras_record_version;
    }

    /**
     * Passing null here makes a later toString throw, because the value is unboxed there.
     */
    public void setMras_record_version(Byte mras_record_version) {
        this.mras_record_version = mras_record_version;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_type() {
        return device_type;
    }

    /**
     * Stored but not read by toString, which prints the device type from AppSettings instead, so
     * this setter has no effect on that text.
     */
    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getStart_datetime() {
        return start_datetime;
    }

    public void setStart_datetime(String start_datetime) {
        this.start_datetime = start_datetime;
    }

    public String getEnd_datetime() {
        return end_datetime;
    }

    public void setEnd_datetime(String end_datetime) {
        this.end_datetime = end_datetime;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getConnection_type() {
        return connection_type;
    }

    public void setConnection_type(String connection_type) {
        this.connection_type = connection_type;
    }

    public Byte getAuth_protocol() {
        return auth_protocol;
    }

    /**
     * Same rule as setMras_record_version: a null stored here makes toString throw.
     */
    public void setAuth_protocol(Byte auth_protocol) {
        this.auth_protocol = auth_protocol;
    }

    public String getService_type() {
        return service_type;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    public String getSession_token_ind() {
        return session_token_ind;
    }

    public void setSession_token_ind(String session_token_ind) {
        this.session_token_ind = session_token_ind;
    }

    public String getConn_ip_version_cat() {
        return conn_ip_version_cat;
    }

    public void setConn_ip_version_cat(String conn_ip_version_cat) {
        this.conn_ip_version_cat = conn_ip_version_cat;
    }

    public String getVpn_server_type() {
        return vpn_server_type;
    }

    public void setVpn_server_type(String vpn_server_type) {
        this.vpn_server_type = vpn_server_type;
    }

    public String getConnect_result() {
        return connect_result;
    }

    public void setConnect_result(String connect_result) {
        this.connect_result = connect_result;
    }

    public String getDisconnect_reason_code() {
        return disconnect_reason_code;
    }

    public void setDisconnect_reason_code(String disconnect_reason_code) {
        this.disconnect_reason_code = disconnect_reason_code;
    }

    public String getVpn_server_address() {
        return vpn_server_address;
    }

    public void setVpn_server_address(String vpn_server_address) {
        this.vpn_server_address = vpn_server_address;
    }

    public String getPublic_address() {
        return public_address;
    }

    public void setPublic_address(String public_address) {
        this.public_address = public_address;
    }

    public String getGateway_address() {
        return gateway_address;
    }

    public void setGateway_address(String gateway_address) {
        this.gateway_address = gateway_address;
    }

    public String getPrivate_address() {
        return private_address;
    }

    public void setPrivate_address(String private_address) {
        this.private_address = private_address;
    }

    public String getIpv6_vpn_server_addr() {
        return ipv6_vpn_server_addr;
    }

    public void setIpv6_vpn_server_addr(String ipv6_vpn_server_addr) {
        this.ipv6_vpn_server_addr = ipv6_vpn_server_addr;
    }

    public String getIpv6_public_address() {
        return ipv6_public_address;
    }

    public void setIpv6_public_address(String ipv6_public_address) {
        this.ipv6_public_address = ipv6_public_address;
    }

    public String getIpv6_gateway_address() {
        return ipv6_gateway_address;
    }

    public void setIpv6_gateway_address(String ipv6_gateway_address) {
        this.ipv6_gateway_address = ipv6_gateway_address;
    }

    public String getIpv6_private_address() {
        return ipv6_private_address;
    }

    public void setIpv6_private_address(String ipv6_private_address) {
        this.ipv6_private_address = ipv6_private_address;
    }

    public String getGateway_mac_address() {
        return gateway_mac_address;
    }

    public void setGateway_mac_address(String gateway_mac_address) {
        this.gateway_mac_address = gateway_mac_address;
    }

    public String getLiginfo() {
        return liginfo;
    }

    public void setLiginfo(String liginfo) {
        this.liginfo = liginfo;
    }

    public String getPop() {
        return pop;
    }

    public void setPop(String pop) {
        this.pop = pop;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getFrom_country() {
        return from_country;
    }

    public void setFrom_country(String from_country) {
        this.from_country = from_country;
    }

    public String getTo_country() {
        return to_country;
    }

    public void setTo_country(String to_country) {
        this.to_country = to_country;
    }

    public String getPlap_logon() {
        return plap_logon;
    }

    public void setPlap_logon(String plap_logon) {
        this.plap_logon = plap_logon;
    }

    public String getClient_version() {
        return client_version;
    }

    public void setClient_version(String client_version) {
        this.client_version = client_version;
    }

    public String getPackage_id() {
        return package_id;
    }

    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getOs_version() {
        return os_version;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public String getOs_name() {
        return os_name;
    }

    public void setOs_name(String os_name) {
        this.os_name = os_name;
    }

    public String getMobile_network() {
        return mobile_network;
    }

    public void setMobile_network(String mobile_network) {
        this.mobile_network = mobile_network;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getMobile_roaming() {
        return mobile_roaming;
    }

    public void setMobile_roaming(String mobile_roaming) {
        this.mobile_roaming = mobile_roaming;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getAuto_reconnect_enabled() {
        return auto_reconnect_enabled;
    }

    public void setAuto_reconnect_enabled(String auto_reconnect_enabled) {
        this.auto_reconnect_enabled = auto_reconnect_enabled;
    }

    public String getAuto_switch_wifi_enabled() {
        return auto_switch_wifi_enabled;
    }

    public void setAuto_switch_wifi_enabled(String auto_switch_wifi_enabled) {
        this.auto_switch_wifi_enabled = auto_switch_wifi_enabled;
    }

    public String getAdapter_connect_speed() {
        return adapter_connect_speed;
    }

    public void setAdapter_connect_speed(String adapter_connect_speed) {
        this.adapter_connect_speed = adapter_connect_speed;
    }

    public String getTotal_bytes_in() {
        return total_bytes_in;
    }

    public void setTotal_bytes_in(String total_bytes_in) {
        this.total_bytes_in = total_bytes_in;
    }

    public String getTotal_bytes_out() {
        return total_bytes_out;
    }

    public void setTotal_bytes_out(String total_bytes_out) {
        this.total_bytes_out = total_bytes_out;
    }

    public String getInitial_signal_strength() {
        return initial_signal_strength;
    }

    public void setInitial_signal_strength(String initial_signal_strength) {
        this.initial_signal_strength = initial_signal_strength;
    }

    public String getFinal_signal_strength() {
        return final_signal_strength;
    }

    public void setFinal_signal_strength(String final_signal_strength) {
        this.final_signal_strength = final_signal_strength;
    }

    public String getMobile_device_model() {
        return mobile_device_model;
    }

    /**
     * initialize() fills this with Build.MANUFACTURER, while toString prints Build.MODEL
     * separately under DEVICE_MODEL.
     */
    public void setMobile_device_model(String mobile_device_model) {
        this.mobile_device_model = mobile_device_model;
    }

    public String getMobile_provider() {
        return mobile_provider;
    }

    public void setMobile_provider(String mobile_provider) {
        this.mobile_provider = mobile_provider;
    }

    public String getSim_card_number() {
        return sim_card_number;
    }

    public void setSim_card_number(String sim_card_number) {
        this.sim_card_number = sim_card_number;
    }

    public String getMobile_firmware_revision() {
        return mobile_firmware_revision;
    }

    public void setMobile_firmware_revision(String mobile_firmware_revision) {
        this.mobile_firmware_revision = mobile_firmware_revision;
    }
    
    /**
     * Initialize the fields of this SMRSRecord to contain default values
     * @return a new con_id value
     */
    public String initialize() {
    	// An empty id tells the overload to generate a fresh one via
    	// FocusReporting.generateConId(), and that generated id is what comes back.
    	return this.initialize("");
    }
    	
    /**
     * Initialize the fields of an SMRSRecord to contain default values
     * @param conId the con_id field value to use. If blank, a new one will be generated and provided.
     * @return the con_id value used, whether provided or generated
     */
    public String initialize(String conId) {
    	
    	// conId must not be null, since isEmpty() is called on it. An empty id is replaced by a
    	// generated one, and any other value is kept verbatim. Either way, the stored value is the
    	// one returned at the end.
    	con_id = conId.isEmpty() ? FocusReporting.generateConId() : conId;
        // Calling initialize() again on the same object resets every field below to these
        // defaults, so one record can be reused; device_type is the exception.
        mras_record_version = (byte)1; 
        device_id = "";
        start_datetime = "";
        // The start time defaults to blank, but the end time defaults to the marker UNKNOWN.
        // Account and userid likewise get marker strings instead of blanks.
        end_datetime = "UNKNOWN";
        account = "!NOACCT";
        userid = "!NOUSERID";
        connection_type = "";
        auth_protocol = (byte)0;
        service_type = "";
        // Yes/no flags default to N here and for roaming and both auto flags. Numeric codes such
        // as the IP version category and the connect and disconnect results are kept as strings
        // like 1 and 0.
        session_token_ind = "N";
        conn_ip_version_cat = "1";
        vpn_server_type = "";
        connect_result = "0";
        disconnect_reason_code = "0";
        vpn_server_address = "";
        public_address = "";
        gateway_address = "";
        private_address = "";
        ipv6_vpn_server_addr = "";
        ipv6_public_address = "";
        ipv6_gateway_address = "";
        ipv6_private_address = "";
        gateway_mac_address = "";
        phone_number = "";
        // The string resource prefix, then a space, then the installed versionName. For example,
        // versionName 3.2 gives the prefix followed by " 3.2". A failed lookup returns an empty
        // version, leaving the prefix with a trailing space.
        client_version = AGNCApp.getInstance().getApplicationContext().getString(R.string.app_name_prefix) + " " + getAppVersion();
        package_id = "default";
        // getDisplayLanguage() gives the language name in the default locale's own words, such as
        // English for en_US or français for fr_FR, not a code such as en.
        language = Locale.getDefault().getDisplayLanguage();
        // Built by getOSVersion(); for example, release 4.4.2 with SDK 19 yields ANDROID;4.4.2;19.
        os_version = getOSVersion();
        os_name = "ANDROID"; 
        mobile_network = "";
        mobile_roaming = "N";
        ssid = "";
        auto_reconnect_enabled = "N";
        auto_switch_wifi_enabled = "N";     
        adapter_connect_speed = "";
        total_bytes_in = "";
        total_bytes_out = "";
        initial_signal_strength = "";
        final_signal_strength = "";
        mobile_provider = "";
        sim_card_number = "";
        mobile_firmware_revision = "";
        // This holds the manufacturer rather than the model, even though the field name says
        // model.
        mobile_device_model = Build.MANUFACTURER;
        apn = "";
        plap_logon = "";
        to_country = "";
        from_country = "";
        pop = "";
        liginfo = "";
                
    	// Returns the id actually stored, so a caller that passed an empty string learns the
    	// generated one.
    	return con_id;
    }
    
    /**
     * Looks up the installed package by a hard-coded name with flags 0 and returns its
     * versionName. A NameNotFoundException is caught, so initialize gets an empty string instead
     * of an exception.
     */
    private String getAppVersion() {
    	
    	PackageInfo info;
		try {
			info = AGNCApp.getInstance().getApplicationContext().getPackageManager().
					getPackageInfo("com.att.wificlient", 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Clearing info sends the check below to the empty-string branch.
			info = null;
			// The failure is logged only when focus logging is enabled; otherwise it passes
			// silently and the version is just empty.
			if (AGNCApp.logFocus()) { 
	    		Log.e(TAG, "onCreate() Exception getting package 'com.att.wificlient': " + e.getLocalizedMessage() + ".");
	    	}
		}
		if (info != null) {
			return info.versionName;
		} else
			return "";
    }
    
    /**
     * Joins ANDROID, Build.VERSION.RELEASE and Build.VERSION.SDK with commas, then turns every
     * comma into a semicolon.
     */
    private String getOSVersion() {
    	String osVersion;
    	osVersion = "ANDROID," + Build.VERSION.RELEASE + "," + Build.VERSION.SDK;
    	// The replace covers the whole string, so a comma inside the release text also becomes a
    	// semicolon; for example, ANDROID,4.4.2,19 becomes ANDROID;4.4.2;19.
    	osVersion = osVersion.replace(",", ";");
    	return osVersion;
    }
    
    /**
     * Generate a string representation of the SMRSRecord
     */
    @Override
    public String toString() {
    	// Builds the text by repeated concatenation. The first line has no prefix and no quotes.
    	// Each later line starts with CRLF and two spaces, and every value after
    	// MRAS_RECORD_VERSION is wrapped in single quotes.
    	String recordText = "CONN_ID: " + con_id;
    	// Unboxes the Byte, so this throws NullPointerException if initialize() has not run or a
    	// null was set.
    	recordText = recordText + "\r\n  MRAS_RECORD_VERSION: " + Byte.toString(mras_record_version);
    	recordText = recordText + "\r\n  DEVICE_ID: '" + device_id + "'";
    	// Read from Build.MODEL at print time; no field of the record holds this value.
    	recordText = recordText + "\r\n  DEVICE_MODEL: '" + Build.MODEL + "'";
    	// The device type comes from AppSettings at print time, not from the device_type field. It
    	// is zero-padded to two digits in the default locale, so byte code 3 prints as 03 and 12
    	// prints as 12.
    	recordText = recordText + "\r\n  DEVICE_TYPE: '" + 
    				String.format(Locale.getDefault(), "%02d", AppSettings.getDeviceType().getByteCode()) + "'";
    	recordText = recordText + "\r\n  START_DATETIME: '" + start_datetime + "'";
    	recordText = recordText + "\r\n  END_DATETIME: '" + end_datetime + "'";
    	recordText = recordText + "\r\n  ACCOUNT: '" + account + "'";
    	recordText = recordText + "\r\n  USERID: '" + userid + "'";
    	recordText = recordText + "\r\n  CONNECTION_TYPE: '" + connection_type + "'";
    	// Same unboxing rule as MRAS_RECORD_VERSION: a null auth_protocol throws here.
    	recordText = recordText + "\r\n  AUTH_PROTOCOL: '" + Byte.toString(auth_protocol) + "'";
    	recordText = recordText + "\r\n  SERVICE_TYPE: '" + service_type + "'";
    	recordText = recordText + "\r\n  SESSION_TOKEN_IND: '" + session_token_ind + "'";
    	recordText = recordText + "\r\n  CONN_IP_VERSION_CAT: '" + conn_ip_version_cat + "'";
    	recordText = recordText + "\r\n  VPN_SERVER_TYPE: '" + vpn_server_type + "'";
    	recordText = recordText + "\r\n  CONNECT_RESULT: '" + connect_result + "'";
    	recordText = recordText + "\r\n  DISCONNECT_REASON_CODE: '" + disconnect_reason_code + "'";
    	// Some labels differ from their field names, such as VPNSERVER_ADDRESS here and
    	// AUTO_SWITCH_ENABLED and CONNECT_SPEED below, so match output to fields by position when
    	// tracing.
    	recordText = recordText + "\r\n  VPNSERVER_ADDRESS: '" + vpn_server_address + "'";
    	recordText = recordText + "\r\n  PUBLIC_ADDRESS: '" + public_address + "'";
    	recordText = recordText + "\r\n  GATEWAY_ADDRESS: '" + gateway_address + "'";
    	recordText = recordText + "\r\n  PRIVATE_ADDRESS: '" + private_address + "'";
    	recordText = recordText + "\r\n  IPV6_VPN_SERVER_ADDRESS: '" + ipv6_vpn_server_addr + "'";
    	recordText = recordText + "\r\n  IPV6_PUBLIC_ADDRESS: '" + ipv6_public_address + "'";
    	recordText = recordText + "\r\n  IPV6_GATEWAY_ADDRESS: '" + ipv6_gateway_address + "'";
    	recordText = recordText + "\r\n  IPV6_PRIVATE_ADDRESS: '" + ipv6_private_address + "'";
    	recordText = recordText + "\r\n  GATEWAY_MAC_ADDRESS: '" + gateway_mac_address + "'";
    	recordText = recordText + "\r\n  LIGINFO: '" + liginfo + "'";
    	recordText = recordText + "\r\n  POP: '" + pop + "'";
    	recordText = recordText + "\r\n  PHONE_NUMBER: '" + phone_number + "'";
    	recordText = recordText + "\r\n  FROM_COUNTRY: '" + from_country + "'";
    	recordText = recordText + "\r\n  TO_COUNTRY: '" + to_country + "'";
    	recordText = recordText + "\r\n  PLAP_LOGON: '" + plap_logon + "'";
    	recordText = recordText + "\r\n  CLIENT_VERSION: '" + client_version + "'";
    	recordText = recordText + "\r\n  PACKAGE_ID: '" + package_id + "'";
    	recordText = recordText + "\r\n  LANGUAGE: '" + language + "'";
    	recordText = recordText + "\r\n  OS_VERSION: '" + os_version + "'";
    	recordText = recordText + "\r\n  OS_NAME: '" + os_name + "'";
    	recordText = recordText + "\r\n  MOBILE_NETWORK: '" + mobile_network + "'";
    	recordText = recordText + "\r\n  APN: '" + apn + "'";
    	recordText = recordText + "\r\n  MOBILE_ROAMING: '" + mobile_roaming + "'";
    	recordText = recordText + "\r\n  SSID: '" + ssid + "'";
    	recordText = recordText + "\r\n  AUTO_RECONNECT_ENABLED: '" + auto_reconnect_enabled + "'";
    	recordText = recordText + "\r\n  AUTO_SWITCH_ENABLED: '" + auto_switch_wifi_enabled + "'";
    	recordText = recordText + "\r\n  CONNECT_SPEED: '" + adapter_connect_speed + "'";
    	recordText = recordText + "\r\n  TOTAL_BYTES_IN: '" + total_bytes_in + "'";
    	recordText = recordText + "\r\n  TOTAL_BYTES_OUT: '" + total_bytes_out + "'";
    	recordText = recordText + "\r\n  INITIAL_SIGNAL_STRENGTH: '" + initial_signal_strength + "'";
    	recordText = recordText + "\r\n  FINAL_SIGNAL_STRENGTH: '" + final_signal_strength + "'";
    	// Holds Build.MANUFACTURER after initialize(), so it usually differs from the DEVICE_MODEL
    	// line printed near the top.
    	recordText = recordText + "\r\n  MOBILE_DEVICE_MODEL: '" + mobile_device_model + "'";
    	recordText = recordText + "\r\n  MOBILE_PROVIDER: '" + mobile_provider + "'";
    	recordText = recordText + "\r\n  SIM_CARD_NUMBER: '" + sim_card_number + "'";
    	recordText = recordText + "\r\n  MOBILE_FIRMWARE_REVISION: '" + mobile_firmware_revision + "'";
    	// The text ends right after the last quoted value, with no trailing line break.
    	return recordText;
    }

}
