/*
 * Base for outgoing request messages: each subclass keeps its tag-value pairs in an
 * insertion-ordered map and implements buildPU to write them into a ByteBuffer, returning an int.
 */
package com.att.agnclient.mdm;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.Trace;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class MDMReq {
    protected EventLog eLog = EventLog.getInstance();

    protected Trace t = new Trace(true);
    protected Trace td = new Trace(true);

    protected String reqTag = "";

    // holding the tlv: <KEY, VALUE>
    protected LinkedHashMap<Byte, Object> request = new LinkedHashMap<Byte, Object>(); //Key=tag as type byte, Value = value as type Object

    public String getReqTag() {
        return reqTag;
    }

    public void setReqTag(String reqTag) {
        this.reqTag = reqTag;
    }

    /**
     * Returns null both for an absent tag and for a tag stored with a null value.
     */
    public Object getParameter(byte key) {
        if (request.containsKey(key))
            return request.get(key);
        return null;
    }

    /**
     * Hands out the live map under its HashMap supertype, so changes through it alter this request
     * and insertion order is kept.
     */
    protected HashMap<Byte, Object> getRequestMap() {
        return request;
    }

    public abstract int buildPU(ByteBuffer ptru);
}
