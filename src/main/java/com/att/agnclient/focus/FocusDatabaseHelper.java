/*
 * Creates and opens one SQLite database through SQLiteOpenHelper, using the application context
 * and schema version 1. The first time the file is opened, onCreate builds seven tables and puts
 * one collector address in Host. The tables have no keys or constraints. onUpgrade only writes a
 * log line, so the tables keep the shape onCreate gave them whatever the version. openDb returns
 * the writable handle that the helper keeps open, and the helper's close() releases it.
 */
package com.att.agnclient.focus;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;

/**
 * Opens the focus database, which holds the Wi-Fi focus records (Connect, Disconnect), the VPN
 * focus records (VpnConnect, VpnDisconnect), the SMRS connection records (SMRSRecord) and the
 * focus collector addresses (Host, HostV6). Callers open it with openDb() and release it with
 * close().
 */
public class FocusDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The file lives in the app's database directory. Changing the name makes the helper create a
     * new, empty database and leaves the old file in place.
     */
    private static final String DATABASE_NAME = "focus.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the file. A higher value
     * calls onUpgrade, which here changes nothing.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Static, so every helper instance writes to the same EventLog.
     */
    private static EventLog eLog = EventLog.getInstance();

    /**
     * Takes its context from the AGNCApp singleton, so that singleton must exist first.
     * Constructing the helper does not touch the file; the first openDb does.
     */
    public FocusDatabaseHelper() {
        super(AGNCApp.getInstance().getApplicationContext(), DATABASE_NAME, null, SCHEMA_VERSION);
    }

    /**
     * Runs only when the file does not yet exist. SQLiteOpenHelper runs it inside a transaction,
     * so if any statement throws, no table is kept and the next open tries again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No column is a key and nothing is UNIQUE, so duplicate rows are accepted. SQLite's type
        // affinity still lets a TEXT column hold numbers.
        db.execSQL("CREATE TABLE Connect (Type TEXT, RecordVer TEXT, DialerVer TEXT, FirewallVersion TEXT, " +
                "StartDate TEXT, StartTime TEXT, GMTOffset INTEGER, Country TEXT, Language TEXT, ConId TEXT, " +
                "OS TEXT, PackageId TEXT, PackageIdVersion TEXT, FastPath TEXT, SystemId INTEGER, Service TEXT, " +
                "Account TEXT, UserId TEXT, VPNClientId TEXT, ResultCode INTEGER, MSToConnect INTEGER, " +
                "InitConnectSpeed INTEGER, InitSignalStrngth INTEGER, LocalIP TEXT, GatewayIP TEXT, " +
                "AuthType INTEGER, SSID TEXT, HotspotMAC TEXT, LoginId TEXT, Provider TEXT, Location TEXT, " +
                "WiFiProtocol TEXT, WiFiAdapter TEXT, WiFiAdapterVer TEXT, GinaVersion TEXT, DomainLogon TEXT, " +
                "Retry INTEGER, Final INTEGER, AuthProtocol TEXT, GinaLogon TEXT, " +
                "IPv6AddressInternetIPv6address TEXT, IPv6GatewayAddrInternetIPv6gatewayaddress TEXT);");
        // Holds the closing half of a Wi-Fi record. It shares only Type, RecordVer, ConId and
        // ResultCode with Connect.
        db.execSQL("CREATE TABLE Disconnect (Type TEXT, RecordVer TEXT, ConId TEXT, EndDate TEXT, EndTime TEXT, " +
                "ResultCode INTEGER, ConnectTimestamp TEXT, Duration INTEGER, BytesSent INTEGER, " +
                "BytesRecv INTEGER, LastSignalStr INTEGER, LastBSSID TEXT);");
        // Some names match Connect but the types differ: AuthProtocol, GinaLogon and DomainLogon
        // are INTEGER here and TEXT in Connect.
        db.execSQL("CREATE TABLE VpnConnect (Type TEXT, ConId TEXT, MacAddress TEXT, StartDate TEXT, " +
                "StartTime TEXT, Account TEXT, UserId TEXT, LocalIPAddress TEXT, Version TEXT, " +
                "RetryCount INTEGER, ConnectionType TEXT, TunnelTime INTEGER, AuthType INTEGER, " +
                "ReasonCode TEXT, RecordVersion TEXT, TunnelServer TEXT, Gateway TEXT, VPNUserId TEXT, " +
                "HostId TEXT, TunnelIn INTEGER, TunnelOut INTEGER, TotalIn INTEGER, TotalOut INTEGER, " +
                "FirewallVersion TEXT, PackageId TEXT, Language TEXT, Compression TEXT, OS TEXT, " +
                "InternetIP TEXT, VPNClientId TEXT, Service TEXT, GinaVersion TEXT, VPNAccount TEXT, " +
                "VPNAdapterName TEXT, ConnectId TEXT, FastPath TEXT, GinaLogon INTEGER, DomainLogon INTEGER, " +
                "UDPWrapper INTEGER, GMTOffset INTEGER, MRUHelp TEXT, AuthProtocol INTEGER, " +
                "ReconnectCount INTEGER, Final INTEGER, HostType INTEGER, APIVersion TEXT, " +
                "PackageIdVersion TEXT, AGNS INTEGER, IPv6InternetIP TEXT, IPv6Gateway TEXT, " +
                "IPv6LocalIPAddress TEXT, IPv6TunnelServer TEXT, ConnectionIPVersionCategory INTEGER);");
        db.execSQL("CREATE TABLE VpnDisconnect (Type TEXT, ConId TEXT, DisconnectTimestamp TEXT, EndDate TEXT, " +
                "EndTime TEXT, RetryCount INTEGER, ReasonCode TEXT, RecordVersion TEXT, TunnelIn INTEGER, " +
                "TunnelOut INTEGER, TotalIn INTEGER, TotalOut INTEGER);");
        // Every column is TEXT, including counters such as TotalIn and TotalOut, so numbers
        // inserted here get TEXT affinity and are stored as text.
        db.execSQL("CREATE TABLE SMRSRecord (ConId TEXT, RecordVersion TEXT, DeviceId TEXT, " +
                "StartDateTime TEXT, EndDateTime TEXT, Account TEXT, UserId TEXT, ConnectionType TEXT, " +
                "AuthProtocol TEXT, ServiceType TEXT, SessionTokenInd TEXT, ConnectionIPVersionCategory TEXT, " +
                "VPNServerType TEXT, ConnectResult TEXT, DisconnectReasonCode TEXT, VPNServerAddress TEXT, " +
                "PublicAddress TEXT, GatewayAddress TEXT, PrivateAddress TEXT, IPv6VPNServerAddress TEXT, " +
                "IPv6PublicAddress TEXT, IPv6GatewayAddress TEXT, IPv6PrivateAddress TEXT, MacAddress TEXT, " +
                "PhoneNumber TEXT, ClientVersion TEXT, PackageId TEXT, Language TEXT, OSVersion TEXT, " +
                "OSName TEXT, MobileNetwork TEXT, MobileRoaming TEXT, SSID TEXT, AutoReconnectEnabled TEXT, " +
                "AutoSwitchWiFiEnabled TEXT, AdapterConnectSpeed TEXT, TotalIn TEXT, TotalOut TEXT, " +
                "InitSignalStrngth TEXT, FinalSignalStrength TEXT, MobileDeviceModel TEXT, " +
                "MobileProvider TEXT, SimCardNumber TEXT, MobileFirmwareRevision TEXT);");
        // One untyped-in-practice address column per table with no uniqueness, so the same address
        // can be stored twice.
        db.execSQL("CREATE TABLE Host (IP TEXT);");
        db.execSQL("CREATE TABLE HostV6 (IP TEXT);");
        // The network's own collector is known before any server has named one
        db.execSQL("INSERT INTO Host (IP) VALUES (?);", new Object[] { WifiFocusData.NETCLIENT_COLLECTOR_IP });
    }

    /**
     * Leaves the data as it is; SQLiteOpenHelper then records newVersion as the file's version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        eLog.writeLn("FocusDatabaseHelper.onUpgrade() called", true);
    }

    /**
     * Opens the focus database for reading and writing, creating it on first use.
     */
    public SQLiteDatabase openDb() {
        // On the first call this creates the file and runs onCreate. Later calls return the handle
        // the helper already holds.
        return getWritableDatabase();
    }
}
