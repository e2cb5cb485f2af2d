/*
 * Static helpers that turn byte arrays, packed IPv4 integers, timestamps and Android network
 * objects into readable text, and that sample Wi-Fi and cellular signal conditions and record them
 * through the shared EventLog. The two ba* converters return their text and also echo it to
 * logcat, splitting it into 4000-character pieces when it is long. The signal methods look up
 * system services through the AGNCApp singleton and catch their own exceptions, so callers never
 * see a failure. BusyWidget is a spinner dialog that the user cannot cancel, and it records each
 * show and hide call in the event log. The only state shared across the class is the static
 * EventLog reference.
 */
package com.att.agnclient.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.List;

@SuppressWarnings("ALL")
public class Utils {
    /**
     * Tag used for logcat output and for most event-log lines written from this class.
     */
    private static final String TAG = "Utils";
    /**
     * Fetched once when the class loads. Every event-log write below, including those from
     * BusyWidget, goes through this reference.
     */
    static EventLog eLog = EventLog.getInstance();

    // Convert Byte Array to Hex
    public static String byteArrayToHex(byte[] a) {
        // Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF maps a
        // signed byte to 0..255, so (byte)-1 becomes 255 and then "FF" rather than a negative
        // table index. An empty array gives "".
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[a.length * 2];
        for (int j = 0; j < a.length; j++) {
            int v = a[j] & 0xFF;
            hexChars[j * 2] = hexArray[v / 16];
            hexChars[j * 2 + 1] = hexArray[v % 16];
        }
        return new String(hexChars);
    }

    /**
     * Emits the first size bytes as one continuous hex run wrapped in double quotes. For example,
     * bytes {0x0A, 0xFF} with size 2 give "\"0AFF\"". A size of 0 yields just the two quote
     * characters, and a size larger than bytes.length throws ArrayIndexOutOfBoundsException.
     */
    public static String baToByteString(byte[] bytes, int size) {
        final String hexChars = "0123456789ABCDEF";
        StringBuilder retval = new StringBuilder("\"");
        Log.d(TAG, "baToByteString: Assembling " + size + " bytes...");
        int v;
        for ( int x = 0; x < size; x++ ) {
            v = bytes[x] & 0xFF;
            retval.append(hexChars.charAt(v / 16));
            retval.append(hexChars.charAt(v % 16));
        }
        retval.append("\"");
        String result = retval.toString();

        // The 4000-character limit counts the two surrounding quote characters as well.
        if ( result.length() > 4000 ) {
            //This is too big to log, so break it into chunks and print those
            Log.d(TAG, "baToByteString: WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING" );
            Log.d(TAG, "baToByteString: Returned stringsize (" + result.length() + ") is too big to log. Here it is in chunks...");

            // Integer division rounds down, so the loop runs to numOfStrings inclusive to pick up
            // the remainder. For 9000 characters, numOfStrings is 2 and the chunks are [0,4000),
            // [4000,8000) and [8000,9000). When the length is an exact multiple, such as 8000,
            // chunk 1 already reaches the end and chunk 2 is logged empty.
            int numOfStrings = retval.length() / 4000;   //chunks of 4000 characters
            for (int index = 0; index <= numOfStrings; index++) {
                // The chunk is the tail when its end offset would reach or pass the string length,
                // so substring runs to the end instead of overshooting.
                if ( 4000 * (index + 1) >= result.length() ) {    // this is the tail, so we can only print to the end of string
                    Log.d(TAG, "chunk " + index + " of " + numOfStrings + ":" + result.substring(index * 4000));
                } else {
                    Log.d(TAG, "chunk " + index + " of " + numOfStrings + ":" + result.substring(index * 4000, (index + 1) * 4000));
                }
                // This blocks the calling thread, so a long dump adds 100 ms per chunk before the
                // method returns.
                SystemClock.sleep(100); // 100ms delay between chunks
            }
            Log.d(TAG, "baToByteString: WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING" );
        }
        // The whole string is logged once more here whatever its length, after any chunked output.
        Log.println(Log.DEBUG, TAG, "baToByteString: Returning: " + retval.toString() + "\n\n");
        return result;
    }

