/*
 * Carries a WISPr failure as an exception that pairs a free-text reason with a ResultCode. Callers
 * build it with a code and reason, and handlers read getResultCode, then ask the enum for
 * localized message text or its numeric focus result code.
 */
package com.att.agnclient.wispr;

import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

public class WisprException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Set only by the constructor; it stays null just when a caller passes null.
     */
    private ResultCode code = null;

    public WisprException(ResultCode code, String reason) {
        super(reason);
        this.code = code;
    }

    public ResultCode getResultCode() {
        return code;
    }

    
    public enum ResultCode {
        /**
         * Each constant holds a string resource id and a focus code. The focus codes are all
         * distinct, but several constants share the same message resource.
         */
        BADLY_FORMED_HTML_TITLE (R.string.err_badly_formed_html_title, 849),
        CLIENT_INTERNAL_ERROR (R.string.err_client_internal_error,851),
        GATEWAY_INTERNAL_ERROR (R.string.err_gateway_internal_error,852),
        HTTP_GET_EXCEPTION(R.string.err_http_get_exception, 853),
        HTTP_POST_EXCEPTION(R.string.err_http_post_exception, 854),
        HTTP_TIMEOUT(R.string.err_timeout, 855),
        IO_EXCEPTION(R.string.err_io_exception, 856),
        LOGIN_ABORTED(R.string.err_login_aborted, 857),
        LOGIN_CREDENTIALS_MISSING (R.string.err_missing_login_credentials,858),
        LOGIN_REJECTED (R.string.err_hotspot_login_rejected,859),
        LOGIN_RESULTS_URL_MISSING (R.string.err_missing_login_results_url,860),
        LOGOFF_FAILED(R.string.err_hotspot_logoff_failed,861),
        LOGOFF_URL_MISSING (R.string.err_missing_logoff_url,862),
        MAX_REDIRECTS_EXCEEDED(R.string.err_max_redirects_exceeded, 863),
        /**
         * Same message resource as UNSUCCESSFUL_PROBE and URL_PROBE_FAILED, so use
         * getFocusResultCode, not the message, to tell these apart.
         */
        MISSING_URL_IN_META_PROBE_TAG (R.string.err_web_probe_failed,864),
        MISSING_URL_IN_META_REFRESH_TAG (R.string.err_missing_url_in_meta_refresh,865),
        MISSING_WISPR_XML(R.string.err_missing_wispr_xml, 866),
        /**
         * A resource id of -1 makes errorMessage return an empty string instead of looking up a
         * resource.
         */
        NO_ERROR(-1, 0),
        HTTP_INVALID_RESPONSE(R.string.err_http_invalid_response, 868),
        NOT_INITIALIZED (R.string.err_internal_smart_client_error,869),
        PASSWORD_ENCODE_ERROR (R.string.err_password_process_error, 870),
        PASSWORD_TOO_LONG (R.string.err_password_too_long,871),
        RADIUS_NOT_ENABLED (R.string.err_radius_not_enabled,872),
        RADIUS_SERVER_TIMEOUT (R.string.err_radius_server_error, 873),
        SAX_PARSER_CONFIGURATION_EXCEPTION(R.string.err_parser_configuration_exception, 874),
        SAX_PARSER_EXCEPTION(R.string.err_sax_exception, 875),
        UNEXPECTED_REDIRECTION(R.string.msg_redirected_url, 876),
        UNKNOWN_EXCEPTION(R.string.err_unknown_exception,877),
        UNSUCCESSFUL_PROBE(R.string.err_web_probe_failed,878),
        UNVERIFIED_HOTSPOT(R.string.err_unverified_hotspot,879),
        URL_PROBE_FAILED(R.string.err_web_probe_failed,880);

        int mResId = 0;
        int mFocusResultCode = -1;

        ResultCode(int resId, int focusCode) {
            this.mResId = resId;
            this.mFocusResultCode = focusCode;
        }


        public String errorMessage() { 
            // Only NO_ERROR has a negative id here, so every other constant goes on to the
            // resource lookup.
            if(mResId < 0)
                return "";
            // Resolves the string through the application context on every call rather than
            // caching it.
            return AGNCApp.getInstance().getApplicationContext().getString(mResId); 
        }

        public int getFocusResultCode() {
            return mFocusResultCode;
        }

    }
}
