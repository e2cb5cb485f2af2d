package com.att.agnclient.network;

import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.wispr.WisprException;
import com.att.agnclient.wispr.WisprException.ResultCode;
import com.att.wificlient.AGNCApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP access to the hotspot gateway (captive portal) and to the service manager probe page.
 * Redirects are followed by hand, so a redirect from http to https is followed too.
 */
public class Gateway {

    private static final String TAG = "GATEWAY";

    /** Probe page served by the service managers; its title contains "Probe Page". */
    private static final String PROBE_URL = "http://www.probe.example/agnc/probe.html";
    /** Preference SmxAuthorize.selectServiceManager reads to prefer the service manager that answered. */
    private static final String PREF_SUCCESS_PROBE_IP = "mSuccessProbeIPAddress";

    private static final int MAX_REDIRECTS = 10;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 20000;
    /** A probe result younger than this is reused when the caller does not force a new probe. */
    private static final long PROBE_CACHE_MS = 30000;

    /**
     * The cache is static, so it is shared by all Gateway instances and guarded by the
     * Gateway.class lock.
     */
    private static long sLastProbeTime = 0;
    private static boolean sLastProbeResult = false;

    private EventLog sLog = EventLog.getInstance();

    public Gateway() {
    }

    /**
     * GET of url. headers may be null. With followRedirects the answer is the page at the end of
     * the redirect chain.
     */
    public HostResponse requestHttpGET(String url, Map<String, String> headers, boolean followRedirects)
            throws IOException, WisprException {
        return request(url, headers, null, followRedirects);
    }

    /**
     * POST of an application/x-www-form-urlencoded body; redirects are followed.
     */
    public HostResponse requestHttpPOST(String url, String formData) throws IOException, WisprException {
        return request(url, null, formData, true);
    }

    /**
     * GET of the LogoffURL the gateway gave at login; redirects are followed.
     */
    public HostResponse logoffRequest(String logoffUrl) throws IOException, WisprException {
        sLog.writeLn(TAG, "Logoff request: " + logoffUrl);
        return request(logoffUrl, null, null, true);
    }

    /**
     * True when the service manager probe page answers unaltered, i.e. the network passes traffic
     * and no captive portal intercepts it. The address of the service manager that answered is
     * saved for SmxAuthorize. Without force a result younger than PROBE_CACHE_MS is reused.
     */
    public boolean probeSMXForInternet(boolean force) {
        // The lock covers only the cache check. The probe itself runs unlocked, so concurrent
        // callers may each probe and the last to finish is kept.
        synchronized (Gateway.class) {
            // A time of 0 means never probed. elapsedRealtime keeps counting through sleep and
            // ignores wall-clock changes.
            if (!force && sLastProbeTime != 0
                    && SystemClock.elapsedRealtime() - sLastProbeTime < PROBE_CACHE_MS) {
                sLog.writeLn(TAG, "probeSMXForInternet: recent result " + sLastProbeResult);
                return sLastProbeResult;
            }
        }

        boolean online = false;
        // A non-empty probe URL override replaces PROBE_URL.
        try {
            // A portal answers with a redirect or its own page, so redirects are not followed
            HostResponse resp = request(AppSettings.getProbeUrlOverride().isEmpty() ? PROBE_URL : AppSettings.getProbeUrlOverride(), null, null, false);
            // A 200 alone does not prove access, since a portal can answer 200 with its own page;
            // the title must match too.
            online = resp.getHttpResponseCode() == HttpURLConnection.HTTP_OK
                    && resp.getTitle() != null && resp.getTitle().contains("Probe Page");
            if (online && resp.getHostIp() != null) {
                // An IPv6 literal is bracketed so it can stand in a host[:port] or URL, e.g.
                // "2001:db8::1" → "[2001:db8::1]".
                String smxIp = resp.getHostIp().contains(":") ? "[" + resp.getHostIp() + "]" : resp.getHostIp();
                PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext())
                        .edit().putString(PREF_SUCCESS_PROBE_IP, smxIp).apply();
            }
        } catch (IOException | WisprException e) {
            sLog.writeLn(TAG, "probeSMXForInternet: " + e.toString());
        }
        sLog.writeLn(TAG, "probeSMXForInternet: Internet " + (online ? "reachable" : "not reachable"));

        // Failures are cached as well, so a failed probe is reused for PROBE_CACHE_MS without
        // force.
        synchronized (Gateway.class) {
            sLastProbeTime = SystemClock.elapsedRealtime();
            sLastProbeResult = online;
        }
        return online;
    }

    private HostResponse request(String url, Map<String, String> headers, String formData, boolean followRedirects)
            throws IOException, WisprException {
        URL target = new URL(url);

        for (int redirects = 0; ; redirects++) {
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            try {
                // Redirects are handled in the loop below so that protocol changes are followed
                // too.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setUseCaches(false);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (formData != null) {
                    byte[] body = formData.getBytes(StandardCharsets.UTF_8);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The fixed length is the UTF-8 byte count, not the character count, and it
                    // keeps the body from being chunked.
                    conn.setFixedLengthStreamingMode(body.length);
                    OutputStream os = conn.getOutputStream();
                    os.write(body);
                    os.close();
                }

                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                String contents = readBody(conn, code);
                sLog.writeLn(TAG, (formData != null ? "POST " : "GET ") + target + " -> HTTP " + code);

                if (followRedirects && location != null && code >= 300 && code < 400) {
                    // Ten hops are followed; the 11th redirect throws.
                    if (redirects >= MAX_REDIRECTS) {
                        throw new WisprException(ResultCode.MAX_REDIRECTS_EXCEEDED,
                                "More than " + MAX_REDIRECTS + " redirects from " + url);
                    }
                    // A relative Location is resolved against the current URL.
                    target = new URL(target, location);
                    // Only 307 and 308 repeat a POST; the other redirects continue as GET
                    if (code != 307 && code != 308) {
                        formData = null;
                    }
                    continue;
                }
                // The host IP comes from a fresh name lookup of the final URL; it is null when the
                // lookup fails.
                return new HostResponse(code, contents, hostIpOf(target));
            } finally {
                conn.disconnect();
            }
        }
    }

    private static String readBody(HttpURLConnection conn, int code) throws IOException {
        // Error statuses carry their body on the error stream; getInputStream throws for codes of
        // 400 and up. Either stream may be null, which gives "".
        InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int read;
        try {
            // read returns -1 at the end of the stream.
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
        } finally {
            in.close();
        }

        Charset charset = StandardCharsets.UTF_8;
        String contentType = conn.getContentType();
        // For "text/html; charset=\"ISO-8859-1\"; x" the charset is ISO-8859-1. An unknown name
        // keeps UTF-8.
        int idx = (contentType == null) ? -1 : contentType.toLowerCase().indexOf("charset=");
        if (idx >= 0) {
            try {
                charset = Charset.forName(contentType.substring(idx + 8).replace("\"", "").split(";")[0].trim());
            } catch (Exception ignore) {
            }
        }
        return new String(out.toByteArray(), charset);
    }

    private static String hostIpOf(URL url) {
        try {
            InetAddress address = InetAddress.getByName(url.getHost());
            // The zone suffix is dropped: "fe80::1%wlan0" → "fe80::1".
            return (address instanceof Inet6Address) ? address.getHostAddress().split("%")[0] : address.getHostAddress();
        } catch (IOException e) {
            return null;
        }
    }
}
