/*
 * Turns VPN focus records into table rows and back. The put and update methods map a record
 * through connectValues or disconnectValues into ContentValues and hand them to write; the get
 * methods run read, which picks readConnect or readDisconnect by table and builds a VpnFocusRecord
 * from each row. FocusReporting reads both lists, sends every record whose ConId is not the
 * pending VPN connection, and calls delete on them after a collector answers 200. A connection's
 * two records are found by the same ConId in the two tables.
 */
package com.att.agnclient.focus;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;

import java.util.ArrayList;

/**
 * Stores VPN focus records in the focus database: connect records in table VpnConnect and
 * disconnect records in table VpnDisconnect, both keyed by ConId. Every method opens the database
 * and closes it again before returning; failures are logged and leave the result empty.
 */
public class VpnFocusData extends FocusDatabaseHelper {
    /**
     * The table name doubles as the switch in read: only TABLE_CONNECT selects the connect
     * ordering and mapper, and any other name reads as disconnect rows.
     */
    private static final String TABLE_CONNECT = "VpnConnect";
    private static final String TABLE_DISCONNECT = "VpnDisconnect";

    private static final String TAG = "VPN_FOCUS_DATA";
    private static EventLog sLog = EventLog.getInstance();

    /**
     * Only logs, and only when focus logging is on; each method opens the database itself through
     * openDb.
     */
    public VpnFocusData() {
        if (AGNCApp.logFocus()) Log.d(TAG, "VpnFocusData constructor was called.");
    }

    /**
     * A null id makes write insert rather than update, so calling this twice for one connection
     * asks for two rows.
     */
    public void putConnectRecord(VpnFocusRecord aRecord) {
        write(TABLE_CONNECT, connectValues(aRecord), null);
    }

    public void putDisconnectRecord(VpnFocusRecord aRecord) {
        write(TABLE_DISCONNECT, disconnectValues(aRecord), null);
    }

    /**
     * Rewrites every connectValues column in the rows whose ConId matches; when no row matches,
     * the update changes nothing and no row is added, so the record must have been put first.
     */
    public void updateConnectRecord(VpnFocusRecord aRecord) {
        write(TABLE_CONNECT, connectValues(aRecord), aRecord.ConId);
    }

    public void updateDisconnectRecord(VpnFocusRecord aRecord) {
        write(TABLE_DISCONNECT, disconnectValues(aRecord), aRecord.ConId);
    }

