/*
 * Turns a string into a fixed-length key: the MD5 digest written as 32 lowercase hex characters.
 */
package com.tendcloud.tenddata.game;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringHasher {

    /**
     * Hex MD5 of the UTF-8 bytes.
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each byte as two digits, and a negative byte as its unsigned value,
                // so -1 gives ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
