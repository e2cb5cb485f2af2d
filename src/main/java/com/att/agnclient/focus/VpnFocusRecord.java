/*
 * Holds one VPN connection (connect-type) or disconnection (disconnect-type) record as public
 * fields and moves it to and from storage through inherited put, update, get and delete methods,
 * keyed by ConId. The expected order is: construct with a record type, call initialize to set
 * defaults and obtain a ConId, fill in fields, then createRecord. Later calls can updateRecord, or
 * retrieveRecord into an object whose ConId is already set. The type field chooses which subset of
 * fields each of toString, toCsv, retrieveRecord and the storage calls works on. toCsv flattens
 * that subset into one comma-separated line.
 */
package com.att.agnclient.focus;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

import java.util.Locale;
import java.util.SimpleTimeZone;

public class VpnFocusRecord extends VpnFocusData {
    private final static String TAG = "VPN_FOCUS_REC";
    /**
     * Shared event log, written only when AGNCApp.logFocus() is true, apart from storage errors,
     * which always also go to Log.e.
     */
    private EventLog eLog = com.att.agnclient.logging.EventLog.getInstance();
    /**
     * Drives every connect/disconnect branch in this class; the constructor overwrites this
     * default, so it only matters to subclasses or reflection.
     */
    public WifiFocusRecord.RecordType type = WifiFocusRecord.RecordType.VPNCON;
    /**
     * Text label kept alongside the enum; it is used in log messages, while toString and toCsv
     * print the enum itself.
     */
    public String Type = "";
    public String ConId = "";
    public String MacAddress = "";
    public String StartDate = "";
    public String StartTime = "";
    public String Account = "";
    public String UserId = "";
    public String LocalIPAddress = "";
    public String Version = "";
    public int RetryCount = 0;
    public String ConnectionType = "";
    public int TunnelTime = 0;
    public int AuthType = 0;
    public String ReasonCode = "";
    public String RecordVersion = "";
    public String TunnelServer = "";
    public String Gateway = "";
    public String VPNUserId = "";
    public String HostId = "";
    public int TunnelIn = 0;
    public int TunnelOut = 0;
    public int TotalIn = 0;
    public int TotalOut = 0;
    public String FirewallVersion = "";
    public String PackageId = "";
    public String Language = "";
    public String Compression = "";
    public String OS = "";
    public String InternetIP = "";
    public String VPNClientId = "";
    public String Service = "";
    public String GinaVersion = "";
    public String VPNAccount = "";
    public String VPNAdapterName = "";
    public String ConnectId = "";
    public String FastPath = "";
    public int GinaLogon = 0;
    public int DomainLogon = 0;
    public int UDPWrapper = 0;
    public int GMTOffset = 0;
    public String MRUHelp = "";
    public int AuthProtocol = 0;
    public int ReconnectCount = 0;
    public int Final = 0;
    public int HostType = 0;
    public String APIVersion = "";
    public String PackageIdVersion = "";
    public int AGNS = 0;
    public String IPv6InternetIP = "";
    public String IPv6Gateway = "";
    public String IPv6LocalIPAddress = "";
    public String IPv6TunnelServer = "";
    public int ConnectionIPVersionCategory = 0;

    public String DisconnectTimestamp = "";
    /**
     * Unlike the other strings, EndDate and EndTime start as null. Before initialize runs, toCsv
     * on a disconnect record throws NullPointerException inside quote, and toString prints "null"
     * for them.
     */
    public String EndDate;
    public String EndTime;
    public String initailSignalStrength = "";
    public String finalSignalStrength = "";


    /**
     * Any type other than VPNCON gets the "VPNDIS" label. The constructor does not call
     * initialize, so ConId stays empty until initialize is called.
     */
    public VpnFocusRecord(WifiFocusRecord.RecordType type) {
        this.type = type;
        Type = (this.type == WifiFocusRecord.RecordType.VPNCON) ? "VPNCON" : "VPNDIS";
    }

