/*
 * Pings a list of server addresses in parallel and reports them ordered from fastest to slowest
 * reply. The constructor sets NativeVpnService.running and starts one background task per address;
 * each task runs a single ping, parses a time string and records it in a shared map. When the
 * count of finished tasks reaches the list size, the addresses are sorted by time and passed to
 * the callback once. After that, running is cleared and one thread waiting on the context's
 * monitor is woken.
 */
package com.att.agnclient.NativeVpn;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VIGHealthCheck {

    private boolean mIsCallbackExecuted;
    /**
     * Only onPostExecute increments this, and it runs on the main thread, so the count needs no
     * lock.
     */
    private int mResultCount;

    public interface PingCallback {
        void Result(ArrayList<String> e);
    }

    private Map<String, String> mVpnServersHashmap = new HashMap<>();
    private List<String> ips = new ArrayList<>();
    private PingCallback pingCallback;
    private Context mContext; // object that is waiting

    public VIGHealthCheck(Context context, List<String> ips,  PingCallback pingCallback) {

        this.ips = ips;
        mContext = context;
        mIsCallbackExecuted = false;
        NativeVpnService.running= true;

        this.pingCallback = pingCallback;

        for (int i=0; i< ips.size(); i++ ) {

            processData(ips.get(i));
        }

        // With no addresses no task ever finishes, so the empty result and the wake-up are
        // delivered here, synchronously inside the constructor.
        if (ips.isEmpty()) {
            pingCallback.Result(new ArrayList<String>());
            synchronized (mContext) {
                NativeVpnService.running=false;
                mContext.notify();
            }
        }
    }

    public void processData(final String cmd) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... parameter) {

                return runSystemCommand(cmd);
            }

            @Override
            protected void onPostExecute(String result) {

                // The task result is the address and the time joined by one space, so s[0] is the
                // address and s[1] the time.
                String[] s = result.split("\\s+");
                synchronized (mVpnServersHashmap) {
                    mVpnServersHashmap.put(s[0],s[1]);
                }
                mResultCount++;

                // Completion is counted by finished pings, so duplicate addresses in ips still
                // reach the list size.
                if (mResultCount == ips.size() && !mIsCallbackExecuted){
                    mIsCallbackExecuted = true;

                    LinkedHashMap<String, String> sorted_map = sortHashMapByValues(mVpnServersHashmap);
                    ArrayList<String> e = new ArrayList<>();

                    // Only the keys are kept, and the map holds one key per address, so a list
                    // with repeated addresses yields fewer entries than it had.
                    for (Map.Entry<String, String> entry : sorted_map.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        e.add(key);
                    }

                    pingCallback.Result(e);
                    synchronized (mContext) {
                        NativeVpnService.running=false;
                        mContext.notify();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public String runSystemCommand(String command)    {

        // This value is kept when the ping fails or prints no line containing '=', so such servers
        // sort behind any two-digit time like 12.345.
        String time = "999";
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"ping", "-c", "1", command});

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";

            while ((line = reader.readLine()) != null) {

                // Each line with '=' overwrites time, so the value kept comes from the last such
                // line. For "x = 1.5/12.345/20.1/0.5 ms" the text from '=' is cut to the six
                // characters after its first '/', giving "12.345".
                if (line.contains("=")) {

                    String time_line = line;
                    time = line.substring(time_line.indexOf("="));
                    time = time.substring(time.indexOf("/") + 1, time.indexOf("/") + 7);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        // Runs on a pool thread while onPostExecute also writes the same HashMap on the main
        // thread, so writes hold the map's lock.
        synchronized (mVpnServersHashmap) {
            mVpnServersHashmap.put(command,time);
        }
        return command + " " + time;
    }

    private static int intDigits(String s) {
        int dot = s.indexOf('.');
        return dot < 0 ? s.length() : dot;
    }

    // function to sort hashmap by values
    public LinkedHashMap<String, String> sortHashMapByValues(
            Map<String, String> passedMap) {
        List<String> mapKeys = new ArrayList<>(passedMap.keySet());
        List<String> mapValues = new ArrayList<>(passedMap.values());
        // Values sort first by their number of integer digits, then as strings, so "9.876"
        // orders before "12.345".
        Collections.sort(mapValues, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int d = intDigits(a) - intDigits(b);
                return d != 0 ? d : a.compareTo(b);
            }
        });
        // Sorting the keys makes addresses that share a time get matched to it in alphabetical
        // order.
        Collections.sort(mapKeys);

        LinkedHashMap<String, String> sortedMap =
                new LinkedHashMap<>();

        // For each value in order, the first remaining key with an equal value is taken and
        // removed, so each key is used once. Example: {b=12.345, a=9.876, c=9.876} gives values
        // 9.876, 9.876, 12.345 and keys a, b, c, producing a, c, b.
        Iterator<String> valueIt = mapValues.iterator();
        while (valueIt.hasNext()) {
            Object val = valueIt.next();
            Iterator<String> keyIt = mapKeys.iterator();

            while (keyIt.hasNext()) {
                Object key = keyIt.next();
                String comp1 = passedMap.get(key);
                String comp2 = (String) val;

                if (comp1.equals(comp2)) {
                    keyIt.remove();
                    sortedMap.put((String) key, (String) val);
                    break;
                }
            }
        }
        return sortedMap;
    }
}