    // Convert bytearray to Hex String
    public static String baToHexString(byte[] ba, int size) {
        // Delegates with an empty identifier.
        return baToHexString("", ba, size);
    }

    // Convert bytearray to Hex String
    public static String baToHexString(String identifier, byte[] ba, int size) {
        if ( !identifier.equals("")) {
            identifier += " {";
        }
        Log.d(TAG, "baToHexString: Assembling " + size + " bytes...");
        // A null array returns the literal "Bytes: NULL" without building anything. A non-null
        // empty array yields "{*none*}" whatever size is.
        if (ba != null) {
            StringBuilder retval = new StringBuilder("{");        // We're going to print it as C code, so surround with {}'s
            // The loop is bounded by size, not ba.length. A smaller size prints only a prefix, a
            // size of 0 on a non-empty array gives "{}", and a larger size throws
            // ArrayIndexOutOfBoundsException.
            if (ba.length != 0) {
                for (int x = 0; x < size; x++) {
                    // A newline goes before bytes 0, 8, 16 and so on, so the output opens with "{"
                    // and a line break. With size 10, the ninth byte starts a second line after
                    // "(byte)0x08, ".
                    if (x % 8 == 0) {
                        //Add a line break every 8 bytes
                        retval.append("\n");
                    }
                    // For a Byte argument, %X formats the unsigned value, so (byte)-1 prints as
                    // "(byte)0xFF". %02 pads single digits, so 5 prints as "0x05".
                    retval.append(String.format("(byte)0x%02X", ba[x]));
                    if (x < size - 1) {    //Every byte except the last one gets a comma
                        retval.append(", ");
                    }
                }
            }else{
                retval.append("*none*");
            }
            retval.append("}");        //add closing }
            Log.d(TAG, "baToHexString: Assembly finished.");
            String result = retval.toString();
            // Uses the same chunked logging and empty-tail behaviour as baToByteString above.
            if ( result.length() > 4000 ) {
                //This is too big to log, so break it into chunks and print those
                Log.d(TAG, "baToHexString: WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING" );
                Log.d(TAG, "baToHexString: Returned stringsize (" + result.length() + ") is too big to log. Here it is in chunks...");

                int numOfStrings = retval.length() / 4000;   //chunks of 4000 characters
                for (int index = 0; index <= numOfStrings; index++) {
                    if ( 4000 * (index + 1) >= result.length() ) {    // this is the tail, so we can only print to the end of string
                        Log.d(TAG, "chunk " + index + " of " + numOfStrings + ":" + result.substring(index * 4000));
                    } else {
                        Log.d(TAG, "chunk " + index + " of " + numOfStrings + ":" + result.substring(index * 4000, (index + 1) * 4000));
                    }
                    SystemClock.sleep(100); // 100ms delay between chunks
                }
                Log.d(TAG, "baToHexString: WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING" );
            }

            Log.println(Log.DEBUG, TAG, "baToHexString: Returning: " + retval.toString() + "\n\n");
            // Yields the same text as result.
            return retval.toString();
    } else
            return "Bytes: NULL";
    }

    /**
     * Expects text shaped like "yyyy-MM-dd HH:mm:ss", possibly followed by more characters.
     * Anything past that is cut off, and the space is replaced with 'T' to form the RFC 3339 shape
     * that parse3339 accepts. Any failure, including a null argument, is written to the event log
     * and null is returned.
     */
    public static Time date2Time(String date) {
        try {
            Time retVal = new Time();
            // Nineteen characters is exactly the date plus the time down to seconds, so fractional
            // seconds or a zone suffix are dropped.
            if (date.length() > 19)
                date = date.substring(0, 19);
            retVal.parse3339(date.replace(" ", "T"));
            return retVal;
        } catch (Exception e) {
            eLog.writeLn(TAG, String.format("Date2Time: Exception caught converting '%s': %s", date, e.getLocalizedMessage()));
        }
        return null;
    }

