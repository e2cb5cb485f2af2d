package com.att.agnclient.wispr;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.network.Gateway;
import com.att.agnclient.network.HostResponse;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.wispr.WisprException.ResultCode;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * WISPr exchange with a hotspot's access gateway: reads the gateway's WISPr data from the page the
 * probe was answered with, posts the credentials to its LoginURL, polls LoginResultsURL while the
 * login is pending, and reads the gateway's reply to a logoff request.
 */
public class GatewayAccessProtocol {

    private static final String TAG = "GATEWAY_ACCESS_PROTOCOL";

    // WISPr message types
    private static final int MSG_PROXY_NOTIFICATION = 110;

    // WISPr response codes
    private static final int RC_LOGIN_SUCCEEDED = 50;
    private static final int RC_LOGIN_FAILED = 100;
    private static final int RC_RADIUS_ERROR = 102;
    private static final int RC_NETWORK_ADMIN_ERROR = 105;
    private static final int RC_LOGOFF_SUCCEEDED = 150;
    private static final int RC_LOGIN_ABORTED = 151;
    private static final int RC_AUTHENTICATION_PENDING = 201;
    private static final int RC_ACCESS_GATEWAY_ERROR = 255;

    /** Sent as OriginatingServer: the site whose probe the gateway intercepted. */
    private static final String ORIGINATING_SERVER = "http://www.probe.example";
    /** Proxy and meta refresh pages followed before the page with the LoginURL. */
    private static final int MAX_HOPS = 5;
    private static final int MAX_POLLS = 10;
    private static final int DEFAULT_POLL_DELAY_S = 2;

