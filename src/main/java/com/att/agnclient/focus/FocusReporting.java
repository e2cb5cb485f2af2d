package com.att.agnclient.focus;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.vpnAuthorization.SmxHTTP;
import com.att.wificlient.AGNCApp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Hands out connection ids for focus and SMRS records, and uploads the focus records of finished
 * connections to a focus collector.
 */
public class FocusReporting {
    private static final String TAG = "FOCUS_REPORTING";
    private static final String FOCUS_UPLOAD_PATH = "/focus";
    private static final int COLLECTOR_PORT = 80;

    private static EventLog sLog = EventLog.getInstance();

    /**
     * @return a new connection id, 32 upper-case hex digits, shared by the connect and disconnect
     * records of one connection.
     */
    public static String generateConId() {
        // 36 UUID characters minus 4 hyphens give 32 hex digits. Locale.US makes upper-casing
        // independent of the device locale.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }

    /**
     * Sends the Wi-Fi and VPN focus records of finished connections, one CSV line each, to the
     * collectors of the Host and HostV6 tables in turn, until one answers 200; the records sent
     * are then deleted. Records of the connections still pending stay for a later upload. The
     * collector tried last is saved as pref_focus_collector_address; pref_focus_success_address
     * holds it after a success and is removed after a failure.
     */
    public static synchronized void tryFocusUpload() {
        String pendingWifi = AppSettings.getPendingWifiConId();
        String pendingVpn = AppSettings.getPendingVpnConId();
        ArrayList<WifiFocusRecord> wifiRecords = new ArrayList<>();
        ArrayList<VpnFocusRecord> vpnRecords = new ArrayList<>();
        StringBuilder csv = new StringBuilder();

        WifiFocusData wifiData = new WifiFocusData();
        ArrayList<WifiFocusRecord> allWifi = wifiData.getConnectRecords();
        allWifi.addAll(wifiData.getDisconnectRecords());
        for (WifiFocusRecord rec : allWifi) {
            // Records of a connection still in progress are held back, because its disconnect
            // record does not exist yet.
            if (!rec.ConId.equals(pendingWifi)) {
                wifiRecords.add(rec);
                csv.append(rec.toCsv()).append("\r\n");
            }
        }
        VpnFocusData vpnData = new VpnFocusData();
        ArrayList<VpnFocusRecord> allVpn = vpnData.getConnectRecords();
        allVpn.addAll(vpnData.getDisconnectRecords());
        for (VpnFocusRecord rec : allVpn) {
            if (!rec.ConId.equals(pendingVpn)) {
                vpnRecords.add(rec);
                csv.append(rec.toCsv()).append("\r\n");
            }
        }
        // When there is nothing to send, neither the collectors nor the preferences are touched.
        if (csv.length() == 0) {
            if (AGNCApp.logFocus()) sLog.writeLn(TAG, "No finished focus records to upload.");
            return;
        }

        ArrayList<String> collectors = wifiData.retrieveCollectorIp();
        for (String ipv6 : retrieveCollectorIpv6()) {
            // Brackets let an IPv6 literal be followed by a path in the URL.
            collectors.add("[" + ipv6 + "]");
        }
        // A non-empty override replaces the whole list.
        if (!AppSettings.getCollectorOverride().isEmpty()) {
            collectors.clear();
            collectors.add(AppSettings.getCollectorOverride());
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
        byte[] body = csv.toString().getBytes(StandardCharsets.UTF_8);
        for (String collector : collectors) {
            // commit writes synchronously, so the preference names the collector being tried even
            // if the process dies during the post.
            prefs.edit().putString("pref_focus_collector_address", collector).commit();
            SmxHTTP connection = new SmxHTTP(collector + FOCUS_UPLOAD_PATH, COLLECTOR_PORT);
            connection.postHTTP(ByteBuffer.wrap(body), body.length, null);
            // Records are deleted only after a 200. Records written after the lists were built are
            // not in them and stay.
            if (connection.getResponseCode() == 200) {
                for (WifiFocusRecord rec : wifiRecords) {
                    rec.delete();
                }
                for (VpnFocusRecord rec : vpnRecords) {
                    rec.delete();
                }
                prefs.edit().putString("pref_focus_success_address", collector).commit();
                sLog.writeLn(TAG, (wifiRecords.size() + vpnRecords.size()) + " focus records uploaded to " + collector);
                return;
            }
            sLog.writeLn(TAG, "Focus upload to " + collector + " failed, response code: " + connection.getResponseCode());
        }
        // Reached when every collector failed or the list was empty.
        prefs.edit().remove("pref_focus_success_address").commit();
    }

    // The IPv6 collectors the SMX server named (table HostV6)
    private static ArrayList<String> retrieveCollectorIpv6() {
        ArrayList<String> iplist = new ArrayList<>();
        FocusDatabaseHelper helper = new FocusDatabaseHelper();
        try {
            Cursor cur = helper.openDb().rawQuery("SELECT IP FROM HostV6;", null);
            while (cur.moveToNext()) {
                if (cur.getString(0) != null) {
                    iplist.add(cur.getString(0));
                }
            }
            cur.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception retrieving IPv6 collector addresses: " + e.getLocalizedMessage());
        } finally {
            helper.close();
        }
        return iplist;
    }
}