    /**
     * @return the connect record stored under aConId, or null if there is none.
     */
    public VpnFocusRecord getConnectRecord(String aConId) {
        // String.valueOf turns a null id into the text "null", so a null aConId searches for that
        // literal instead of failing; when several rows share the id, the first of the
        // newest-first list is returned.
        ArrayList<VpnFocusRecord> list = read(TABLE_CONNECT, "ConId = ?", new String[] { String.valueOf(aConId) });
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the disconnect record stored under aConId, or null if there is none.
     */
    public VpnFocusRecord getDisconnectRecord(String aConId) {
        ArrayList<VpnFocusRecord> list = read(TABLE_DISCONNECT, "ConId = ?", new String[] { String.valueOf(aConId) });
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return all connect records that have a start date, newest first.
     */
    public ArrayList<VpnFocusRecord> getConnectRecords() {
        // Rows whose StartDate is NULL are left out too, since NULL <> '' is not true in SQL;
        // FocusReporting uses this list to choose what to upload.
        return read(TABLE_CONNECT, "StartDate <> ''", null);
    }

    /**
     * @return all disconnect records that have an end date, newest first.
     */
    public ArrayList<VpnFocusRecord> getDisconnectRecords() {
        // Same filter on EndDate, so a disconnect row stored before its end date is set stays out
        // of this list and out of uploads.
        return read(TABLE_DISCONNECT, "EndDate <> ''", null);
    }

    /**
     * Deletes the record of the given type; any type other than VPNCON deletes a disconnect record.
     */
    public void deleteRecord(String aConId, WifiFocusRecord.RecordType aType) {
        if (AGNCApp.logFocus()) sLog.writeLn("Deleting VPN focus record -\n  ConId: " + aConId, true);
        try {
            // VPNDIS or any other type, including null, selects the disconnect table; the filter
            // removes every row with this ConId, not just one.
            openDb().delete(aType == WifiFocusRecord.RecordType.VPNCON ? TABLE_CONNECT : TABLE_DISCONNECT,
                    "ConId = ?", new String[] { String.valueOf(aConId) });
        } catch (Exception e) {
            // Log.e always records the failure, while the event log gets it only when focus
            // logging is on.
            Log.e(TAG, "Exception deleting VPN focus record: " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception deleting VPN focus record:\n  " + e.getLocalizedMessage(), false);
        } finally {
            close();
        }
    }

    // Inserts the values, or updates the rows of conId when it is not null
    private void write(String table, ContentValues values, String conId) {
        try {
            SQLiteDatabase db = openDb();
            // Example: putConnectRecord passes null and gets an insert; updateConnectRecord passes
            // the record's ConId and gets an update of the matching rows.
            if (conId == null) {
                db.insert(table, null, values);
            } else {
                db.update(table, values, "ConId = ?", new String[] { conId });
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception writing " + table + " record: " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception writing " + table + " record:\n  " + e.getLocalizedMessage(), true);
        } finally {
            close();
        }
    }

    private ArrayList<VpnFocusRecord> read(String table, String where, String[] whereArgs) {
        ArrayList<VpnFocusRecord> list = new ArrayList<>();
        // Decided once from the table name, so the ordering and the row mapper always match the
        // same table.
        boolean isConnect = TABLE_CONNECT.equals(table);
        // Date first, then time, so two records of one day sort by time; rows with equal date and
        // time have no fixed order between them.
        String orderBy = isConnect ? "StartDate DESC, StartTime DESC" : "EndDate DESC, EndTime DESC";
        try {
            // Passing null as the column list selects every column, which readConnect and
            // readDisconnect need because they look each column up by name; if that throws, the
            // catch below leaves the records read so far in the list.
            Cursor cur = openDb().query(table, null, where, whereArgs, null, null, orderBy);
            while (cur.moveToNext()) {
                list.add(isConnect ? readConnect(cur) : readDisconnect(cur));
            }
            cur.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception reading " + table + " records: " + e.getLocalizedMessage());
            if (AGNCApp.logFocus()) sLog.writeLn("Exception reading " + table + " records:\n  " + e.getLocalizedMessage(), false);
        } finally {
            // Closing here means the returned records hold no cursor or database, only values read
            // from the rows.
            close();
        }
        return list;
    }

    private ContentValues connectValues(VpnFocusRecord r) {
        ContentValues v = new ContentValues();
        // Type is stored, but readConnect does not read it back; the record type comes from the
        // VPNCON constructor argument instead.
        v.put("Type", r.Type);
        v.put("ConId", r.ConId);
        v.put("MacAddress", r.MacAddress);
        v.put("StartDate", r.StartDate);
        v.put("StartTime", r.StartTime);
        v.put("Account", r.Account);
        v.put("UserId", r.UserId);
        v.put("LocalIPAddress", r.LocalIPAddress);
        v.put("Version", r.Version);
        v.put("RetryCount", r.RetryCount);
        v.put("ConnectionType", r.ConnectionType);
        v.put("TunnelTime", r.TunnelTime);
        v.put("AuthType", r.AuthType);
        v.put("ReasonCode", r.ReasonCode);
        v.put("RecordVersion", r.RecordVersion);
        v.put("TunnelServer", r.TunnelServer);
        v.put("Gateway", r.Gateway);
        v.put("VPNUserId", r.VPNUserId);
        v.put("HostId", r.HostId);
        v.put("TunnelIn", r.TunnelIn);
        v.put("TunnelOut", r.TunnelOut);
        v.put("TotalIn", r.TotalIn);
        v.put("TotalOut", r.TotalOut);
        v.put("FirewallVersion", r.FirewallVersion);
        v.put("PackageId", r.PackageId);
        v.put("Language", r.Language);
        v.put("Compression", r.Compression);
        v.put("OS", r.OS);
        v.put("InternetIP", r.InternetIP);
        v.put("VPNClientId", r.VPNClientId);
        v.put("Service", r.Service);
        v.put("GinaVersion", r.GinaVersion);
        v.put("VPNAccount", r.VPNAccount);
        v.put("VPNAdapterName", r.VPNAdapterName);
        v.put("ConnectId", r.ConnectId);
        v.put("FastPath", r.FastPath);
        v.put("GinaLogon", r.GinaLogon);
        v.put("DomainLogon", r.DomainLogon);
        v.put("UDPWrapper", r.UDPWrapper);
        v.put("GMTOffset", r.GMTOffset);
        v.put("MRUHelp", r.MRUHelp);
        v.put("AuthProtocol", r.AuthProtocol);
        v.put("ReconnectCount", r.ReconnectCount);
        v.put("Final", r.Final);
        v.put("HostType", r.HostType);
        v.put("APIVersion", r.APIVersion);
        v.put("PackageIdVersion", r.PackageIdVersion);
        v.put("AGNS", r.AGNS);
        v.put("IPv6InternetIP", r.IPv6InternetIP);
        v.put("IPv6Gateway", r.IPv6Gateway);
        v.put("IPv6LocalIPAddress", r.IPv6LocalIPAddress);
        v.put("IPv6TunnelServer", r.IPv6TunnelServer);
        v.put("ConnectionIPVersionCategory", r.ConnectionIPVersionCategory);
        return v;
    }

    private ContentValues disconnectValues(VpnFocusRecord r) {
        // Holds only the disconnect columns plus the counters and codes shared with connect rows;
        // the connect-only fields of the record are not stored in this table.
        ContentValues v = new ContentValues();
        v.put("Type", r.Type);
        v.put("ConId", r.ConId);
        v.put("DisconnectTimestamp", r.DisconnectTimestamp);
        v.put("EndDate", r.EndDate);
        v.put("EndTime", r.EndTime);
        v.put("RetryCount", r.RetryCount);
        v.put("ReasonCode", r.ReasonCode);
        v.put("RecordVersion", r.RecordVersion);
        v.put("TunnelIn", r.TunnelIn);
        v.put("TunnelOut", r.TunnelOut);
        v.put("TotalIn", r.TotalIn);
        v.put("TotalOut", r.TotalOut);
        return v;
    }

    private VpnFocusRecord readConnect(Cursor c) {
        VpnFocusRecord r = new VpnFocusRecord(WifiFocusRecord.RecordType.VPNCON);
        r.ConId = text(c, "ConId");
        r.MacAddress = text(c, "MacAddress");
        r.StartDate = text(c, "StartDate");
        r.StartTime = text(c, "StartTime");
        r.Account = text(c, "Account");
        r.UserId = text(c, "UserId");
        r.LocalIPAddress = text(c, "LocalIPAddress");
        r.Version = text(c, "Version");
        // Counters, flags and offsets go through number, so unlike text columns they get no ""
        // substitute for NULL.
        r.RetryCount = number(c, "RetryCount");
        r.ConnectionType = text(c, "ConnectionType");
        r.TunnelTime = number(c, "TunnelTime");
        r.AuthType = number(c, "AuthType");
        r.ReasonCode = text(c, "ReasonCode");
        r.RecordVersion = text(c, "RecordVersion");
        r.TunnelServer = text(c, "TunnelServer");
        r.Gateway = text(c, "Gateway");
        r.VPNUserId = text(c, "VPNUserId");
        r.HostId = text(c, "HostId");
        r.TunnelIn = number(c, "TunnelIn");
        r.TunnelOut = number(c, "TunnelOut");
        r.TotalIn = number(c, "TotalIn");
        r.TotalOut = number(c, "TotalOut");
        r.FirewallVersion = text(c, "FirewallVersion");
        r.PackageId = text(c, "PackageId");
        r.Language = text(c, "Language");
        r.Compression = text(c, "Compression");
        r.OS = text(c, "OS");
        r.InternetIP = text(c, "InternetIP");
        r.VPNClientId = text(c, "VPNClientId");
        r.Service = text(c, "Service");
        r.GinaVersion = text(c, "GinaVersion");
        r.VPNAccount = text(c, "VPNAccount");
        r.VPNAdapterName = text(c, "VPNAdapterName");
        r.ConnectId = text(c, "ConnectId");
        r.FastPath = text(c, "FastPath");
        r.GinaLogon = number(c, "GinaLogon");
        r.DomainLogon = number(c, "DomainLogon");
        r.UDPWrapper = number(c, "UDPWrapper");
        r.GMTOffset = number(c, "GMTOffset");
        r.MRUHelp = text(c, "MRUHelp");
        r.AuthProtocol = number(c, "AuthProtocol");
        r.ReconnectCount = number(c, "ReconnectCount");
        r.Final = number(c, "Final");
        r.HostType = number(c, "HostType");
        r.APIVersion = text(c, "APIVersion");
        r.PackageIdVersion = text(c, "PackageIdVersion");
        r.AGNS = number(c, "AGNS");
        r.IPv6InternetIP = text(c, "IPv6InternetIP");
        r.IPv6Gateway = text(c, "IPv6Gateway");
        r.IPv6LocalIPAddress = text(c, "IPv6LocalIPAddress");
        r.IPv6TunnelServer = text(c, "IPv6TunnelServer");
        r.ConnectionIPVersionCategory = number(c, "ConnectionIPVersionCategory");
        return r;
    }

    private VpnFocusRecord readDisconnect(Cursor c) {
        // Like readConnect, takes the type from VPNDIS rather than the Type column, and leaves
        // every connect-only field as the constructor set it.
        VpnFocusRecord r = new VpnFocusRecord(WifiFocusRecord.RecordType.VPNDIS);
        r.ConId = text(c, "ConId");
        r.DisconnectTimestamp = text(c, "DisconnectTimestamp");
        r.EndDate = text(c, "EndDate");
        r.EndTime = text(c, "EndTime");
        r.RetryCount = number(c, "RetryCount");
        r.ReasonCode = text(c, "ReasonCode");
        r.RecordVersion = text(c, "RecordVersion");
        r.TunnelIn = number(c, "TunnelIn");
        r.TunnelOut = number(c, "TunnelOut");
        r.TotalIn = number(c, "TotalIn");
        r.TotalOut = number(c, "TotalOut");
        return r;
    }

    // A NULL column reads as "", so toCsv() can quote every text field
    private static String text(Cursor c, String column) {
        String value = c.getString(c.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    /**
     * Reads the column as int; getColumnIndexOrThrow throws IllegalArgumentException for a missing
     * column, which the catch in read turns into a log entry.
     */
    private static int number(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }
}