    public String initialize() {
        return initialize("");
    }

    /**
     * Resets all record fields except type to fixed defaults and returns the ConId in use. An
     * empty argument makes FocusReporting generate a fresh ConId, while a non-empty one is kept so
     * a disconnect record can share its connect record's id. A null argument throws
     * NullPointerException at isEmpty.
     */
    public String initialize(String ConId) {
        Type = (type == WifiFocusRecord.RecordType.VPNCON) ? "VPNCON" : "VPNDIS";
        this.ConId = ConId.isEmpty() ? FocusReporting.generateConId() : ConId;

        MacAddress = "";
        StartDate = "";
        StartTime = "";
        Account = "";
        UserId = "";        // username
        LocalIPAddress = "0.0.0.0";
        // Only the second assignment survives. Version becomes the app_name_prefix resource, a
        // space, then the manifest version name, or the prefix and a trailing space when the
        // package lookup fails.
        Version = getAppVersion();
        Version = AGNCApp.getInstance().getApplicationContext().getString(R.string.app_name_prefix) + " " + getAppVersion();
        RetryCount = 0;
        ConnectionType = "";
        TunnelTime = 0;
        AuthType = 1;
        ReasonCode = "";
        RecordVersion = "7";
        TunnelServer = "";  // Vpn server
        Gateway = "0.0.0.0";
        VPNUserId = "";
        HostId = "";
        TunnelIn = 0;
        TunnelOut = 0;
        TotalIn = 0;
        TotalOut = 0;
        FirewallVersion = "";
        PackageId = "default";
        // Display name of the default locale's language in that same locale, so an English device
        // gives "English" and a German one "Deutsch".
        Language = Locale.getDefault().getDisplayLanguage();
        Compression = "N";
        OS = getOSVersion();
        InternetIP = "";
        VPNClientId = "";
        Service = "";
        GinaVersion = "";
        VPNAccount = "";
        VPNAdapterName = "";
        ConnectId = "";
        FastPath = "";
        GinaLogon = 0;
        DomainLogon = 0;
        UDPWrapper = 0;
        // getOffset returns milliseconds, including any daylight saving in effect at this instant,
        // so dividing by 1000 and then 60 gives minutes. For example, -18,000,000 ms becomes -300;
        // the int cast is exact because offsets stay well within range.
        long unixTimestamp = System.currentTimeMillis();
        GMTOffset = (int) (SimpleTimeZone.getDefault().getOffset(unixTimestamp)/1000/60);
        MRUHelp = "";
        AuthProtocol = 0;
        ReconnectCount = 0;
        Final = 0;
        HostType = 0;
        APIVersion = "";
        PackageIdVersion = "";
        AGNS = 1;
        IPv6InternetIP = "";
        IPv6Gateway = "";
        IPv6LocalIPAddress = "";
        IPv6TunnelServer = "";
        ConnectionIPVersionCategory = 1;

        DisconnectTimestamp = "";
        EndDate = "";
        EndTime = "";
        TunnelIn = 0;
        TunnelOut = 0;
        TotalIn = 0;
        TotalOut = 0;
        initailSignalStrength = "";
        finalSignalStrength = "";
        return this.ConId;
    }

