/*
 * Small static helpers for null-or-empty checks, UTF-8 encoding, substring offsets, hex and debug
 * dumps of byte arrays, and comma joining.
 */
package com.torrolix.and.util;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

public final class StringUtils {
    /**
     * Uppercase digits indexed by a nibble value 0 to 15; toHex depends on this order.
     */
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static boolean isNullOrEmpty(final String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isNotEmpty(final String string) {
        return string != null && !string.isEmpty();
    }

    public static byte[] getBytesUtf8(final String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    public static int indexAfter(final String string, final String search, final int offset) {
        // When search is not found, indexOf gives -1, so the result is search.length() - 1; for
        // example 1 for a two-character search, not -1.
        return string.indexOf(search, offset) + search.length();
    }

    public static String toHex(final byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF removes sign extension, so byte -1 becomes 255 and not -1.
            int v = bytes[j] & 0xFF;
            // The high nibble comes first and the low nibble second, so 255 becomes "FF" and 10
            // becomes "0A".
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Null gives "NULL" and an empty array gives "[]"; otherwise each byte is written as two
     * uppercase hex digits followed by a space, so {10, -1} gives "0A FF " with a trailing space.
     */
    public static String toDebugString(byte[] value) {
        if (value == null) return "NULL";
        else if (value.length == 0) return "[]";

        StringBuilder stringBuilder = new StringBuilder(value.length);
        for (byte byteChar : value)
            stringBuilder.append(String.format("%02X ", byteChar));
        return stringBuilder.toString();
    }

    public static <T> java.lang.String join(Collection<T> items) {
        StringBuffer sb = new StringBuffer();
        for (T x : items) {
            // A comma goes in only once the buffer is non-empty, so the output has no leading or
            // trailing comma, an empty collection gives "", and leading items that print as ""
            // leave no separator.
            if (sb.length() > 0) sb.append(",");
            sb.append(x);
        }
        return sb.toString();
    }
}