    /**
     * Produces "[MM-DD-YYYY HH:MM:SS] " with a trailing space, or an empty string for null.
     */
    public static String time2Date(Time now) {
        String retVal = "";
        if (now != null) {
            retVal = now.format("[%m-%d-%Y %T] ");
        }
        return retVal;
    }

    /**
     * Takes an address packed with the first octet in the lowest byte, as WifiInfo.getIpAddress
     * returns it. On a little-endian host the bytes are reversed so that the first octet becomes
     * most significant. For example, 0x0501A8C0 becomes 0xC0A80105, which is 192.168.1.5.
     */
    public static String ipAddressToString(int ip) {
        if ( ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(ip);
        }
        // BigInteger.toByteArray gives the minimal two's-complement form. That form has four bytes
        // for most addresses, but it can be shorter when the leading octets are zero, and 0 gives
        // a single byte. getByAddress rejects such a short array, and the method then returns
        // "NaN".
        byte[] bytes = BigInteger.valueOf(ip).toByteArray();

        String retval = "NaN";
        InetAddress addr = null;

        try {
            addr = InetAddress.getByAddress(bytes);
            retval = addr.getHostAddress();
        } catch (UnknownHostException e) {
            // The value logged here is the byte-reordered integer, not the caller's original.
            Log.e(TAG, "ipAddressToString: Unable to get host address from " + ip);
        }
        return( retval );
    }

    /**
     * Builds a header of "NetworkInfo@" followed by the hex hash code, then one tab-indented line
     * per property. The first "Subtype" and "Subtype name" pair carries getType() and
     * getTypeName(), and the second pair carries getSubtype() and getSubtypeName(). A null
     * argument gives "NetworkInfo: NULL\n".
     */
    public static String networkInfoString(NetworkInfo networkInfo) {
        StringBuilder builder = new StringBuilder("NetworkInfo");

        if (networkInfo != null) {
            builder.append("@")
                    .append(Integer.toHexString(networkInfo.hashCode()))
                    .append(":\n")
                    .append("\tExtra info: ")
                    .append((networkInfo.getExtraInfo()) != null ? networkInfo.getExtraInfo() : "NULL")
                    .append("\n")
                    .append("\tFailure reason: ")
                    .append((networkInfo.getReason()) != null ? networkInfo.getReason() : "NULL")
                    .append("\n")
                    .append("\tState: ")
                    .append(networkInfo.getState())
                    .append("\n")
                    .append("\tSubtype: ")
                    .append(networkInfo.getType())
                    .append("\n")
                    .append("\tSubtype name: ")
                    .append(networkInfo.getTypeName())
                    .append("\n")
                    .append("\tSubtype: ")
                    .append(networkInfo.getSubtype())
                    .append("\n")
                    .append("\tSubtype name: ")
                    .append(networkInfo.getSubtypeName())
                    .append("\n")
                    .append("\tIs available: ")
                    .append(networkInfo.isAvailable())
                    .append("\n")
                    .append("\tIs connected: ")
                    .append(networkInfo.isConnected())
                    .append("\n")
                    .append("\tIs connected or connecting: ")
                    .append(networkInfo.isConnectedOrConnecting())
                    .append("\n")
                    .append("\tIs failover: ")
                    .append(networkInfo.isFailover())
                    .append("\n");
        } else {
            builder.append(": NULL\n");
        }
        return builder.toString();
    }