    @Override
    public String toString() {
        // Each field goes on its own CRLF-separated line. Strings are wrapped in single quotes and
        // ints are printed bare. A type that is neither VPNCON nor VPNDIS yields only the "Type:"
        // line.
        String str = "Type: " + type;
        if (type == WifiFocusRecord.RecordType.VPNCON) {
            str += "\r\n  ConId: '" + ConId + "'";
            str += "\r\n  MacAddress: '" + MacAddress + "'";
            str += "\r\n  StartDate: '" + StartDate + "'";
            str += "\r\n  StartTime: '" + StartTime + "'";
            str += "\r\n  Account: '" + Account + "'";
            str += "\r\n  UserId: '" + UserId + "'";
            str += "\r\n  LocalIPAddress: '" + LocalIPAddress + "'";
            str += "\r\n  Version: '" + Version + "'";
            str += "\r\n  RetryCount: " + Integer.toString(RetryCount);
            str += "\r\n  ConnectionType: '" + ConnectionType + "'";
            str += "\r\n  TunnelTime: " + Integer.toString(TunnelTime);
            str += "\r\n  AuthType: " + Integer.toString(AuthType);
            str += "\r\n  ReasonCode: '" + ReasonCode + "'";
            str += "\r\n  RecordVersion: '" + RecordVersion + "'";
            str += "\r\n  TunnelServer: '" + TunnelServer + "'";
            str += "\r\n  Gateway: '" + Gateway + "'";
            str += "\r\n  VPNUserId: '" + VPNUserId + "'";
            str += "\r\n  HostId: '" + HostId + "'";
            str += "\r\n  TunnelIn: " + Integer.toString(TunnelIn);
            str += "\r\n  TunnelOut: " + Integer.toString(TunnelOut);
            str += "\r\n  TotalIn: " + Integer.toString(TotalIn);
            str += "\r\n  TotalOut: " + Integer.toString(TotalOut);
            str += "\r\n  FirewallVersion: '" + FirewallVersion + "'";
            str += "\r\n  PackageId: '" + PackageId + "'";
            str += "\r\n  Language: '" + Language + "'";
            str += "\r\n  Compression: '" + Compression + "'";
            str += "\r\n  OS: '" + OS + "'";
            str += "\r\n  InternetIP: '" + InternetIP + "'";
            str += "\r\n  VPNClientId: '" + VPNClientId + "'";
            str += "\r\n  Service: '" + Service + "'";
            str += "\r\n  GinaVersion: '" + GinaVersion + "'";
            str += "\r\n  VPNAccount: '" + VPNAccount + "'";
            str += "\r\n  VPNAdapterName: '" + VPNAdapterName + "'";
            str += "\r\n  ConnectId: '" + ConnectId + "'";
            str += "\r\n  FastPath: " + FastPath;
            str += "\r\n  UDPWrapper: " + Integer.toString(UDPWrapper);
            str += "\r\n  GMTOffset: " + GMTOffset;
            str += "\r\n  MRUHelp: '" + MRUHelp + "'";
            str += "\r\n  AuthProtocol: " + Integer.toString(AuthProtocol);
            str += "\r\n  ReconnectCount: " + Integer.toString(ReconnectCount);
            str += "\r\n  Final: " + Integer.toString(Final);
            str += "\r\n  HostType: " + Integer.toString(HostType);
            str += "\r\n  APIVersion: '" + APIVersion + "'";
            str += "\r\n  PackageIdVersion: '" + PackageIdVersion + "'";
            str += "\r\n  AGNS: " + Integer.toString(AGNS);
            str += "\r\n  IPv6InternetIP: '" + IPv6InternetIP + "'";
            str += "\r\n  IPv6Gateway: '" + IPv6Gateway + "'";
            str += "\r\n  IPv6LocalIPAddress: '" + IPv6LocalIPAddress + "'";
            str += "\r\n  IPv6TunnelServer: '" + IPv6TunnelServer + "'";
            str += "\r\n  ConnectionIPVersionCategory: " + Integer.toString(ConnectionIPVersionCategory);
        }
        else if (type == WifiFocusRecord.RecordType.VPNDIS) {
            str += "\r\n  ConId: '" + ConId + "'";
            str += "\r\n  DisconnectTimestamp: '" + DisconnectTimestamp + "'";
            str += "\r\n  EndDate: '" + EndDate + "'";
            str += "\r\n  EndTime: '" + EndTime + "'";
            str += "\r\n  RetryCount: " + Integer.toString(RetryCount);
            str += "\r\n  ReasonCode: '" + ReasonCode + "'";
            str += "\r\n  RecordVersion: " + RecordVersion;
            str += "\r\n  TunnelIn: " + Integer.toString(TunnelIn);
            str += "\r\n  TunnelOut: " + Integer.toString(TunnelOut);
            str += "\r\n  TotalIn: " + Integer.toString(TotalIn);
            str += "\r\n  TotalOut: " + Integer.toString(TotalOut);
        }
        return str;
    }

