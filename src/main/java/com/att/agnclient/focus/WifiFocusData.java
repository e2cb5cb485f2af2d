/*
 * Stores and reads Wi-Fi connection records in a SQLite database through the helper it extends,
 * using three tables: Connect, Disconnect and Host. Each public method builds one SQL statement
 * from the column-name constants, opens the database into the static sFocusDb handle, runs the
 * statement, and closes the database in a finally block, so no handle is kept open between calls.
 * Insert and update methods bind WifiFocusRecord fields by position, and read methods copy cursor
 * columns back into new records typed WIFICON or WIFIDIS. Failures are caught inside each method
 * and logged to the Android log and the shared EventLog. Callers see a failure only as -1, null,
 * an empty string, an empty or partial list, or false; the update methods return nothing.
 */
package com.att.agnclient.focus;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;

import java.util.ArrayList;

/**
 * Extends FocusDatabaseHelper for openDb() and close(), which openDatabase and closeDatabase wrap;
 * everything else in the class is SQL run against the three tables named below.
 */
public class WifiFocusData extends FocusDatabaseHelper {
    // --- Table count ---
    public static final int TABLE_COUNT = 3;

    // --- Table names ---
    public static final String TABLE1 = "Connect";
    public static final String TABLE2 = "Disconnect";
    /**
     * Host keeps collector addresses in a column named IP, which retrieveCollectorIp and
     * updateCollectorIp write as a literal rather than through a constant.
     */
    public static final String TABLE3 = "Host";


    // --- Column names
    public static final Integer _ID_COLUMN = 0;

    /**
     * Connect-table column names. The same strings are used by putConnect, getConnectRecord,
     * getConnectRecords and updateConnectRecord, so renaming one here changes the SQL of all four,
     * and each must match the table's schema.
     */
    public static final String TYPE_COLUMN = "Type";
    public static final String RECORD_VER_COLUMN = "RecordVer";
    public static final String DIALER_VER_COLUMN = "DialerVer";
    public static final String FIREWALL_VERSION_COLUMN = "FirewallVersion";
    public static final String START_DATE_COLUMN = "StartDate";
    public static final String START_TIME_COLUMN = "StartTime";
    public static final String GMT_OFFSET_COLUMN = "GMTOffset";
    public static final String COUNTRY_COLUMN = "Country";
    public static final String LANGUAGE_COLUMN = "Language";
    public static final String CON_ID_COLUMN = "ConId";
    public static final String OS_COLUMN = "OS";
    public static final String PACKAGE_ID_COLUMN = "PackageId";
    public static final String PACKAGE_ID_VERSION_COLUMN = "PackageIdVersion";
    public static final String FAST_PATH_COLUMN = "FastPath";
    public static final String SYSTEM_ID_COLUMN = "SystemId";
    public static final String SERVICE_COLUMN = "Service";
    public static final String ACCOUNT_COLUMN = "Account";
    public static final String USER_ID_COLUMN = "UserId";
    public static final String VPN_CLIENT_ID_COLUMN = "VPNClientId";
    public static final String RESULT_CODE_COLUMN = "ResultCode";
    public static final String MS_TO_CONNECT_COLUMN = "MSToConnect";
    public static final String INIT_CONNECT_SPEED_COLUMN = "InitConnectSpeed";
    public static final String INIT_SIGNAL_STRNGTH_COLUMN = "InitSignalStrngth";
    public static final String LOCAL_IP_COLUMN = "LocalIP";
    public static final String GATEWAY_IP_COLUMN = "GatewayIP";
    public static final String AUTH_TYPE_COLUMN = "AuthType";
    public static final String SSID_COLUMN = "SSID";
    public static final String HOTSPOT_MAC_COLUMN = "HotspotMAC";
    public static final String LOGIN_ID_COLUMN = "LoginId";
    public static final String PROVIDER_COLUMN = "Provider";
    public static final String LOCATION_COLUMN = "Location";
    public static final String WIFI_PROTOCOL_COLUMN = "WiFiProtocol";
    public static final String WIFI_ADAPTER_COLUMN = "WiFiAdapter";
    public static final String WIFI_ADAPTER_VER_COLUMN = "WiFiAdapterVer";
    public static final String GINA_VERSION_COLUMN = "GinaVersion";
    public static final String DOMAIN_LOGON_COLUMN = "DomainLogon";
    public static final String RETRY_COLUMN = "Retry";
    public static final String FINAL_COLUMN = "Final";
    public static final String AUTH_PROTOCOL_COLUMN = "AuthProtocol";
    public static final String GINA_LOGON_COLUMN = "GinaLogon";
    public static final String IPV6_ADDRESS_COLUMN = "IPv6AddressInternetIPv6address";
    public static final String IPV6_GATEWAY_COLUMN = "IPv6GatewayAddrInternetIPv6gatewayaddress";

    /**
     * Columns used only by the Disconnect table; that table also uses the Type, RecordVer, ConId
     * and ResultCode names from the list above.
     */
    public static final String CONNECT_TIME_COLUMN = "ConnectTimestamp";
    public static final String END_DATE_COLUMN = "EndDate";
    public static final String END_TIME_COLUMN = "EndTime";
    public static final String DURATION_COLUMN = "Duration";
    public static final String BYTES_SENT_COLUMN = "BytesSent";
    public static final String BYTES_RECV_COLUMN = "BytesRecv";
    public static final String LAST_SIGNAL_STR_COLUMN = "LastSignalStr";
    public static final String LAST_BSSID_COLUMN = "LastBSSID";

    // Development IPs, skipped when reading the collector list
    private static final String DEVELOPMENT_COLLECTOR_IP_1 = "203.0.113.47";
    private static final String DEVELOPMENT_COLLECTOR_IP_2 = "203.0.113.53";

    public static final String NETCLIENT_COLLECTOR_IP = "203.0.113.70";


    /**
     * Shared event log; most failures are written to it only when AGNCApp.logFocus() is on, while
     * the Android log gets them every time.
     */
    private static EventLog sLog = EventLog.getInstance();

    // --- Database instance ---
    private static SQLiteDatabase sFocusDb;

    /**
     * Tag for Android log lines; the constructor spells out the same text instead of using it.
     */
    private static final String TAG = "WIFI_FOCUS_DATA";

    /**
     * Keeps no per-instance state. The database handle is the static sFocusDb, shared by every
     * instance and reassigned on each openDatabase call.
     */
    public WifiFocusData() {
        if (AGNCApp.logFocus()) Log.d("WIFI_FOCUS_DATA", " WifiFocusData constructor was called.");
    }