    private static final Pattern META_REFRESH = Pattern.compile("<meta[^>]+http-equiv\\s*=\\s*[\"']?refresh[^>]*>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern META_URL = Pattern.compile("url\\s*=\\s*['\"]?([^'\">\\s]+)",
            Pattern.CASE_INSENSITIVE);

    private EventLog sLog = EventLog.getInstance();
    private Gateway mGateway = new Gateway();

    private HotspotProtocol mMethod;
    private String mUserName;
    private String mPassword;
    private String mSsid;

    public GatewayAccessProtocol(HotspotProtocol method, String userName, String password, String ssid) {
        mMethod = method;
        mUserName = userName;
        mPassword = password;
        mSsid = ssid;
    }

    /**
     * Logs in with the page the gateway answered the probe with. Returns true when the gateway
     * accepts the login (its LogoffURL is saved), false on a reply code WISPr does not define;
     * a rejected or failed login throws a WisprException with the gateway's reason.
     */
    public boolean doLogin(HostResponse probeResponse)
            throws IOException, ParserConfigurationException, SAXException, WisprException {
        if (probeResponse == null) {
            throw new WisprException(ResultCode.HTTP_INVALID_RESPONSE, "No response from the hotspot gateway");
        }
        sLog.writeLn(TAG, "WISPr login at " + mSsid + ", method " + mMethod);

        WisprData redirect = findLoginData(probeResponse);
        if (redirect.mLoginURL.trim().isEmpty()) {
            throw new WisprException(ResultCode.MISSING_WISPR_XML, "The hotspot gateway gave no LoginURL");
        }

        String form = "UserName=" + URLEncoder.encode(mUserName, "UTF-8")
                + "&Password=" + URLEncoder.encode(mPassword, "UTF-8")
                + "&button=Login&FNAME=0&OriginatingServer=" + URLEncoder.encode(ORIGINATING_SERVER, "UTF-8");
        sLog.writeLn(TAG, "Posting credentials to " + redirect.mLoginURL.trim());
        WisprData reply = parse(mGateway.requestHttpPOST(redirect.mLoginURL.trim(), form));

        for (int polls = 0; reply != null && reply.mResponseCode == RC_AUTHENTICATION_PENDING; polls++) {
            if (reply.mLoginResultsURL.trim().isEmpty()) {
                throw new WisprException(ResultCode.LOGIN_RESULTS_URL_MISSING, ResultCode.LOGIN_RESULTS_URL_MISSING.errorMessage());
            }
            if (polls >= MAX_POLLS) {
                throw new WisprException(ResultCode.HTTP_TIMEOUT, "Login still pending after " + MAX_POLLS + " polls");
            }
            try {
                Thread.sleep(1000L * (reply.mDelay > 0 ? reply.mDelay : DEFAULT_POLL_DELAY_S));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new WisprException(ResultCode.LOGIN_ABORTED, "Login interrupted");
            }
            reply = parse(mGateway.requestHttpGET(reply.mLoginResultsURL.trim(), null, true));
        }
        if (reply == null) {
            throw new WisprException(ResultCode.MISSING_WISPR_XML, "No WISPr reply to the login");
        }
        sLog.writeLn(TAG, "Login reply:\n" + reply);

        switch (reply.mResponseCode) {
        case RC_LOGIN_SUCCEEDED:
            // A reply without LogoffURL clears the URL of an earlier session
            if (reply.mLogoffURL.trim().isEmpty()) {
                AppSettings.deleteLogoffUrl(mSsid);
            } else {
                AppSettings.setLogoffUrl(reply.mLogoffURL.trim());
            }
            return true;
        case RC_LOGIN_FAILED:
            throw new WisprException(ResultCode.LOGIN_REJECTED, reason(reply, ResultCode.LOGIN_REJECTED));
        case RC_RADIUS_ERROR:
            throw new WisprException(ResultCode.RADIUS_SERVER_TIMEOUT, reason(reply, ResultCode.RADIUS_SERVER_TIMEOUT));
        case RC_NETWORK_ADMIN_ERROR:
            throw new WisprException(ResultCode.RADIUS_NOT_ENABLED, reason(reply, ResultCode.RADIUS_NOT_ENABLED));
        case RC_LOGIN_ABORTED:
            throw new WisprException(ResultCode.LOGIN_ABORTED, reason(reply, ResultCode.LOGIN_ABORTED));
        case RC_ACCESS_GATEWAY_ERROR:
            throw new WisprException(ResultCode.GATEWAY_INTERNAL_ERROR, reason(reply, ResultCode.GATEWAY_INTERNAL_ERROR));
        default:
            sLog.writeLn(TAG, "Unexpected login response code " + reply.mResponseCode);
            return false;
        }
    }

    /**
     * Reads the gateway's reply to a logoff request. True when the gateway confirms the logoff
     * (the saved LogoffURL is then deleted), false when it answers otherwise.
     */
    public boolean doLogoff(HostResponse logoffResponse)
            throws ParserConfigurationException, SAXException, WisprException {
        if (logoffResponse == null) {
            throw new WisprException(ResultCode.HTTP_INVALID_RESPONSE, "No response to the logoff request");
        }
        WisprData reply = parse(logoffResponse);
        if (reply == null) {
            throw new WisprException(ResultCode.MISSING_WISPR_XML, "No WISPr reply to the logoff request");
        }
        sLog.writeLn(TAG, "Logoff reply:\n" + reply);
        if (reply.mResponseCode == RC_LOGOFF_SUCCEEDED) {
            AppSettings.deleteLogoffUrl(mSsid);
            return true;
        }
        return false;
    }

    /**
     * Follows WISPr proxy notifications (NextURL) and HTML meta refresh pages up to the WISPr data
     * that holds the LoginURL.
     */
    private WisprData findLoginData(HostResponse page)
            throws IOException, ParserConfigurationException, SAXException, WisprException {
        for (int hop = 0; ; hop++) {
            WisprData data = parse(page);
            String next;
            if (data == null) {
                next = metaRefreshUrl(page.getContents());
                if (next == null) {
                    throw new WisprException(ResultCode.MISSING_WISPR_XML, ResultCode.MISSING_WISPR_XML.errorMessage());
                }
            } else if (data.mMessageType == MSG_PROXY_NOTIFICATION && !data.mNextURL.trim().isEmpty()) {
                next = data.mNextURL.trim();
            } else {
                return data;
            }
            if (hop >= MAX_HOPS) {
                throw new WisprException(ResultCode.MAX_REDIRECTS_EXCEEDED, ResultCode.MAX_REDIRECTS_EXCEEDED.errorMessage());
            }
            sLog.writeLn(TAG, "Following " + next);
            page = mGateway.requestHttpGET(next, null, true);
        }
    }

    /** URL of a meta refresh tag, null without such a tag. */
    private static String metaRefreshUrl(String html) throws WisprException {
        Matcher tag = META_REFRESH.matcher(html == null ? "" : html);
        if (!tag.find()) {
            return null;
        }
        Matcher url = META_URL.matcher(tag.group());
        if (!url.find()) {
            throw new WisprException(ResultCode.MISSING_URL_IN_META_REFRESH_TAG,
                    ResultCode.MISSING_URL_IN_META_REFRESH_TAG.errorMessage());
        }
        return url.group(1).replace("&amp;", "&");
    }

    /** WISPr data of the page, null when it holds none. */
    private WisprData parse(HostResponse page) throws ParserConfigurationException, SAXException, WisprException {
        if (page == null || page.getContents() == null) {
            return null;
        }
        try {
            return new WisprDataParser(page.getContents()).getWisprFromHtml();
        } catch (ParserConfigurationException | SAXException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new WisprException(ResultCode.SAX_PARSER_EXCEPTION, e.toString());
        }
    }

    /** The gateway's ReplyMessage in words, else the result code's own message. */
    private static String reason(WisprData reply, ResultCode code) {
        String replyMessage = reply.mReplyMessage.trim();
        return replyMessage.isEmpty() ? code.errorMessage() : Messages.translateReplyMessage(replyMessage);
    }
}
