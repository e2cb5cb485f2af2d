package com.att.agnclient.vpnAuthorization;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text conversion for the service-manager protocol: every text item on the wire is EBCDIC
 * (code page 037, US/Canada), while the client works with ASCII bytes.
 * The ASCII side is 7-bit only: EBCDIC codes with no ASCII equivalent become '?'.
 * Bytes above 0x7F on the ASCII side are taken as ISO-8859-1, which code page 037 covers in full.
 */
public class SmxUtils {
    private static final byte[] EBC_TO_ASC = new byte[256];
    private static final byte[] ASC_TO_EBC = new byte[256];

    static {
        Charset cp037 = Charset.forName("IBM037");
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        byte[] asc = new String(all, cp037).getBytes(StandardCharsets.US_ASCII);
        byte[] ebc = new String(all, StandardCharsets.ISO_8859_1).getBytes(cp037);
        System.arraycopy(asc, 0, EBC_TO_ASC, 0, 256);
        System.arraycopy(ebc, 0, ASC_TO_EBC, 0, 256);
    }

    private SmxUtils() { }

    /** Converts one EBCDIC code (0x00-0xFF) to its 7-bit ASCII value. */
    public static byte ebc2asc(char ebcdicCode) {
        return EBC_TO_ASC[ebcdicCode & 0xff];
    }

    /** Converts the first n bytes of src from EBCDIC to ASCII into dst; dst beyond n is left as it is. */
    public static void copy_ebc2asc(byte[] dst, byte[] src, int n) {
        for (int i = 0; i < n; i++) {
            dst[i] = EBC_TO_ASC[src[i] & 0xff];
        }
    }

    /** Converts the first n bytes of src from ASCII to EBCDIC into dst; dst beyond n is left as it is. */
    public static void copy_asc2ebc(byte[] dst, byte[] src, int n) {
        for (int i = 0; i < n; i++) {
            dst[i] = ASC_TO_EBC[src[i] & 0xff];
        }
    }
}