    /*
     * This method will save a WifiFocusRecord representing a Connect record into the database.
     */
    public Integer putConnect(WifiFocusRecord aRecord) {
        // Stays -1 when anything fails, because it is overwritten only after both the insert and
        // the rowid query succeed.
        Integer rowId = -1;
        try {
            // The column list and the 42 placeholders follow the same order as insertArgs below.
            // Adding a column means adding its name, one more '?', and one argument at the same
            // position in all three, or values land in the wrong columns.
            String insertSql = 	"INSERT INTO " + TABLE1 + " (" + TYPE_COLUMN + ", " + RECORD_VER_COLUMN + ", " +
                    DIALER_VER_COLUMN + ", " +
                    FIREWALL_VERSION_COLUMN + ", " +
                    START_DATE_COLUMN + ", " + START_TIME_COLUMN + ", " + GMT_OFFSET_COLUMN + ", " +
                    COUNTRY_COLUMN + ", " + LANGUAGE_COLUMN + ", " + CON_ID_COLUMN + ", " +
                    OS_COLUMN + ", " + PACKAGE_ID_COLUMN + ", " + PACKAGE_ID_VERSION_COLUMN + ", " +
                    FAST_PATH_COLUMN + ", " + SYSTEM_ID_COLUMN + ", "+ SERVICE_COLUMN +", "+ ACCOUNT_COLUMN +", "+USER_ID_COLUMN +", "+ VPN_CLIENT_ID_COLUMN +", "+
                    RESULT_CODE_COLUMN + ", " + MS_TO_CONNECT_COLUMN + ", " +
                    INIT_CONNECT_SPEED_COLUMN + ", " + INIT_SIGNAL_STRNGTH_COLUMN + ", " +
                    LOCAL_IP_COLUMN + ", " + GATEWAY_IP_COLUMN + ", " + AUTH_TYPE_COLUMN + ", " +
                    SSID_COLUMN + ", " + HOTSPOT_MAC_COLUMN + ", " + LOGIN_ID_COLUMN + ", " +
                    PROVIDER_COLUMN + ", " + LOCATION_COLUMN + ", " + WIFI_PROTOCOL_COLUMN + ", " +
                    WIFI_ADAPTER_COLUMN + ", " + WIFI_ADAPTER_VER_COLUMN + ", " + GINA_VERSION_COLUMN + ", " +
                    DOMAIN_LOGON_COLUMN + ", " + RETRY_COLUMN + ", " + FINAL_COLUMN +
                    ", " + AUTH_PROTOCOL_COLUMN +
                    ", " + GINA_LOGON_COLUMN +
                    ", " + IPV6_ADDRESS_COLUMN +
                    ", " + IPV6_GATEWAY_COLUMN +
                    ") " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                    "?, ?);";
            // Text values are bound as their string form, as they were written before
            Object[] insertArgs = new Object[] {
                    String.valueOf(aRecord.Type), String.valueOf(aRecord.RecordVer),
                    String.valueOf(aRecord.DialerVer), String.valueOf(aRecord.FirewallVersion),
                    String.valueOf(aRecord.StartDate), String.valueOf(aRecord.StartTime), aRecord.GMTOffset,
                    String.valueOf(aRecord.Country), String.valueOf(aRecord.Language), String.valueOf(aRecord.ConId),
                    String.valueOf(aRecord.OS), String.valueOf(aRecord.PackageId), String.valueOf(aRecord.PackageIdVersion),
                    String.valueOf(aRecord.FastPath), aRecord.SystemId, String.valueOf(aRecord.Service),
                    String.valueOf(aRecord.Account), String.valueOf(aRecord.UserId), String.valueOf(aRecord.VPNClientId),
                    aRecord.ResultCode, aRecord.MSToConnect, aRecord.InitConnectSpeed,
                    aRecord.InitSignalStrngth, String.valueOf(aRecord.LocalIP),
                    String.valueOf(aRecord.GatewayIP), aRecord.AuthType,
                    String.valueOf(aRecord.SSID), String.valueOf(aRecord.HotspotMAC),
                    String.valueOf(aRecord.LoginId), String.valueOf(aRecord.Provider),
                    String.valueOf(aRecord.Location), String.valueOf(aRecord.WiFiProtocol),
                    String.valueOf(aRecord.WiFiAdapter), String.valueOf(aRecord.WiFiAdapterVer),
                    String.valueOf(aRecord.GinaVersion), String.valueOf(aRecord.DomainLogon),
                    aRecord.Retry, aRecord.Final,
                    String.valueOf(aRecord.AuthProtocol), String.valueOf(aRecord.GinaLogon),
                    String.valueOf(aRecord.IPv6AddressInternetIPv6address),
                    String.valueOf(aRecord.IPv6GatewayAddrInternetIPv6gatewayaddress)
            };

            // The boolean from openDatabase is not checked. If sFocusDb is still null, the next
            // line throws NullPointerException, which is caught below, and -1 is returned.
            openDatabase();
            sFocusDb.execSQL(insertSql, insertArgs);
            // last_insert_rowid() is scoped to the connection, so it must run on the same open
            // handle right after the insert and before closeDatabase; its single result row holds
            // the new rowid.
            Cursor cur = sFocusDb.rawQuery("SELECT last_insert_rowid()", null);
            cur.moveToFirst();
            // The rowid is read as an int and returned boxed as the method's result.
            rowId = cur.getInt(0);
            cur.close();
        } catch (NullPointerException npe) {
            // Reached, for example, when aRecord is null, because the argument array is built
            // inside this try.
            Log.v(TAG, "Null Pointer : " + npe.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("NullPointerException putting Connect record:\n  " +
                    npe.getLocalizedMessage(), false);

        } catch (Exception e) {
            Log.v(TAG, "Exception : " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception putting Connect record:\n  " +
                    e.getLocalizedMessage(), false);

        } finally {
            // Runs on success and failure alike, so every call leaves the database closed; the
            // same pattern ends each public method.
            closeDatabase();
        }
        return rowId;
    }

    /*
     * This method will save a WifiFocusRecord representing a Disconnect record into the database.
     */
    public Integer putDisconnect(WifiFocusRecord aRecord) {
        Integer rowId = -1;
        // Twelve columns, twelve placeholders and twelve values in insertArgs, all in the same
        // order.
        String insertSql = 	"INSERT INTO " + TABLE2 + " ( " + TYPE_COLUMN + ", " +
                RECORD_VER_COLUMN + ", " + CON_ID_COLUMN + ", " +
                END_DATE_COLUMN + ", " + END_TIME_COLUMN + ", " +
                RESULT_CODE_COLUMN + ", " + CONNECT_TIME_COLUMN + ", " +
                DURATION_COLUMN + ", " + BYTES_SENT_COLUMN + ", " +
                BYTES_RECV_COLUMN + ", " + LAST_SIGNAL_STR_COLUMN + ", " +
                LAST_BSSID_COLUMN +
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? );";
        // Built before the try, so a null aRecord throws NullPointerException to the caller here
        // instead of producing -1 as it does in putConnect.
        Object[] insertArgs = new Object[] {
                String.valueOf(aRecord.Type), String.valueOf(aRecord.RecordVer),
                String.valueOf(aRecord.ConId), String.valueOf(aRecord.EndDate), String.valueOf(aRecord.EndTime),
                aRecord.ResultCode, String.valueOf(aRecord.ConnectTimestamp), aRecord.Duration,
                aRecord.BytesSent, aRecord.BytesRecv, aRecord.LastSignalStr,
                String.valueOf(aRecord.LastBSSID)
        };

        try {
            openDatabase();
            sFocusDb.execSQL(insertSql, insertArgs);
            // Same order as in putConnect: the rowid query must follow the insert on the same open
            // handle, before the finally block closes it.
            Cursor cur = sFocusDb.rawQuery("SELECT last_insert_rowid()", null);
            cur.moveToFirst();
            rowId = cur.getInt(0);
            cur.close();
        } catch (Exception e) {
            Log.v(TAG, "Exception : " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception putting Disconnect record:\n  " +
                    e.getLocalizedMessage(), false);

        } finally {
            closeDatabase();
        }
        return rowId;
    }

