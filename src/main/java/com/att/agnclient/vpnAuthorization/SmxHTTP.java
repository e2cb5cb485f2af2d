/*
 * Sends a caller's request bytes to a configured server as an HTTP POST and copies the 2xx
 * response body into a caller-supplied ByteBuffer, returning how many bytes it got. post goes over
 * HTTPS, using a socket factory from createSSLSocketFactory and a hostname check against a stored
 * preference, while postHTTP makes the same exchange over plain HTTP. Each call stores the status
 * code in a field that getResponseCode reads back, so the getter reflects the latest call that
 * reached a status. Progress and errors go to the shared EventLog, and also to logcat when
 * smxLogUseLogcat is set.
 */
package com.att.agnclient.vpnAuthorization;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SmxHTTP {

    private String mAddress;
    private String mResponse;
    private int port;
    /**
     * Written only once a status is received, so a call that fails earlier leaves the previous
     * call's code in place (0 if none).
     */
    private int responseCode;
    private X509TrustManager tm;
    /**
     * Size of the chunk used to copy the response body; each read moves at most 1024 bytes into
     * the caller's buffer.
     */
    private final int READ_BUF_SIZE = 1024;
    /**
     * Both timeouts are in milliseconds, so reading and connecting each give up after 20 seconds.
     */
    private final int READ_TIMEOUT      = 20000;
    private final int CONNECT_TIMEOUT   = 20000;

    private EventLog eLog = EventLog.getInstance();  // Event Logger
    private final String TAG = "SMX_HTTP";
    /**
     * When true, an IOException caused by a CertificateException that is itself caused by a
     * CertPathValidatorException also logs the rejected certificate path.
     */
    private boolean showErrorDetails = false;

    /**
     * Controls only the logcat copy of each smxLog message; the EventLog write happens either way.
     */
    private boolean smxLogUseLogcat = false;

    public SmxHTTP(String address, int port) {
        mAddress = address;
        // Starting with an empty string means getResponse never returns null.
        mResponse = "";
        this.port = port;
        if ( "release".toLowerCase().contains("debug") ) {
            smxLogUseLogcat = true;
        }
    }

    /**
     * Holds 0 until some post or postHTTP call gets a status back from the server.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return mResponse;
    }

    /**
     * Drains every remaining byte of request and posts it; requestSize is used only for the
     * Content-Length header. On a 2xx status it copies the body into response, or returns the
     * Content-Length header instead when response is null (which may be -1 if the server sent
     * none). It returns 0 on a non-2xx status or on an exception raised before the body is read.
     */
    public int post(ByteBuffer request, int requestSize, ByteBuffer response) {
        String SmxURL = "https://" + mAddress;

        int read = 0;
        int total = 0;
        byte[] tmpbuf = new byte[READ_BUF_SIZE];

        DataOutputStream os = null;

        try {
            // Reading the whole remainder advances request's position to its limit, so the
            // caller's buffer is consumed.
            byte[] postData = new byte[request.remaining()];
            request.get(postData);
            smxLog(TAG, " Posting request (" + postData.length + " bytes) to Svc Mgr URL: " + SmxURL);

            // This is a JVM-wide system property, so it affects every URLConnection the process
            // opens later, not just this one.
            System.setProperty("http.keepAlive", "false");

            URL url = new URL(SmxURL);
            // The default factory is process-wide, and a connection takes it when it is created,
            // so it must be set before openConnection for this connection to use it.
            HttpsURLConnection.setDefaultSSLSocketFactory(createSSLSocketFactory());
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Host", url.getHost());
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Content-Length", Integer.toString(requestSize));
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AGNCApp.getInstance().getApplicationContext());
            // Defaults to a single space when no HOSTNAME preference is stored, so no real host
            // can match and the handshake's hostname check fails.
            final String hostname = sharedPreferences.getString("HOSTNAME"," ");
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname_1, SSLSession session) {
                    Log.d(TAG, "SMX probe HostnameVerifier_1 :"+hostname_1);
                    // Both tests must pass: the host being contacted must equal the stored name
                    // exactly (case-sensitive), and the platform's default verifier must also
                    // accept the session for it.
                    if (hostname.equals(hostname_1)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname_1, session)) {
                        Log.d(TAG, "SMX probe HostnameVerifier_2 : " + hostname_1);
                        return true;
                    }
                    return false;
                }
            });

            // Open a stream to the content URI to write data to Service Manager...
            os = new DataOutputStream(conn.getOutputStream());
            // os.size() in the next log line counts these bytes.
            os.write(postData);

            smxLog(TAG, " " + Integer.toString(os.size()) + " bytes written to SM.   Getting response...", true);

            // Get the response returned by the Service Manager...
            responseCode = conn.getResponseCode();
            smxLog(TAG, "post received reponse code from Service Manager: " + Integer.toString(responseCode), true);


            // Any 2xx status counts as success; for example, 204 reads a body, while 301 skips it
            // and returns 0.
            if ((responseCode >= HttpURLConnection.HTTP_OK) && (responseCode <= 299)) {
                InputStream in = conn.getInputStream();
                mResponse = "";

                // With no buffer, the body is never read, and the header length stands in as the
                // count.
                if (response == null) {
                    total = conn.getContentLength();
                }  else {
                    // The loop stops when read returns -1 at end of stream. If the body overruns
                    // response's remaining space, put throws before total is updated, and the
                    // catch below lets the method return the bytes copied before that chunk.
                    while ((read = in.read(tmpbuf)) > 0) {
                        response.put(tmpbuf, 0, read);
                        total += read;
                    }
                }
                smxLog(TAG, "post read " + total + " bytes in host response", true);
            } else {
                total = 0;
            }
            conn.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "post Exception: ", e);
            Throwable cause = e.getCause();
            // The match is on the exact class, so subclasses of CertificateException don't trigger
            // the certificate-path log.
            if (showErrorDetails && cause != null && cause.getClass().equals(java.security.cert.CertificateException.class)) {
                Throwable gcause = cause.getCause();
                if ( gcause != null && gcause.getClass().equals(java.security.cert.CertPathValidatorException.class) ) {
                    java.security.cert.CertPathValidatorException vex = (java.security.cert.CertPathValidatorException) gcause;
                    smxLog(TAG, "Cert Path: " + vex.getCertPath(), false);
                }
            }

            smxLog(TAG, "post IOException: " + e.getLocalizedMessage(), true);
        } catch (Exception all) {
            smxLog(TAG, "post Exception: " + all.getLocalizedMessage(), true);
            Log.e(TAG, "post Exception: " + all.getLocalizedMessage() );
        }
        // Flushed and closed after the try whether or not the exchange failed; errors here are
        // only logged and don't change the returned total.
        if ( os != null ) {
            try { os.flush(); os.close(); }
            catch(IOException e) { smxLog(TAG, "post IOException closing Dataoutput Stream = " + e.getLocalizedMessage(), true); }
            catch (Exception all) { smxLog(TAG, "post Exception closing Dataoutput Stream = " + all.getLocalizedMessage(), true); }
        }
        return total;
    }

    /**
     * Same exchange as post, but over plain http with the platform's default connection. There is
     * no custom socket factory and no hostname verifier, and it has the same null-buffer and 2xx
     * rules for the return value.
     */
    public int postHTTP(ByteBuffer request, int requestSize, ByteBuffer response) {
        String SmxURL = "http://" + mAddress;

        int read,total = 0;
        byte[] tmpbuf = new byte[READ_BUF_SIZE];
        DataOutputStream os = null;

        try {
            byte[] postData = new byte[request.remaining()];
            request.get(postData);
            smxLog(TAG, "postHTTP: Posting request to Svc Mgr URL: " + SmxURL);

            System.setProperty("http.keepAlive", "false");

            URL url = new URL(SmxURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Host", url.getHost());
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Content-Length", Integer.toString(requestSize));
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Open a stream to the service manager URI to write data to Service Manager...
            os = new DataOutputStream(conn.getOutputStream());
            os.write(postData);
            smxLog(TAG, " " + Integer.toString(os.size()) + " bytes written to SM.   Getting response...", true);

            // Get the response returned by the Service Manager...
            responseCode = conn.getResponseCode();
            smxLog(TAG, "postHTTP: received reponse code from Service Manager: " + Integer.toString(responseCode),true);

            if ((responseCode >= HttpURLConnection.HTTP_OK) && (responseCode <= 299)) {
                InputStream in = conn.getInputStream();

                mResponse = "";
                total = 0;

                if (response == null) {
                    total = conn.getContentLength();
                }
                else {
                    while((read = in.read(tmpbuf)) > 0) {
                        response.put(tmpbuf, 0, read);
                        total += read;
                    }
                }
                smxLog(TAG, "post read " + total + " bytes in host response", true);
            } else {
                total = 0;
            }
            conn.disconnect();
        } catch (IOException e) {
            Throwable cause = e.getCause();
            if (showErrorDetails && cause != null && cause.getClass().equals(java.security.cert.CertificateException.class)) {
                Throwable gcause = cause.getCause();
                if ( gcause != null && gcause.getClass().equals(java.security.cert.CertPathValidatorException.class) ) {
                    java.security.cert.CertPathValidatorException vex = (java.security.cert.CertPathValidatorException) gcause;
                    // Unlike post, the stack trace reaches logcat only inside this
                    // certificate-path branch; other IOExceptions are logged only through smxLog.
                    Log.e(TAG, "postHTTP: Exception: ", e);
                    smxLog(TAG, "Cert Path: " + vex.getCertPath(), false);
                }
            }

            smxLog(TAG, "postHTTP: IOException: " + e.getLocalizedMessage(), true);
        } catch (Exception all) {
            smxLog(TAG, "postHTTP: Exception: " + all.getLocalizedMessage(), true);
            Log.e(TAG, "postHTTP: Exception: ", all);
        }
        if ( os != null ) {
            try { os.flush(); os.close(); }
            catch(IOException e) { smxLog(TAG, "postHTTP: IOException closing Data output Stream = " + e.getLocalizedMessage(), true); }
            catch (Exception all) { smxLog(TAG, "postHTTP: Exception closing Data output Stream = " + all.getLocalizedMessage(), true); }
        }
        return total;
    }

    /**
     * The smxLog overloads forward their arguments to the matching EventLog.writeLn, and each
     * mirrors the text to logcat, using TAG when no tag is given.
     */
    private void smxLog(String info) {
        eLog.writeLn(info);
        if ( smxLogUseLogcat ) { Log.d(TAG, info); }
    }

    private void smxLog(String tag, String info) {
        eLog.writeLn(tag, info);
        if ( smxLogUseLogcat ) { Log.d(tag, info); }
    }

    private void smxLog(String info, boolean forceFlag) {
        eLog.writeLn(info, forceFlag);
        if ( smxLogUseLogcat ) { Log.d(TAG, info); }
    }

    private void smxLog(String tag, String info, boolean forceFlag) {
        eLog.writeLn(tag, info, forceFlag);
        if ( smxLogUseLogcat ) { Log.d(tag, info); }
    }

    /**
     * The logcat copy shows the whole array as a hex dump from baToHex.
     */
    private void smxLog(String tag, byte[] bytes, boolean forceFlag) {
        eLog.writeLn(tag, bytes, forceFlag);
        if ( smxLogUseLogcat ) { Log.d(TAG, String.format("%s - %s", tag, baToHex(bytes)) ); }
    }

    private void smxLog(String tag, byte[] bytes, int start, int len, boolean forceFlag) {
        eLog.writeLn(tag, bytes, start, len, forceFlag);
        // start and len are passed to EventLog unchanged, but the logcat copy dumps the whole
        // array, not just that range.
        if ( smxLogUseLogcat ) { Log.d(TAG, String.format("%s - %s [start: %d, end %d]", tag, baToHex(bytes), start, len) ); }
    }

    /**
     * Renders each byte as two lowercase hex digits followed by a space; Formatter treats a
     * negative byte as unsigned. Example: {0x0A, -1} gives "Bytes (2): 0a ff ", null gives "Bytes:
     * NULL", and an empty array gives "Bytes (0): *none*".
     */
    private String baToHex(byte[] bytes) {
        String rval = "Bytes: NULL";
        if ( bytes != null ) {
            StringBuilder sb = new StringBuilder( String.format("Bytes (%d): ", bytes.length) );
            if ( bytes.length == 0 ) {
                sb.append("*none*");
            }
            else {
                for ( byte b : bytes ) { sb.append( String.format("%02x ", b) ); }
            }
            rval = sb.toString();
        }
        return rval;
    }
    /**
     * Builds a fresh SSL context whose only trust manager wraps the platform's default X509 trust
     * manager and adds a validity-date check on each certificate. A GeneralSecurityException
     * during setup is rethrown as IllegalStateException, which post's generic catch turns into a
     * return of 0.
     */
    public static SSLSocketFactory createSSLSocketFactory() {

        SSLContext sslContext;
        try {

            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trust store.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = new X509TrustManager() {

                // Searched again on every call, and it returns the first X509TrustManager; if
                // there is none it throws IllegalStateException.
                private X509TrustManager getDefaultTrustManager() {
                    final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                    for (TrustManager trustManager : trustManagers) {
                        if (trustManager instanceof X509TrustManager) {
                            return (X509TrustManager) trustManager;
                        }
                    }

                    throw new IllegalStateException();
                }

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    java.security.cert.X509Certificate[] ret = null;
                    Log.e("SMX_HTTP", "getAcceptedIssuers");
                    ret = getDefaultTrustManager().getAcceptedIssuers();
                    return ret;
                }

                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                        throws CertificateException {
                    Log.e("SMX_HTTP", "checkClientTrusted");
                    System.out.println("checking client trusted: " + Arrays.toString(chain));
                    getDefaultTrustManager().checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] certificates, String authType)
                        throws CertificateException {

                    try {
                        Log.e("SMX_HTTP", "checkServerTrusted");
                        // Validate the chain against the system trust store as well as the validity dates
                        getDefaultTrustManager().checkServerTrusted(certificates, authType);
                        // checkValidity compares against the current time and throws if any
                        // certificate in the chain is expired or not yet valid.
                        for (X509Certificate cert : certificates) {
                            cert.checkValidity();
                        }
                    } catch (Exception e) {
                        // Any failure, including the IllegalStateException from the lookup,
                        // becomes this one generic exception, and the original cause is not
                        // attached.
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                }
            };

            sslContext = SSLContext.getInstance("SSL");
            // A null key-manager array means no client certificate is offered during the
            // handshake.
            sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
            Log.e("SMX_HTTP", "init trust manager");
            return sslContext.getSocketFactory();

        } catch (GeneralSecurityException e) {
            Log.e("SMX_HTTP", "Issue with trust manager init");
            throw new IllegalStateException(e);
        }
    }

}
