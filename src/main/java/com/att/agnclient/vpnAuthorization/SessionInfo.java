package com.att.agnclient.vpnAuthorization;

/**
 * Contains  parameters required for obtaining and managing user session.
 */
public class SessionInfo {
    /**
     * Access type used when connecting to CSP.
     */
    String access_type;

    /**
     * Indicates if need to automatically establish new connection (if this one has been lost),
     * e.g. if network connectivity was lost.
     */
    private boolean auto_reconnect;

    /**
     * Indicates what action should the client logic take when clearing the connection.
     * Possible options:
     *  true - explicitly log off and remove STs.
     *  false - remove STs but do not explicitly log off.
     */
    boolean clear_st_on_disconnect;

    /**
     * Number of times to attempt to establish connection automatically. It is used for reconnection
     * (if there's suddenly no connection).
     */
    int ar_retry_times;

    /**
     * Interval in minutes between attempts to re-establish the interapplication interface.
     */
    int ar_retry_interval;

    /**
     * Session token used for reconnection (if currently there's no connection).
     */
    private String session_token;
    /**
     * Duration of session token.
     */
    int st_life;

    /**
     * Unit of time used for ST lifetime.
     * One of : 'D'-day, 'M'-minute.
     */
    char st_units;

    /**
     * Time [ms] when this structure instance was created. It indicates when the ST could have been obtained.
     */
    long st_obtain_time = System.currentTimeMillis();

    /**
     * user id used to obtain STs
     */
    String user;

    /**
     * Marks session_token as a password rather than a server-issued token, and toString masks it
     * whenever this is set.
     */
    private boolean mIsPassword = false;

    public SessionInfo() {
    }

    /**
     * Default copy constructor. Does appropriate deep data copying.
     * @param anotherSessionInfo input other SessionInfo object to copy data from.
     */
    public SessionInfo(SessionInfo anotherSessionInfo) {
        // A null source leaves every field at its default, with st_obtain_time set to now. Copying
        // String references is enough because strings are immutable.
        if (anotherSessionInfo == null) return;
        this.access_type = anotherSessionInfo.access_type;
        this.ar_retry_interval = anotherSessionInfo.ar_retry_interval;
        this.ar_retry_times = anotherSessionInfo.ar_retry_times;
        this.auto_reconnect = anotherSessionInfo.auto_reconnect;
        this.clear_st_on_disconnect = anotherSessionInfo.clear_st_on_disconnect;
        this.session_token = anotherSessionInfo.session_token;
        this.st_life = anotherSessionInfo.st_life;
        this.st_obtain_time = anotherSessionInfo.st_obtain_time;
        this.st_units = anotherSessionInfo.st_units;
        this.user = anotherSessionInfo.user;
        this.mIsPassword = anotherSessionInfo.mIsPassword;
    }

    /**
     * Creates dummy session token for ASW version only.
     */
    public void makeDummyTokenForASW(String user, String access_type) {
        this.access_type = access_type;
        auto_reconnect = true;
        clear_st_on_disconnect = false;
        session_token = "abc123";
        this.user = user;

        st_life = 1;   st_units = 'D';
        // An obtain time 10 ms after the epoch puts the one-day lifetime long past, so
        // isSessionTokenValidAndNotExpired returns false for this token.
        st_obtain_time = 10;

        ar_retry_interval = 5;
        ar_retry_times = 5;
    }

    public String getUser() {
        return user;
    }

    public String getSession_token() {
        return session_token;
    }

    /**
     * Storing a token clears the password flag, so call setIsPassword afterwards if the value is a
     * password.
     */
    public void setSessionToken(String sessionToken) {
        session_token = sessionToken;
        mIsPassword = false;
    }

    public boolean isPassword() {
        return mIsPassword;
    }

    public void setIsPassword(boolean isPassword) {
        this.mIsPassword = isPassword;
    }

    public int getSt_life() {
        return st_life;
    }

    public char getSt_units() {
        return st_units;
    }

    public boolean isClear_st_on_disconnect() {
        return clear_st_on_disconnect;
    }

    public void setAutoReconnect(boolean value) { this.auto_reconnect = value; }
    public boolean isAuto_reconnect() {
        return auto_reconnect;
    }

    public int getAr_retry_times() {
        return ar_retry_times;
    }

    public int getAr_retry_interval() {
        // Stored in minutes and returned in ms, so 5 gives 300000. The int result overflows above
        // 35791 minutes.
        final int MIN_TO_MS = 60 * 1000; // equivalent to 60[s/min]*1000[ms/s]
        return MIN_TO_MS * this.ar_retry_interval;
    }

    public long getSt_obtain_time() {
        return st_obtain_time;
    }

    /**
     * Always grants five days from now and enables auto reconnect. A null token keeps the old
     * session_token and its password flag.
     */
    public void spoofSessionToken(String token) {
        if (token != null) {
            session_token = token;
            mIsPassword = true;
        }

        auto_reconnect = true;
        st_obtain_time = System.currentTimeMillis();
        st_units = 'D';
        st_life = 5;
    }

    public long getStLifeInMS() {
        final int MIN_TO_MS = 60 * 1000; // equivalent to 60[s/min]*1000[ms/s]
        final int DAY_TO_MS = 24 * 60 * MIN_TO_MS; // equivalent to 24[h/day] * 60[min/h] * MIN_TO_MS[ms/min]
        int scale;
        switch (st_units) {
            case 'D':
                scale = DAY_TO_MS;
                break;
            case 'M':
                scale = MIN_TO_MS;
                break;
            default:
                scale = MIN_TO_MS; // if units are unrecognized, assume minutes.
        }
        // The cast to long comes before the multiply, because in days an int product would
        // overflow beyond 24 days.
        long lifeInMS = (long) st_life * scale;
        return lifeInMS;
    }

    /**
     * Checks against stored ST (session_token) and current live ST lifetime.
     * @return true - valid and not expired ST; false - otherwise.
     */
    public boolean isSessionTokenValidAndNotExpired() {
        // A null token is always invalid, and so is a zero or negative lifetime. If the clock
        // moves backwards, elapsed time goes negative and the token still counts as valid.
        long elapsedTimeSinceCreationMs = System.currentTimeMillis() - st_obtain_time;
        long thresholdTimeMs = getStLifeInMS();

        if (session_token != null && elapsedTimeSinceCreationMs < thresholdTimeMs) {
            return true;
        } else {
            return false;
        }
    }

    public String getAccessType() {
        return access_type;
    }

    /**
     * Exposes current attribute values of the object.
     * For debugging purposes only.
     */
    public String toString() {
        String output = "{";
        output += "user = " + user + "; ";
        output += "access_type = " + access_type + "; ";

        // only non-password tokens starting with "SMX" and at least 48 characters long are shown;
        // anything else is masked.
        if (session_token == null || session_token.length() < 48 || !session_token.startsWith("SMX") || mIsPassword) {
            output += "session_token = ********; ";
        } else {
            output += "session_token = " + session_token + "; ";
        }
        output += "mIsPassword = " + (mIsPassword ? "Y; " : "N; ");
        output += "st_obtain_time = " + st_obtain_time + "; ";
        output += "st_life = " + st_life + "; ";
        output += "st_units = " + st_units + "; ";
        output += "clear_st_on_disconnect = " + clear_st_on_disconnect + "; ";
        output += "auto_reconnect = " + auto_reconnect + "; ";
        output += "ar_retry_times = " + ar_retry_times + "; ";
        output += "ar_retry_interval = " + ar_retry_interval + "; ";
        output += "getStLifeInMS() = " + getStLifeInMS() + "}";

        return output;
    }
}
