package com.att.agnclient.wispr;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Enhanced Authentication user name (V6 credentials) and the Base64 step of the EA password.
 *
 * The encoded user name is a seven character header followed by account and user id:
 *
 *    version | cepType | lineType | deviceType | password length (2 digits) | password index (1 digit) | account "." userId
 *
 * version, cepType, lineType and deviceType are single characters (for example '7', '6', 'W', '4').
 */
public class EA5 {

    public class v6creds {
        public int version;
        public byte cepType;
        public int lineType;
        public byte deviceType;
        public int passwordLength;
        public int passwordIndex;
        /** Set by encode_V6UserName: number of bytes written. */
        public int out_username_len;
    }

    public EA5() {
    }

    /**
     * Writes the encoded user name into out and sets creds.out_username_len.
     */
    public void encode_V6UserName(v6creds creds, byte[] out, String account, String userId) {
        String userName = String.format(Locale.US, "%c%c%c%c%02d%d%s.%s",
                (char) creds.version, (char) creds.cepType, (char) creds.lineType, (char) creds.deviceType,
                creds.passwordLength, creds.passwordIndex, account, userId);
        byte[] bytes = userName.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > out.length) {
            throw new IllegalArgumentException("EA user name is longer than " + out.length + " bytes");
        }
        System.arraycopy(bytes, 0, out, 0, bytes.length);
        creds.out_username_len = bytes.length;
    }

    /**
     * Base64 (no line breaks) of the first inLen bytes of in, written to out; returns the number of
     * characters written. The text must fit both maxOut and out.
     */
    public static int Base64EncodeBuffer(byte[] in, int inLen, byte[] out, int maxOut) {
        byte[] encoded = Base64.encode(in, 0, inLen, Base64.NO_WRAP);
        if (encoded.length > maxOut || encoded.length > out.length) {
            throw new IllegalArgumentException("EA password needs " + encoded.length + " characters, at most "
                    + Math.min(maxOut, out.length) + " allowed");
        }
        System.arraycopy(encoded, 0, out, 0, encoded.length);
        return encoded.length;
    }
}