    /*
     * This method retrieves a Connect record from the database based on its ConId value.
     */
    public WifiFocusRecord getConnectRecord(String aConId) {
        // Stays null when no row matches; if a getter fails partway, the catch leaves it as a
        // partly filled record.
        WifiFocusRecord aRecord = null;
        // Selects Type, but the returned record's type comes from its constructor below, and the
        // Type column is never read back.
        String query = "SELECT c." + TYPE_COLUMN + ", c." + RECORD_VER_COLUMN + ", c." +
                DIALER_VER_COLUMN + ", c." +
                FIREWALL_VERSION_COLUMN + ", c." +
                START_DATE_COLUMN + ", " + "c." + START_TIME_COLUMN + ", c." + GMT_OFFSET_COLUMN + ", c." +
                COUNTRY_COLUMN + ", c." + LANGUAGE_COLUMN + ", c." + CON_ID_COLUMN + ", c." +
                OS_COLUMN + ", c." + PACKAGE_ID_COLUMN + ", c." + PACKAGE_ID_VERSION_COLUMN + ", c." +
                FAST_PATH_COLUMN +	", c." + SYSTEM_ID_COLUMN +  ", c." + SERVICE_COLUMN +  ", c." + ACCOUNT_COLUMN +  ", c." + USER_ID_COLUMN +  ", c." + VPN_CLIENT_ID_COLUMN + ", c." +
                RESULT_CODE_COLUMN +	", c." + MS_TO_CONNECT_COLUMN + ", c." +
                INIT_CONNECT_SPEED_COLUMN +	", c." + INIT_SIGNAL_STRNGTH_COLUMN + ", c." +
                LOCAL_IP_COLUMN + ", c." + GATEWAY_IP_COLUMN + ", c." +	AUTH_TYPE_COLUMN + ", c." +
                SSID_COLUMN + ", c." + HOTSPOT_MAC_COLUMN + ", c." + LOGIN_ID_COLUMN + ", c." +
                PROVIDER_COLUMN + ", c." + LOCATION_COLUMN + ", c." + WIFI_PROTOCOL_COLUMN + ", c." +
                WIFI_ADAPTER_COLUMN + ", c." + WIFI_ADAPTER_VER_COLUMN + ", c." + GINA_VERSION_COLUMN +
                ", c." + DOMAIN_LOGON_COLUMN + ", c." + RETRY_COLUMN + ", c." + FINAL_COLUMN +
                ", c." + AUTH_PROTOCOL_COLUMN +
                ", c." + GINA_LOGON_COLUMN +
                ", c." + IPV6_ADDRESS_COLUMN +
                ", c." + IPV6_GATEWAY_COLUMN +
                " FROM " + TABLE1 +	" c " + "WHERE c." + CON_ID_COLUMN + " = ?";
        try {
            openDatabase();
            // String.valueOf turns a null aConId into the text "null", so a null argument looks
            // for a row whose ConId is that text, not for SQL NULL.
            Cursor cur = sFocusDb.rawQuery(query, new String[] { String.valueOf(aConId) });
            // Only the first matching row is read, and any other rows with the same ConId are
            // ignored. The early return still runs the finally block, so the database is closed.
            if (!cur.moveToFirst()) { cur.close(); return null; }
            aRecord = new WifiFocusRecord(WifiFocusRecord.RecordType.WIFICON);
            // Each value is found by column name, so the order of the SELECT list does not matter
            // here. A name missing from the SELECT makes getColumnIndex return -1.
            aRecord.RecordVer = cur.getString(cur.getColumnIndex(RECORD_VER_COLUMN));
            aRecord.DialerVer = cur.getString(cur.getColumnIndex(DIALER_VER_COLUMN));
            aRecord.FirewallVersion = cur.getString(cur.getColumnIndex(FIREWALL_VERSION_COLUMN));
            aRecord.StartDate = cur.getString(cur.getColumnIndex(START_DATE_COLUMN));
            aRecord.StartTime = cur.getString(cur.getColumnIndex(START_TIME_COLUMN));
            aRecord.GMTOffset = cur.getInt(cur.getColumnIndex(GMT_OFFSET_COLUMN));
            aRecord.Country = cur.getString(cur.getColumnIndex(COUNTRY_COLUMN));
            aRecord.Language = cur.getString(cur.getColumnIndex(LANGUAGE_COLUMN));
            aRecord.ConId = cur.getString(cur.getColumnIndex(CON_ID_COLUMN));
            aRecord.OS = cur.getString(cur.getColumnIndex(OS_COLUMN));
            aRecord.PackageId = cur.getString(cur.getColumnIndex(PACKAGE_ID_COLUMN));
            aRecord.PackageIdVersion = cur.getString(cur.getColumnIndex(PACKAGE_ID_VERSION_COLUMN));
            aRecord.FastPath = cur.getString(cur.getColumnIndex(FAST_PATH_COLUMN));
            aRecord.SystemId = cur.getInt(cur.getColumnIndex(SYSTEM_ID_COLUMN));
            aRecord.Service  = cur.getString(cur.getColumnIndex(SERVICE_COLUMN));
            aRecord.Account  = cur.getString(cur.getColumnIndex(ACCOUNT_COLUMN));
            aRecord.UserId  = cur.getString(cur.getColumnIndex(USER_ID_COLUMN));
            aRecord.VPNClientId  = cur.getString(cur.getColumnIndex(VPN_CLIENT_ID_COLUMN));
            aRecord.ResultCode = cur.getInt(cur.getColumnIndex(RESULT_CODE_COLUMN));
            aRecord.MSToConnect = cur.getInt(cur.getColumnIndex(MS_TO_CONNECT_COLUMN));
            aRecord.InitConnectSpeed = cur.getInt(cur.getColumnIndex(INIT_CONNECT_SPEED_COLUMN));
            aRecord.InitSignalStrngth = cur.getInt(cur.getColumnIndex(INIT_SIGNAL_STRNGTH_COLUMN)	);
            aRecord.LocalIP = cur.getString(cur.getColumnIndex(LOCAL_IP_COLUMN));
            aRecord.GatewayIP = cur.getString(cur.getColumnIndex(GATEWAY_IP_COLUMN));
            aRecord.AuthType = cur.getInt(cur.getColumnIndex(AUTH_TYPE_COLUMN));
            aRecord.SSID = cur.getString(cur.getColumnIndex(SSID_COLUMN));
            aRecord.HotspotMAC = cur.getString(cur.getColumnIndex(HOTSPOT_MAC_COLUMN));
            aRecord.LoginId = cur.getString(cur.getColumnIndex(LOGIN_ID_COLUMN));
            aRecord.Provider = cur.getString(cur.getColumnIndex(PROVIDER_COLUMN));
            aRecord.Location = cur.getString(cur.getColumnIndex(LOCATION_COLUMN));
            aRecord.WiFiProtocol = cur.getString(cur.getColumnIndex(WIFI_PROTOCOL_COLUMN));
            aRecord.WiFiAdapter = cur.getString(cur.getColumnIndex(WIFI_ADAPTER_COLUMN));
            aRecord.WiFiAdapterVer = cur.getString(cur.getColumnIndex(WIFI_ADAPTER_VER_COLUMN));
            aRecord.GinaVersion = cur.getString(cur.getColumnIndex(GINA_VERSION_COLUMN));
            aRecord.DomainLogon = cur.getString(cur.getColumnIndex(DOMAIN_LOGON_COLUMN));
            aRecord.Retry = cur.getInt(cur.getColumnIndex(RETRY_COLUMN));
            aRecord.Final = cur.getInt(cur.getColumnIndex(FINAL_COLUMN));
            aRecord.AuthProtocol = cur.getString(cur.getColumnIndex(AUTH_PROTOCOL_COLUMN));
            aRecord.GinaLogon = cur.getString(cur.getColumnIndex(GINA_LOGON_COLUMN));
            aRecord.IPv6AddressInternetIPv6address= cur.getString(cur.getColumnIndex(IPV6_ADDRESS_COLUMN));
            aRecord.IPv6GatewayAddrInternetIPv6gatewayaddress = cur.getString(cur.getColumnIndex(IPV6_GATEWAY_COLUMN));
            // Skipped when a getter throws. The catch then runs and the method returns aRecord as
            // filled up to that point, because it was assigned before the first getter.
            cur.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting Connect record:  " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception getting Connect record:\n  " +
                    e.getLocalizedMessage(), false);

        } finally {
            closeDatabase();
        }
        return aRecord;
    }

    /*
     * This method retrieves a Disconnect record from the database based on its ConId value.
     */
    public WifiFocusRecord getDisconnectRecord(String aConId) {
        WifiFocusRecord aRecord = null;
        // Same shape as the Connect query: Type is selected but not read, and ConId is matched
        // through a bound parameter.
        String query = "SELECT d." + TYPE_COLUMN + ", d." + RECORD_VER_COLUMN + ", d." +
                CON_ID_COLUMN +	", d." + END_DATE_COLUMN + ", d." + END_TIME_COLUMN + ", d." +
                RESULT_CODE_COLUMN +	", d." + CONNECT_TIME_COLUMN + ", d." +
                DURATION_COLUMN + ", d." + BYTES_SENT_COLUMN + ", d." +
                BYTES_RECV_COLUMN + ", d." + LAST_SIGNAL_STR_COLUMN + ", d." +
                LAST_BSSID_COLUMN +
                " FROM " + TABLE2 + " d " + "WHERE d." + CON_ID_COLUMN + " = ?";
        try {
            openDatabase();
            // As in getConnectRecord, a null aConId is bound as the text "null".
            Cursor cur = sFocusDb.rawQuery(query, new String[] { String.valueOf(aConId) });
            // Returns null when no Disconnect row has this ConId; only the first match is used,
            // and the finally block still closes the database.
            if (!cur.moveToFirst()) { cur.close(); return null; }
            // The record is created before its fields are copied, so an exception in a getter
            // below returns a partly filled WIFIDIS record.
            aRecord = new WifiFocusRecord(WifiFocusRecord.RecordType.WIFIDIS);
            aRecord.RecordVer = cur.getString(cur.getColumnIndex(RECORD_VER_COLUMN));
            aRecord.ConId = cur.getString(cur.getColumnIndex(CON_ID_COLUMN));
            aRecord.EndDate = cur.getString(cur.getColumnIndex(END_DATE_COLUMN));
            aRecord.EndTime = cur.getString(cur.getColumnIndex(END_TIME_COLUMN));
            aRecord.ResultCode = cur.getInt(cur.getColumnIndex(RESULT_CODE_COLUMN));
            aRecord.ConnectTimestamp = cur.getString(cur.getColumnIndex(CONNECT_TIME_COLUMN));
            aRecord.Duration = cur.getInt(cur.getColumnIndex(DURATION_COLUMN));
            aRecord.BytesSent = cur.getInt(cur.getColumnIndex(BYTES_SENT_COLUMN));
            aRecord.BytesRecv = cur.getInt(cur.getColumnIndex(BYTES_RECV_COLUMN));
            aRecord.LastSignalStr = cur.getInt(cur.getColumnIndex(LAST_SIGNAL_STR_COLUMN));
            aRecord.LastBSSID = cur.getString(cur.getColumnIndex(LAST_BSSID_COLUMN));
            cur.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting Disconnect record:\n  " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception getting Disconnect record:\n  " +
                    e.getLocalizedMessage(), false);

        } finally {
            closeDatabase();
        }
        return aRecord;
    }

    /**
     * This method retrieves the ConId of the most recent Disconnect record with a negative result code.
     * @return	The ConId, or an empty string if there is none
     */
    public String retrieveConId() {
        // Returned unchanged when no row qualifies or when the query fails.
        String aConId = "";

        // Only Disconnect rows with ResultCode below zero qualify, and the one with the greatest
        // EndDate wins. Example with (ConId, ResultCode, EndDate): rows (A, -3, 2) and (B, -1, 5)
        // give B, and a row with ResultCode 0 is never chosen. Rows with equal EndDate come in no
        // order this query fixes.
        String query = "SELECT d." + CON_ID_COLUMN +
                " FROM " + TABLE2 + " d " +
                "WHERE d." + RESULT_CODE_COLUMN + " < 0 " +
                "ORDER BY d." + END_DATE_COLUMN + " DESC;";

        try {
            openDatabase();
            Cursor cur = sFocusDb.rawQuery(query, null);
            // getCount is checked so that moveToFirst runs only on a non-empty result; rows after
            // the first are not read.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                aConId = cur.getString(cur.getColumnIndex(CON_ID_COLUMN));
            }
            cur.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception retrieving ConId:\n  " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception retrieving ConId:\n  " +
                    e.getLocalizedMessage(), false);

        } finally {
            closeDatabase();
        }
        return aConId;
    }

    /*
     * This method retrieves the collector IP addresses from the Host table, skipping the development ones.
     */
    public ArrayList<String> retrieveCollectorIp() {
        // Empty when Host has no rows or the query fails at once; a failure partway through keeps
        // the addresses added before the failing row.
        ArrayList<String> iplist = new ArrayList<>();

        try {
            openDatabase();
            // Reads the IP column of every Host row by index 0, the only column selected; rows
            // come in no order this query fixes.
            Cursor cur = sFocusDb.rawQuery(	"SELECT h." + "IP" + " FROM " + TABLE3 + " h;", null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                String anIp;
                // A do-while is used because moveToFirst has already placed the cursor on the
                // first row; moveToNext returns false after the last row and ends the loop.
                do {
                    anIp = cur.getString(0);
                    if (AGNCApp.logFocus()) sLog.writeLn("__________________________ "+anIp+"  __________________________ from DB", true);
                    // The two development addresses are dropped by exact string comparison. A NULL
                    // IP makes anIp.equals throw, and the catch logs the exception.
                    if (!anIp.equals(DEVELOPMENT_COLLECTOR_IP_1) && !anIp.equals(DEVELOPMENT_COLLECTOR_IP_2)){
                        iplist.add(anIp);
                    }
                } while (cur.moveToNext());
                // Logs the last address read, whether or not it was kept.
                if (AGNCApp.logFocus()) sLog.writeLn("__________________________ "+anIp+"  __________________________ after logic", true);
            }
            cur.close();
        } catch (Exception e) {
            // The logging order is the reverse of the other methods: the failure always goes to
            // sLog, and goes to the Android log only when logFocus() is on.
            sLog.writeLn("Exception retrieving Collector IP address:\n  " + e.getLocalizedMessage(), false);
            if (AGNCApp.logFocus()) Log.e(TAG, "Exception retrieving Collector IP address:\n  " + e.getLocalizedMessage());
        } finally {
            closeDatabase();
        }

        return iplist;

    }

    /*
     * This method updates the IP address of the collector in the Host table.
     */
    public void updateCollectorIp(String anIp) {
        // There is no WHERE clause, so every Host row gets anIp. With an empty table nothing
        // changes and no row is created.
        String updateSql = "UPDATE " + TABLE3 + " SET " + "IP" + "=?;";
        try {
            openDatabase();
            // A null anIp is stored as the text "null" because of String.valueOf.
            sFocusDb.execSQL(updateSql, new Object[] { String.valueOf(anIp) });
        } catch (Exception e) {
            Log.e(TAG, "Exception updating Collector IP address:  " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception updating Collector IP address:\n  " +
                    e.getLocalizedMessage(), false);

        } finally {
            closeDatabase();
        }
    }

    /*
     * This method updates an existing Connect record in the focus log.
     */
    public void updateConnectRecord(WifiFocusRecord aRecord) {
        // Sets 41 columns, ConId among them, and finds the row by ConId, so updateArgs carries
        // ConId twice: ninth and last. Type is never updated.
        String updateSql = "UPDATE " + TABLE1 + " SET " +
                RECORD_VER_COLUMN + " = ?, " +
                DIALER_VER_COLUMN + " = ?, " +
                FIREWALL_VERSION_COLUMN + " = ?, " +
                START_DATE_COLUMN + " = ?, " +
                START_TIME_COLUMN + " = ?, " +
                GMT_OFFSET_COLUMN + " = ?, " +
                COUNTRY_COLUMN + " = ?, " +
                LANGUAGE_COLUMN + " = ?, " +
                CON_ID_COLUMN + " = ?, " +
                OS_COLUMN + " = ?, " +
                PACKAGE_ID_COLUMN + " = ?, " +
                PACKAGE_ID_VERSION_COLUMN + " = ?, " +
                FAST_PATH_COLUMN + " = ?, " +
                SYSTEM_ID_COLUMN + " = ?, " +
                SERVICE_COLUMN + " = ?, " +
                ACCOUNT_COLUMN + " = ?, " +
                USER_ID_COLUMN + " = ?, " +
                VPN_CLIENT_ID_COLUMN + " = ?, " +
                RESULT_CODE_COLUMN + " = ?, " +
                MS_TO_CONNECT_COLUMN + " = ?, " +
                INIT_CONNECT_SPEED_COLUMN + " = ?, " +
                INIT_SIGNAL_STRNGTH_COLUMN + " = ?, " +
                LOCAL_IP_COLUMN + " = ?, " +
                GATEWAY_IP_COLUMN + " = ?, " +
                AUTH_TYPE_COLUMN + " = ?, " +
                SSID_COLUMN + " = ?, " +
                HOTSPOT_MAC_COLUMN + " = ?, " +
                LOGIN_ID_COLUMN + " = ?, " +
                PROVIDER_COLUMN + " = ?, " +
                LOCATION_COLUMN + " = ?, " +
                WIFI_PROTOCOL_COLUMN + " = ?, " +
                WIFI_ADAPTER_COLUMN + " = ?, " +
                WIFI_ADAPTER_VER_COLUMN + " = ?, " +
                GINA_VERSION_COLUMN + " = ?, " +
                DOMAIN_LOGON_COLUMN + " = ?, " +
                RETRY_COLUMN + " = ?, " +
                FINAL_COLUMN + " = ?, " +
                AUTH_PROTOCOL_COLUMN + " = ?, " +
                GINA_LOGON_COLUMN + " = ?, " +
                IPV6_ADDRESS_COLUMN + " = ?, " +
                IPV6_GATEWAY_COLUMN + " = ?" +
                " WHERE " + CON_ID_COLUMN + " = ?" + ";";
        // The order must match the SET list exactly and end with the WHERE value. If no row has
        // this ConId, execSQL changes nothing and raises no error.
        Object[] updateArgs = new Object[] {
                String.valueOf(aRecord.RecordVer),
                String.valueOf(aRecord.DialerVer),
                String.valueOf(aRecord.FirewallVersion),
                String.valueOf(aRecord.StartDate),
                String.valueOf(aRecord.StartTime),
                aRecord.GMTOffset,
                String.valueOf(aRecord.Country),
                String.valueOf(aRecord.Language),
                String.valueOf(aRecord.ConId),
                String.valueOf(aRecord.OS),
                String.valueOf(aRecord.PackageId),
                String.valueOf(aRecord.PackageIdVersion),
                String.valueOf(aRecord.FastPath),
                aRecord.SystemId,
                String.valueOf(aRecord.Service),
                String.valueOf(aRecord.Account),
                String.valueOf(aRecord.UserId),
                String.valueOf(aRecord.VPNClientId),
                aRecord.ResultCode,
                aRecord.MSToConnect,
                aRecord.InitConnectSpeed,
                aRecord.InitSignalStrngth,
                String.valueOf(aRecord.LocalIP),
                String.valueOf(aRecord.GatewayIP),
                aRecord.AuthType,
                String.valueOf(aRecord.SSID),
                String.valueOf(aRecord.HotspotMAC),
                String.valueOf(aRecord.LoginId),
                String.valueOf(aRecord.Provider),
                String.valueOf(aRecord.Location),
                String.valueOf(aRecord.WiFiProtocol),
                String.valueOf(aRecord.WiFiAdapter),
                String.valueOf(aRecord.WiFiAdapterVer),
                String.valueOf(aRecord.GinaVersion),
                String.valueOf(aRecord.DomainLogon),
                aRecord.Retry,
                aRecord.Final,
                String.valueOf(aRecord.AuthProtocol),
                String.valueOf(aRecord.GinaLogon),
                String.valueOf(aRecord.IPv6AddressInternetIPv6address),
                String.valueOf(aRecord.IPv6GatewayAddrInternetIPv6gatewayaddress),
                String.valueOf(aRecord.ConId)
        };
        // A failure is only logged, so callers cannot tell from this method whether the update was
        // applied.
        try {
            openDatabase();
            sFocusDb.execSQL(updateSql, updateArgs);
            if (AGNCApp.logFocus()) Log.e(TAG, "Updated Connect record ConId: " + aRecord.ConId.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception updating Connect record:  " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception updating Connect record:\n  " +
                    e.getLocalizedMessage(), true);

        } finally {
            closeDatabase();
        }
    }

    /*
     * This method updates an existing Disconnect record in the focus log.
     */
    public void updateDisconnectRecord(WifiFocusRecord aRecord) {
        // Ten columns are set. ConId is used only to find the row, so updateArgs has 11 values
        // with ConId last, and Type and ConId keep their stored values.
        String updateSql = "UPDATE " + TABLE2 + " SET " +
                RECORD_VER_COLUMN + " = ?, " +
                END_DATE_COLUMN + " = ?, " +
                END_TIME_COLUMN + " = ?, " +
                RESULT_CODE_COLUMN + " = ?, " +
                CONNECT_TIME_COLUMN + " = ?, " +
                DURATION_COLUMN + " = ?, " +
                BYTES_SENT_COLUMN + " = ?, " +
                BYTES_RECV_COLUMN + " = ?, " +
                LAST_SIGNAL_STR_COLUMN + " = ?, " +
                LAST_BSSID_COLUMN + " = ?" +
                " WHERE " + CON_ID_COLUMN + " = ?" + ";";
        Object[] updateArgs = new Object[] {
                String.valueOf(aRecord.RecordVer),
                String.valueOf(aRecord.EndDate),
                String.valueOf(aRecord.EndTime),
                aRecord.ResultCode,
                String.valueOf(aRecord.ConnectTimestamp),
                aRecord.Duration,
                aRecord.BytesSent,
                aRecord.BytesRecv,
                aRecord.LastSignalStr,
                String.valueOf(aRecord.LastBSSID),
                String.valueOf(aRecord.ConId)
        };

        // As with updateConnectRecord, a missing ConId or a failed statement is visible only in
        // the logs.
        try {
            openDatabase();
            sFocusDb.execSQL(updateSql, updateArgs);
            if (AGNCApp.logFocus()) Log.d(TAG, "Updated Disconnect record ConId : " + aRecord.ConId);
        } catch (Exception e) {
            Log.e(TAG, "Exception updating Disconnect record: " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception updating Disconnect record:\n  " +
                    e.getLocalizedMessage(), true);

        } finally {
            closeDatabase();
        }
    }

    /*
     * This method returns all Connect records that have a start date, newest first.
     */
    public ArrayList<WifiFocusRecord> getConnectRecords() {
        // Empty when no row passes the filter or when the query fails before the first row.
        ArrayList<WifiFocusRecord> aFocusList = new ArrayList<>();

        // Rows with an empty StartDate are left out, and so are rows with NULL StartDate, because
        // NULL <> '' is not true in SQL. Sorting is by StartDate alone, so records with the same
        // start date keep no fixed order among themselves.
        String query = "SELECT c." + TYPE_COLUMN + ", c." + RECORD_VER_COLUMN + ", c." +
                DIALER_VER_COLUMN + ", c." +
                FIREWALL_VERSION_COLUMN + ", c." +
                START_DATE_COLUMN + ", " + "c." + START_TIME_COLUMN + ", c." + GMT_OFFSET_COLUMN + ", c." +
                COUNTRY_COLUMN + ", c." + LANGUAGE_COLUMN + ", c." + CON_ID_COLUMN + ", c." +
                OS_COLUMN + ", c." + PACKAGE_ID_COLUMN + ", c." + PACKAGE_ID_VERSION_COLUMN + ", c." +
                FAST_PATH_COLUMN +	", c." + SYSTEM_ID_COLUMN +  ", c." + SERVICE_COLUMN +  ", c." + ACCOUNT_COLUMN +  ", c." + USER_ID_COLUMN +  ", c." + VPN_CLIENT_ID_COLUMN + ", c." +
                RESULT_CODE_COLUMN +	", c." + MS_TO_CONNECT_COLUMN + ", c." +
                INIT_CONNECT_SPEED_COLUMN +	", c." + INIT_SIGNAL_STRNGTH_COLUMN + ", c." +
                LOCAL_IP_COLUMN + ", c." + GATEWAY_IP_COLUMN + ", c." +	AUTH_TYPE_COLUMN + ", c." +
                SSID_COLUMN + ", c." + HOTSPOT_MAC_COLUMN + ", c." + LOGIN_ID_COLUMN + ", c." +
                PROVIDER_COLUMN + ", c." + LOCATION_COLUMN + ", c." + WIFI_PROTOCOL_COLUMN + ", c." +
                WIFI_ADAPTER_COLUMN + ", c." + WIFI_ADAPTER_VER_COLUMN + ", c." + GINA_VERSION_COLUMN + ", c." +
                DOMAIN_LOGON_COLUMN + ", c." + RETRY_COLUMN + ", c." + FINAL_COLUMN +
                ", c." + AUTH_PROTOCOL_COLUMN +
                ", c." + GINA_LOGON_COLUMN +
                ", c." + IPV6_ADDRESS_COLUMN +
                ", c." + IPV6_GATEWAY_COLUMN +
                " FROM " + TABLE1 +	" c " +
                "WHERE c." + START_DATE_COLUMN + " <> '' " +
                "ORDER BY c." + START_DATE_COLUMN + " DESC;";
        try {
            openDatabase();
            Cursor cur = sFocusDb.rawQuery(query, null);
            WifiFocusRecord aRecord;
            // Starting from the cursor's position before the first row, moveToNext visits each row
            // once; an empty result skips the loop.
            while (cur.moveToNext()) {
                // Every record is typed WIFICON by the constructor, whatever the stored Type
                // column holds.
                aRecord = new WifiFocusRecord(WifiFocusRecord.RecordType.WIFICON);
                aRecord.RecordVer = cur.getString(cur.getColumnIndex(RECORD_VER_COLUMN));
                aRecord.DialerVer = cur.getString(cur.getColumnIndex(DIALER_VER_COLUMN));
                aRecord.FirewallVersion = cur.getString(cur.getColumnIndex(FIREWALL_VERSION_COLUMN));
                aRecord.StartDate = cur.getString(cur.getColumnIndex(START_DATE_COLUMN));
                aRecord.StartTime = cur.getString(cur.getColumnIndex(START_TIME_COLUMN));
                aRecord.GMTOffset = cur.getInt(cur.getColumnIndex(GMT_OFFSET_COLUMN));
                aRecord.Country = cur.getString(cur.getColumnIndex(COUNTRY_COLUMN));
                aRecord.Language = cur.getString(cur.getColumnIndex(LANGUAGE_COLUMN));
                aRecord.ConId = cur.getString(cur.getColumnIndex(CON_ID_COLUMN));
                aRecord.OS = cur.getString(cur.getColumnIndex(OS_COLUMN));
                aRecord.PackageId = cur.getString(cur.getColumnIndex(PACKAGE_ID_COLUMN));
                aRecord.PackageIdVersion = cur.getString(cur.getColumnIndex(PACKAGE_ID_VERSION_COLUMN));
                aRecord.FastPath = cur.getString(cur.getColumnIndex(FAST_PATH_COLUMN));
                aRecord.SystemId = cur.getInt(cur.getColumnIndex(SYSTEM_ID_COLUMN));
                aRecord.Service  = cur.getString(cur.getColumnIndex(SERVICE_COLUMN));
                aRecord.Account  = cur.getString(cur.getColumnIndex(ACCOUNT_COLUMN));
                aRecord.UserId  = cur.getString(cur.getColumnIndex(USER_ID_COLUMN));
                aRecord.VPNClientId  = cur.getString(cur.getColumnIndex(VPN_CLIENT_ID_COLUMN));
                aRecord.ResultCode = cur.getInt(cur.getColumnIndex(RESULT_CODE_COLUMN));
                aRecord.MSToConnect = cur.getInt(cur.getColumnIndex(MS_TO_CONNECT_COLUMN));
                aRecord.InitConnectSpeed = cur.getInt(cur.getColumnIndex(INIT_CONNECT_SPEED_COLUMN));
                aRecord.InitSignalStrngth = cur.getInt(cur.getColumnIndex(INIT_SIGNAL_STRNGTH_COLUMN)	);
                aRecord.LocalIP = cur.getString(cur.getColumnIndex(LOCAL_IP_COLUMN));
                aRecord.GatewayIP = cur.getString(cur.getColumnIndex(GATEWAY_IP_COLUMN));
                aRecord.AuthType = cur.getInt(cur.getColumnIndex(AUTH_TYPE_COLUMN));
                aRecord.SSID = cur.getString(cur.getColumnIndex(SSID_COLUMN));
                aRecord.HotspotMAC = cur.getString(cur.getColumnIndex(HOTSPOT_MAC_COLUMN));
                aRecord.LoginId = cur.getString(cur.getColumnIndex(LOGIN_ID_COLUMN));
                aRecord.Provider = cur.getString(cur.getColumnIndex(PROVIDER_COLUMN));
                aRecord.Location = cur.getString(cur.getColumnIndex(LOCATION_COLUMN));
                aRecord.WiFiProtocol = cur.getString(cur.getColumnIndex(WIFI_PROTOCOL_COLUMN));
                aRecord.WiFiAdapter = cur.getString(cur.getColumnIndex(WIFI_ADAPTER_COLUMN));
                aRecord.WiFiAdapterVer = cur.getString(cur.getColumnIndex(WIFI_ADAPTER_VER_COLUMN));
                aRecord.GinaVersion = cur.getString(cur.getColumnIndex(GINA_VERSION_COLUMN));
                aRecord.DomainLogon = cur.getString(cur.getColumnIndex(DOMAIN_LOGON_COLUMN));
                aRecord.Retry = cur.getInt(cur.getColumnIndex(RETRY_COLUMN));
                aRecord.Final = cur.getInt(cur.getColumnIndex(FINAL_COLUMN));
                aRecord.AuthProtocol = cur.getString(cur.getColumnIndex(AUTH_PROTOCOL_COLUMN));
                aRecord.GinaLogon = cur.getString(cur.getColumnIndex(GINA_LOGON_COLUMN));
                aRecord.IPv6AddressInternetIPv6address= cur.getString(cur.getColumnIndex(IPV6_ADDRESS_COLUMN));
                aRecord.IPv6GatewayAddrInternetIPv6gatewayaddress =cur.getString(cur.getColumnIndex(IPV6_GATEWAY_COLUMN));
                // If a getter throws, the loop ends, and the records already added are still
                // returned after the catch logs the exception.
                aFocusList.add(aRecord);
            }
            cur.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting Connect records:  " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception getting Connect records:\n  " +
                    e.getLocalizedMessage(), false);

        } finally {
            closeDatabase();
        }
        return aFocusList;
    }

    /*
     * This method returns all Disconnect records that have an end date, newest first.
     */
    public ArrayList<WifiFocusRecord> getDisconnectRecords() {
        ArrayList<WifiFocusRecord> aFocusList = new ArrayList<>();

        // Same filter rule on EndDate: empty and NULL values are excluded, and rows are sorted by
        // EndDate alone, newest first.
        String query = "SELECT d." + TYPE_COLUMN + ", d." + RECORD_VER_COLUMN + ", d." +
                CON_ID_COLUMN +	", d." + END_DATE_COLUMN + ", d." + END_TIME_COLUMN + ", d." +
                RESULT_CODE_COLUMN +	", d." + CONNECT_TIME_COLUMN + ", d." +
                DURATION_COLUMN + ", d." + BYTES_SENT_COLUMN + ", d." +
                BYTES_RECV_COLUMN + ", d." + LAST_SIGNAL_STR_COLUMN + ", d." +
                LAST_BSSID_COLUMN +
                " FROM " + TABLE2 + " d " +
                "WHERE d." +  END_DATE_COLUMN + " <> '' " +
                "ORDER BY d." + END_DATE_COLUMN + " DESC;";


        try {
            openDatabase();
            Cursor cur = sFocusDb.rawQuery(query, null);
            WifiFocusRecord aRecord;
            // Each row becomes a new WIFIDIS record; a failure partway leaves the list with the
            // records completed before it.
            while (cur.moveToNext()) {
                aRecord = new WifiFocusRecord(WifiFocusRecord.RecordType.WIFIDIS);
                aRecord.RecordVer = cur.getString(cur.getColumnIndex(RECORD_VER_COLUMN));
                aRecord.ConId = cur.getString(cur.getColumnIndex(CON_ID_COLUMN));
                aRecord.EndDate = cur.getString(cur.getColumnIndex(END_DATE_COLUMN));
                aRecord.EndTime = cur.getString(cur.getColumnIndex(END_TIME_COLUMN));
                aRecord.ResultCode = cur.getInt(cur.getColumnIndex(RESULT_CODE_COLUMN));
                aRecord.ConnectTimestamp = cur.getString(cur.getColumnIndex(CONNECT_TIME_COLUMN));
                aRecord.Duration = cur.getInt(cur.getColumnIndex(DURATION_COLUMN));
                aRecord.BytesSent = cur.getInt(cur.getColumnIndex(BYTES_SENT_COLUMN));
                aRecord.BytesRecv = cur.getInt(cur.getColumnIndex(BYTES_RECV_COLUMN));
                aRecord.LastSignalStr = cur.getInt(cur.getColumnIndex(LAST_SIGNAL_STR_COLUMN));
                aRecord.LastBSSID = cur.getString(cur.getColumnIndex(LAST_BSSID_COLUMN));
                aFocusList.add(aRecord);
            }
            cur.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting Disconnect records:  " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception getting Disconnect records:\n  " +
                    e.getLocalizedMessage(), false);

        } finally {
            closeDatabase();
        }
        return aFocusList;
    }

    /**
     * This method deletes a focus record from the database.
     * @param aConId	ConId of the focus record to be deleted.
     * @param aType	Type of the focus record to be deleted.
     * @return			true if successful.
     */
    public boolean deleteRecord(String aConId, WifiFocusRecord.RecordType aType) {
        // Starts true and becomes false only when opening the database or running the delete
        // throws. Deleting a ConId that has no row still returns true.
        boolean result = true;
        if (AGNCApp.logFocus()) {
            sLog.writeLn("Deleting focus record -", true);
            sLog.writeLn("  ConId: " + aConId, false);
        }

        // Any type other than WIFICON, including null, selects the Disconnect table. The column is
        // written as the literal ConId, which is the same text as CON_ID_COLUMN.
        String deleteSql = "DELETE FROM " +
                ((aType == WifiFocusRecord.RecordType.WIFICON) ? TABLE1 : TABLE2) + " " +
                "WHERE ConId = ?; ";

        try {
            openDatabase();
            // A null aConId is bound as the text "null", so it deletes only a row whose ConId is
            // that text.
            sFocusDb.execSQL(deleteSql, new Object[] { String.valueOf(aConId) });
        } catch (Exception e) {
            if (AGNCApp.logFocus()) sLog.writeLn("Exception: " + e.getLocalizedMessage(), false);
            result = false;
        } finally {
            closeDatabase();
        }
        return result;
    }

    /*
     * This method opens the database.
     */
    private boolean openDatabase(){
        // The result is true when sFocusDb is non-null after the attempt. If openDb throws,
        // sFocusDb keeps the value it held before, so the result then reflects that earlier
        // handle.
        boolean result = false;
        try {
            if (AGNCApp.logFocus()) Log.i(TAG, "openDatabase()");
            // Replaces the shared static handle; the caller's statement runs on whatever this line
            // assigns.
            sFocusDb = openDb();
        } catch (SQLiteException ex) {
            Log.e(TAG, "WifiFocusData: Unable to open database: "+ ex.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("WifiFocusData: Unable to open database:\n" +
                    ex.getLocalizedMessage(), false);

        } catch (Exception e) {
            Log.e(TAG, "WifiFocusData: Exception opening database: " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("WifiFocusData: Exception opening database:\n" +
                    e.getLocalizedMessage(), false);
        }
        if ( sFocusDb != null)
            result = true;
        return result;
    }

    /*
     * This method closes the connection to the database.
     */
    private void closeDatabase(){
        // Only SQLiteException is caught. Any other exception from close() leaves this method, and
        // because closeDatabase is called from finally blocks, it reaches the caller of the public
        // method.
        try{
            close();
        }
        catch(SQLiteException ex) {
            Log.e(TAG, "CloseDatabase() ex : " + ex.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("WifiFocusData: Exception closing database:\n" +
                    ex.getLocalizedMessage(),
                    false);

        }
    }
}
