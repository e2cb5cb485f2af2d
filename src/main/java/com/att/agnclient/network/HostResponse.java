package com.att.agnclient.network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The final answer of an HTTP request made through Gateway: status code, body, the HTML title of
 * the body (null when it has none) and the IP address of the host that answered.
 */
public class HostResponse {

    /**
     * The lazy group takes the first title only. DOTALL lets a title span lines, and <TITLE>
     * matches too.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title\\s*>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private final int mHttpResponseCode;
    private final String mContents;
    private final String mTitle;
    private final String mHostIp;

    HostResponse(int httpResponseCode, String contents, String hostIp) {
        mHttpResponseCode = httpResponseCode;
        mContents = contents;
        mHostIp = hostIp;

        // A null body is read as empty, which gives a null title.
        Matcher matcher = TITLE.matcher(contents == null ? "" : contents);
        // The whitespace is trimmed, so an empty title tag gives "" rather than null.
        mTitle = matcher.find() ? matcher.group(1).trim() : null;
    }

    public int getHttpResponseCode() {
        return mHttpResponseCode;
    }

    public String getContents() {
        return mContents;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getHostIp() {
        return mHostIp;
    }
}
