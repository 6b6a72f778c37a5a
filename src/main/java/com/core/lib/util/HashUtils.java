/*
 * Computes SHA-1 digests and turns bytes into lower-case hex; hashString chains the two into a
 * 40-character string.
 */
package com.core.lib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /** Lower-case hex of the bytes. */
    public static String encodeBytes(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        // & 0xF drops the sign bits that >> leaves on negative bytes: byte -1 (0xFF) gives nibbles
        // 15 and 15, so "ff"; byte 10 gives "0a".
        for (byte b : bytes)
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return hex.toString();
    }

    /** SHA-1 (20 bytes) of len bytes of data from offset. */
    public static byte[] sha1(byte[] data, int offset, int len) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data, offset, len);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Hex SHA-1 of the UTF-8 text. */
    public static String hashString(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return encodeBytes(sha1(data, 0, data.length));
    }
}