    /**
     * Uses the same layout as networkInfoString. The IP address goes through ipAddressToString,
     * and units are appended to link speed, frequency and RSSI. A null argument gives "WifiInfo:
     * NULL\n", while null fields inside a non-null WifiInfo are appended as "null".
     */
    public static String wifiInfoString(WifiInfo wifiInfo) {
        StringBuilder builder = new StringBuilder("WifiInfo");

        if (wifiInfo != null) {
            builder.append("@")
                    .append(Integer.toHexString(wifiInfo.hashCode()))
                    .append(":\n")
                    .append("\tBSSID: ")
                    .append(wifiInfo.getBSSID())
                    .append("\n")
                    .append("\tSSID: ")
                    .append(wifiInfo.getSSID())
                    .append("\n")
                    .append("\tIP Address: ")
                    .append(ipAddressToString(wifiInfo.getIpAddress()))
                    .append("\n")
                    .append("\tLink speed: ")
                    .append(wifiInfo.getLinkSpeed())
                    .append("Mbps")
                    .append("\n")
                    .append("\tFrequency: ")
                    .append(wifiInfo.getFrequency())
                    .append("MHz")
                    .append("\n")
                    .append("\tMAC Address: ")
                    .append(wifiInfo.getMacAddress())
                    .append("\n")
                    .append("\tSignal strength: ")
                    .append(wifiInfo.getRssi()).append("dBm\n")
                    .append("\tSupplicant state: ")
                    .append(wifiInfo.getSupplicantState())
                    .append("\n");

        } else {
            builder.append(": NULL\n");
        }
        return builder.toString();
    }

