package com.att.agnclient.wispr;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Enhanced Authentication (EA) password encoding for the hotspot login. The encoded password is
 * a random salt, the password masked with a SHA-1 key stream of the salt, and a double SHA-1 of
 * salt and password that lets the receiver check what it unmasked:
 *
 *    salt (8) | password XOR SHA1(salt | counter) ... (password length) | SHA1(SHA1(salt | password)) (20)
 *
 * The caller Base64-encodes the result.
 */
public class EnhancedAuthentication {

    private static final int SALT_LEN = 8;
    private static final int DIGEST_LEN = 20;

    /** Bytes added to the password length by encodePassword. */
    public static final int PASSWORD_ENCODING_OVERHEAD = SALT_LEN + DIGEST_LEN;
    /** Longest Base64 text of an encoded password (a RADIUS User-Password holds at most 128 bytes). */
    public static final int MAX_EA_PASSWORD_LEN = 128;

    /**
     * Encodes the password for client's login; the result is password length +
     * PASSWORD_ENCODING_OVERHEAD bytes long (the password is taken as single-byte characters).
     */
    public static byte[] encodePassword(SmartClient client, String password) {
        byte[] pwd = password.getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = new byte[pwd.length + PASSWORD_ENCODING_OVERHEAD];

        byte[] salt = new byte[SALT_LEN];
        new SecureRandom().nextBytes(salt);
        System.arraycopy(salt, 0, out, 0, SALT_LEN);

        MessageDigest sha1 = sha1();
        byte[] key = new byte[0];
        for (int i = 0; i < pwd.length; i++) {
            if (i % DIGEST_LEN == 0) {
                sha1.update(salt);
                sha1.update((byte) (i / DIGEST_LEN));
                key = sha1.digest();
            }
            out[SALT_LEN + i] = (byte) (pwd[i] ^ key[i % DIGEST_LEN]);
        }

        sha1.update(salt);
        sha1.update(pwd);
        byte[] doubleSha = sha1.digest(sha1.digest());
        System.arraycopy(doubleSha, 0, out, SALT_LEN + pwd.length, DIGEST_LEN);
        return out;
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // every Java and Android runtime provides SHA-1
            throw new IllegalStateException(e);
        }
    }
}
