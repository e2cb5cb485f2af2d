/*
 * Base for incoming response messages: subclasses implement parsePU to decode a buffer of a given
 * size, storing each decoded tag through setParameter into an insertion-ordered map that
 * getParameter reads back and toString prints in arrival order.
 */
package com.att.agnclient.mdm;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.logging.Trace;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MDMRsp {

    protected EventLog eLog = EventLog.getInstance();

    protected Trace t = new Trace(true);
    protected Trace tdbuf = new Trace(true);
    protected Trace td = new Trace(true);

    // holding the tlv:
    // Key: tag as type byte
    // Value: value as type Object
    protected LinkedHashMap<Byte, Object> response = new LinkedHashMap<>();

    protected LinkedHashMap<Byte, Object> getResponseMap() {
        return response;
    }

    /**
     * Yields null for a missing tag, so callers test for null to learn whether a tag was decoded.
     */
    public Object getParameter(byte key) {
        if (response.containsKey(key))
            return response.get(key);
        return null;
    }

    /**
     * A put on an existing tag replaces its value, so the latest write for a tag wins.
     */
    protected void setParameter(byte key, Object value) {
        response.put(key, value);
    }

    //toString for debug
    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        int cnt = 0;

        strBuilder.append("MDMRsp type is ").append(this.getClass().getSimpleName()).append("\n");
        Iterator<Map.Entry<Byte, Object>> it = response.entrySet().iterator();
        while (it.hasNext()) {
            ++cnt;
            Map.Entry<Byte, Object> entry = it.next();
            strBuilder.append("\tKey: ").append(entry.getKey()).append(" ");
            Object value = entry.getValue();
            // Each stored value must be non-null, since its class name is read here to label the
            // printed value.
            strBuilder.append("Value(").append(value.getClass().getSimpleName()).append("): ").append(value.toString()).append("\n");
        }

        strBuilder.append("\tTotal keys: ").append(cnt).append("\n");

        return strBuilder.toString();
    }

    public abstract int parsePU(ByteBuffer ptru, int size) throws Exception;
}