    /**
     * The Tag argument only prefixes the final WIFI_Signal_Check line. Any exception is printed to
     * stderr and swallowed, so callers get no indication of failure.
     */
    public static void printWifiSignalStrenth(String Tag) {
        try {
            WifiManager wm = (WifiManager) AGNCApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int rssi = wm.getConnectionInfo().getRssi();
            // With 5 levels, calculateSignalLevel returns 0 to 4. The Quality figure below is
            // level/5*100, so level 3 is reported as 60%, and the last line shows "3/5".
            int level = WifiManager.calculateSignalLevel(rssi, 5);
            ConnectivityManager cm = (ConnectivityManager) AGNCApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            final NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            int downSpeed = 0;
            int upSpeed = 0;
            // When no capabilities are available, both bandwidth figures stay 0 and are logged as
            // 0 kbps.
            if (capabilities != null) {
                downSpeed = capabilities.getLinkDownstreamBandwidthKbps();
                upSpeed = capabilities.getLinkUpstreamBandwidthKbps();
            }
            WifiManager wifiManager = (WifiManager) AGNCApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            eLog.writeLn(TAG, "Network bandwidth UP : " + upSpeed + " kbps");
            eLog.writeLn(TAG, "Network bandwidth DOWN : " + downSpeed + " kbps");
            eLog.writeLn(TAG, "RSSI :" + rssi + ", Quality : " + (int) ((level / 5.0) * 100) + "%, Link Speed :" + connectionInfo.getLinkSpeed());
            eLog.writeLn("WIFI_Signal_Check", Tag + " " + wm.getConnectionInfo().getSSID() + " : " + String.valueOf(level) + "/5");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one line in the form "Quality : technology : dBm" under the Cell_Signal_Check tag.
     */
    public static void print(String Quality, int signalStrength, String technology) {
        eLog.writeLn("Cell_Signal_Check", Quality + " : " + technology + " : " + signalStrength);
    }

    /**
     * A SecurityException from getAllCellInfo is a RuntimeException, so the catch below logs it
     * like any other exception instead of letting it reach the caller.
     */
    public static void printCellSignalStrength() throws SecurityException {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) AGNCApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            boolean isLte = false;
            String dbm = null;
            String technology = "";
            if (cellInfos != null) {
                // Only registered cells count. Each match overwrites dbm, technology and isLte, so
                // when several cells are registered the last one in the list wins. Cell types
                // other than these four are skipped.
                for (int i = 0; i < cellInfos.size(); i++) {
                    if (cellInfos.get(i).isRegistered()) {
                        if (cellInfos.get(i) instanceof CellInfoWcdma) {
                            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfos.get(i);
                            CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                            dbm = String.valueOf(cellSignalStrengthWcdma.getDbm());
                            technology = "WCDMA";
                            isLte = false;
                        } else if (cellInfos.get(i) instanceof CellInfoGsm) {
                            CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfos.get(i);
                            CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                            dbm = String.valueOf(cellSignalStrengthGsm.getDbm());
                            technology = "GSM";
                            isLte = false;
                        } else if (cellInfos.get(i) instanceof CellInfoLte) {
                            CellInfoLte cellInfoLte = (CellInfoLte) cellInfos.get(i);
                            CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                            dbm = String.valueOf(cellSignalStrengthLte.getDbm());
                            technology = "LTE";
                            isLte = true;
                        } else if (cellInfos.get(i) instanceof CellInfoCdma) {
                            CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfos.get(i);
                            CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                            dbm = String.valueOf(cellSignalStrengthCdma.getDbm());
                            technology = "CDMA";
                            isLte = false;
                        }
                    }
                }
            }
            // Nothing is logged when no registered cell of a known type was found. The dBm value
            // is turned into a String and parsed back, which returns the same int.
            if (dbm != null) {
                int value = Integer.parseInt(dbm);
                // Non-LTE bands are Excellent from -70 up, Good from -71 to -85, Fair from -86 to
                // -100, Poor from -101 to -109 and Dead at -110 or below. For integers these
                // ranges meet without gaps, so exactly one branch fires.
                if (!isLte) {
                    if (value >= -70) {
                        print("Excellent", value, technology);
                    } else if (value <= -71 && value >= -85) {
                        print("Good", value, technology);
                    } else if (value <= -86 && value >= -100) {
                        print("Fair", value, technology);
                    } else if (value <= -101 && value >= -109) {
                        print("Poor", value, technology);
                    } else if (value <= -110) {
                        print("Dead", value, technology);
                    }
                } else {
                    // LTE uses lower thresholds, so -100 dBm is Good on LTE but Fair on the other
                    // technologies. The bands are Excellent from -90 up, Good from -91 to -105,
                    // Fair from -106 to -110, Poor from -111 to -119 and Dead at -120 or below.
                    if (value >= -90) {
                        print("Excellent", value, technology);
                    } else if (value <= -91 && value >= -105) {
                        print("Good", value, technology);
                    } else if (value <= -106 && value >= -110) {
                        print("Fair", value, technology);
                    } else if (value <= -111 && value >= -119) {
                        print("Poor", value, technology);
                    } else if (value <= -120) {
                        print("Dead", value, technology);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "printCellSignalStrength: Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * An indeterminate spinner dialog with setCancelable(false), so the back key does not close it
     * and code must dismiss it. A null message leaves the dialog without text.
     */
    public static class BusyWidget extends ProgressDialog {
        public BusyWidget(Context context, String message) {
            super(context);
            setIndeterminate(true);
            setCancelable(false);
            setProgressStyle(STYLE_SPINNER);
            if (message != null)
                setMessage(message);
        }

        /**
         * Same setup as the constructor above, but with no message.
         */
        public BusyWidget(Context context) {
            super(context);
            setIndeterminate(true);
            setCancelable(false);
            setProgressStyle(STYLE_SPINNER);
        }

        /**
         * The event-log entry is written before the dialog appears.
         */
        public void show() {
            eLog.writeLn("BusyWidget.show() was called",true);
            super.show();
        }

        /**
         * Overrides Dialog.hide, but it calls dismiss, so the dialog is removed rather than merely
         * hidden.
         */
        public void hide() {
            eLog.writeLn("BusyWidget.hide() was called",true);
            super.dismiss();
        }
    }
}
