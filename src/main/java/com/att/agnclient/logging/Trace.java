package com.att.agnclient.logging;

/** Simple utility class used to write formatted output to event log file.
 *
 */
public class Trace {
    private EventLog eLog = EventLog.getInstance();
    private boolean mIsEnabled = true;

    // Default constructor
    public Trace() {
        this(true);
    }

    public Trace(boolean _enabled) {
        mIsEnabled = _enabled;
    }

    // Turn on tracing if disabled prior
    public void ON() {
        mIsEnabled = true;
    }

    // Turn off tracing
    public void OFF() {
        mIsEnabled = false;
    }

    /**
     * Disabled tracing skips the call entirely, so no EventLog locking happens.
     */
    public void TRACE(String mesg, boolean use_time_stamp) {
        if (mIsEnabled) {
            eLog.writeLn(mesg, use_time_stamp);
        }
    }

    // Trace message
    public void TRACE(String mesg) {
        if (mIsEnabled) {
            eLog.writeLn(mesg);
        }
    }

    // Trace Component:message
    public void TRACE(String component, String mesg) {
        if (mIsEnabled) {
            eLog.writeLn(component, mesg);
        }
    }
    // Trace Component:message with time stamp condition
    public void TRACE(String component, String mesg, boolean use_time_stamp) {
        if (mIsEnabled) {
            eLog.writeLn(component, mesg, use_time_stamp);
        }
    }

    // Trace buffer
    public void writeLn(String mesg, byte[] buf, boolean use_time_stamp) {
        if (mIsEnabled) {
            eLog.writeLn(mesg, buf, use_time_stamp);
        }
    }
    /**
     * start is inclusive and end is exclusive, passed through to EventLog.
     */
    public void writeLn(String mesg, byte[] buf, int start, int end, boolean use_time_stamp) {
        if (mIsEnabled) {
            eLog.writeLn(mesg, buf, start, end, use_time_stamp);
        }
    }

    /**
     * Here _end is inclusive, unlike writeLn's range form.
     */
    public void TRACE_DUMP(String _message, byte[] _buf, int _start, int _end, boolean _is_ebcdic,
                           boolean _write_time_stamp) {
        if (mIsEnabled) {
            eLog.hexDump(_message, _buf, _start, _end, _is_ebcdic, _write_time_stamp);
        }
    }


}