    /**
     * Reads versionName for a fixed package name with flags 0. If the package is not found, it
     * logs only when focus logging is on and returns an empty string instead of throwing.
     */
    private String getAppVersion() {
        // Get app version name from manifest
        PackageInfo info = null;
        try {
            info = AGNCApp.getInstance().getApplicationContext().getPackageManager().
                    getPackageInfo("com.att.wificlient", 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (AGNCApp.logFocus()) {
                Log.e(TAG, "onCreate() Exception getting package 'com.att.wificlient': " +
                        e.getLocalizedMessage() + ".");
            }
        }
        return info != null ? info.versionName : "";
    }

    /**
     * Stores the current fields as a new record. Unlike update, retrieve and delete, it has no
     * catch, so storage exceptions reach the caller.
     */
    public void createRecord() {
        if (AGNCApp.logFocus()) {
            eLog.writeLn("Create " + Type + " focus record in database", true);
            Log.v(TAG, "Create " + Type + " focus record in database");
        }
        if (type == WifiFocusRecord.RecordType.VPNCON) {
            putConnectRecord(this);
        }
        else if (type == WifiFocusRecord.RecordType.VPNDIS) {
            putDisconnectRecord(this);
        }
    }

    /**
     * Writes the current field values back through the type-matching inherited update. Any
     * exception is logged and swallowed, so callers cannot tell whether the write succeeded.
     */
    public void updateRecord() {
        try {
            if (type == WifiFocusRecord.RecordType.VPNCON) {
                updateConnectRecord(this);
            } else if (type == WifiFocusRecord.RecordType.VPNDIS) {
                updateDisconnectRecord(this);
            }
        } catch (Exception ex) {
            Log.e(TAG, "VpnFocus update exception: " + ex.getLocalizedMessage());
            if (AGNCApp.logFocus()) {
                eLog.writeLn("VpnFocus update exception: " + ex.getLocalizedMessage(), true);
            }
        }
    }

    /**
     * ConId must already hold the stored record's id, because it is the lookup key. ConId, Type
     * and the signal-strength fields are never overwritten here.
     */
    public void retrieveRecord() {
        try {
            if (type == WifiFocusRecord.RecordType.VPNCON) {
                // Copies the full connect field set from the stored record into this object.
                VpnFocusRecord rec = getConnectRecord(ConId);
                MacAddress = rec.MacAddress;
                StartDate = rec.StartDate;
                StartTime = rec.StartTime;
                Account = rec.Account;
                UserId = rec.UserId;
                LocalIPAddress = rec.LocalIPAddress;
                Version = rec.Version;
                RetryCount = rec.RetryCount;
                ConnectionType = rec.ConnectionType;
                TunnelTime = rec.TunnelTime;
                AuthType = rec.AuthType;
                ReasonCode = rec.ReasonCode;
                RecordVersion = rec.RecordVersion;
                TunnelServer = rec.TunnelServer;
                Gateway = rec.Gateway;
                VPNUserId = rec.VPNUserId;
                HostId = rec.HostId;
                TunnelIn = rec.TunnelIn;
                TunnelOut = rec.TunnelOut;
                TotalIn = rec.TotalIn;
                TotalOut = rec.TotalOut;
                FirewallVersion = rec.FirewallVersion;
                PackageId = rec.PackageId;
                Language = rec.Language;
                Compression = rec.Compression;
                OS = rec.OS;
                InternetIP = rec.InternetIP;
                VPNClientId = rec.VPNClientId;
                Service = rec.Service;
                GinaVersion = rec.GinaVersion;
                VPNAccount = rec.VPNAccount;
                VPNAdapterName = rec.VPNAdapterName;
                ConnectId = rec.ConnectId;
                FastPath = rec.FastPath;
                GinaLogon = rec.GinaLogon;
                DomainLogon = rec.DomainLogon;
                UDPWrapper = rec.UDPWrapper;
                GMTOffset = rec.GMTOffset;
                MRUHelp = rec.MRUHelp;
                AuthProtocol = rec.AuthProtocol;
                ReconnectCount = rec.ReconnectCount;
                Final = rec.Final;
                HostType = rec.HostType;
                APIVersion = rec.APIVersion;
                PackageIdVersion = rec.PackageIdVersion;
                AGNS = rec.AGNS;
                IPv6InternetIP = rec.IPv6InternetIP;
                IPv6Gateway = rec.IPv6Gateway;
                IPv6LocalIPAddress = rec.IPv6LocalIPAddress;
                IPv6TunnelServer = rec.IPv6TunnelServer;
                ConnectionIPVersionCategory = rec.ConnectionIPVersionCategory;
            }
            else if (type == WifiFocusRecord.RecordType.VPNDIS) {
                // Only the disconnect subset is copied, leaving connect-only fields as they were.
                VpnFocusRecord rec = getDisconnectRecord(ConId);
                DisconnectTimestamp = rec.DisconnectTimestamp;
                EndDate = rec.EndDate;
                EndTime = rec.EndTime;
                RetryCount = rec.RetryCount;
                ReasonCode = rec.ReasonCode;
                RecordVersion = rec.RecordVersion;
                TunnelIn = rec.TunnelIn;
                TunnelOut = rec.TunnelOut;
                TotalIn = rec.TotalIn;
                TotalOut = rec.TotalOut;
            }
        } catch (Exception ex) {
            Log.e(TAG, "VpnFocus retrieve exception: " + ex.getLocalizedMessage());
            if (AGNCApp.logFocus()) {
                eLog.writeLn("VpnFocus retrieve exception: " + ex.getLocalizedMessage(), true);
            }
        }
    }

    /**
     * Removes the stored record matching both ConId and type, so the connect and disconnect
     * records sharing one ConId are deleted separately. Failures are logged, not thrown.
     */
    public void delete() {
        try {
            deleteRecord(ConId, type);
        } catch  (Exception ex) {
            Log.e(TAG, "VpnFocus delete exception: " + ex.getLocalizedMessage());
            if (AGNCApp.logFocus()) {
                eLog.writeLn("VpnFocus delete exception: " + ex.getLocalizedMessage(), true);
            }
        }
    }

    private String quote(String value) {
        return quote(value, true);
    }

    /**
     * Wraps a non-empty value in double quotes and appends a comma when flag is true. For example,
     * quote("abc") gives "abc", with a trailing comma, quote("") gives just "," so an empty field
     * stays unquoted, and quote("1", false) gives "1" in quotes with no comma. A null value throws
     * NullPointerException at equals.
     */
    private String quote(String value, boolean flag) {
        String ret = "";
        if (!value.equals("")) {
            ret += "\"";
            ret += value;
            ret += "\"";
        }
        if (flag) {
            ret += ",";
        }
        return ret;
    }

    /**
     * Field order here is the CSV column order, and it differs from toString. Changing or
     * reordering a line shifts every later column for whatever reads this line.
     */
    public String toCsv() {
        String ret = "";
        // Type
        ret += quote(type.toString());
        if (type == WifiFocusRecord.RecordType.VPNCON) {
            ret += quote(ConId);
            ret += quote(MacAddress);
            ret += quote(StartDate);
            ret += quote(StartTime);
            ret += quote(Account);
            ret += quote(UserId);
            ret += quote(LocalIPAddress);
            ret += quote(Version);
            // Int fields are written bare with a comma, never quoted, so a zero count appears as 0
            // rather than empty.
            ret += Integer.toString(RetryCount) + ",";
            ret += quote(ConnectionType);
            ret += Integer.toString(TunnelTime) + ",";
            ret += Integer.toString(AuthType) + ",";
            // ReasonCode and RecordVersion are strings but are written raw without quotes. An
            // empty value still produces an empty column.
            ret += ReasonCode + ",";
            ret += RecordVersion + ",";
            ret += quote(TunnelServer);
            ret += quote(Gateway);
            ret += quote(VPNUserId);
            ret += quote(HostId);
            ret += Integer.toString(TunnelIn) + ",";
            ret += Integer.toString(TunnelOut) + ",";
            ret += Integer.toString(TotalIn) + ",";
            ret += Integer.toString(TotalOut) + ",";
            ret += quote(FirewallVersion);
            ret += quote(PackageId);
            ret += quote(Language);
            ret += quote(Compression);
            ret += quote(OS);
            ret += quote(InternetIP);
            ret += quote(VPNClientId);
            ret += quote(Service);
            ret += quote(GinaVersion);
            ret += quote(VPNAccount);
            ret += quote(VPNAdapterName);
            ret += quote(ConnectId);
            // FastPath and MRUHelp are likewise written raw, not through quote.
            ret += FastPath + ",";
            ret += Integer.toString(GinaLogon) + ",";
            ret += Integer.toString(DomainLogon) + ",";
            ret += Integer.toString(UDPWrapper) + ",";
            ret += Integer.toString(GMTOffset) + ",";
            ret += MRUHelp + ",";
            ret += Integer.toString(AuthProtocol) + ",";
            ret += Integer.toString(ReconnectCount) + ",";
            ret += Integer.toString(Final) + ",";
            ret += Integer.toString(HostType) + ",";
            ret += quote(APIVersion);
            ret += quote(PackageIdVersion);
            ret += Integer.toString(AGNS) + ",";
            ret += quote(IPv6InternetIP);
            ret += quote(IPv6Gateway);
            ret += quote(IPv6LocalIPAddress);
            ret += quote(IPv6TunnelServer);
            // Last connect column: the category number is quoted but has no trailing comma. With
            // the default of 1, the line ends in "1" in quotes.
            ret += quote(Integer.toString(ConnectionIPVersionCategory), false);
        }
        else if (type == WifiFocusRecord.RecordType.VPNDIS) {
            // The disconnect line has ten columns after Type and leaves out DisconnectTimestamp.
            ret += quote(ConId);
            ret += quote(EndDate);
            ret += quote(EndTime);
            ret += Integer.toString(RetryCount) + ",";
            ret += ReasonCode + ",";
            ret += RecordVersion + ",";
            ret += Integer.toString(TunnelIn) + ",";
            ret += Integer.toString(TunnelOut) + ",";
            ret += Integer.toString(TotalIn) + ",";
            // The final column has no comma, so the line ends directly after the TotalOut number.
            ret += Integer.toString(TotalOut);
        }
        return ret;
    }

    /**
     * Builds a fixed "ANDROID" label, the release string, the manufacturer and the model, joined
     * by separators.
     */
    private String getOSVersion() {
        String OS_Version_Name = "ANDROID";
        String OS_Version_Number = Build.VERSION.RELEASE;
        String OS_Make = Build.MANUFACTURER;
        String OS_Model =  Build.MODEL;

        String osVersion = OS_Version_Name + "," + OS_Version_Number + "," + OS_Make + "," + OS_Model;
        // Every comma becomes a semicolon, including any inside the manufacturer or model text.
        // The result therefore looks like ANDROID;13;Maker;Model and fills a single column when
        // toCsv quotes it.
        osVersion = osVersion.replace(",", ";");
        return osVersion;
    }
}
