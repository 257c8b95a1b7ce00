/*
 * Turns hex text into a string by reading each pair of hex digits as one byte and decoding the
 * bytes as UTF-8. Input that is blank, of odd length or holds a non-hex digit yields the empty
 * string rather than an exception.
 */
package com.renbenix.plugin.substitute.decoding;

import java.nio.charset.Charset;

/**
 * Reads a long tool code (64 characters or more): the tool code's characters written as
 * hexadecimal byte pairs. Gives "" for text that is not such hex, so callers can reject it.
 */
public final class LongCodeDecoder {

    private LongCodeDecoder() {
    }

    public static String decode(String text) {
        String hex = text == null ? "" : text.trim();
        // Trimming comes first, so surrounding whitespace does not count toward the length. An odd
        // count cannot split into whole byte pairs.
        if (hex.isEmpty() || hex.length() % 2 != 0) {
            return "";
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit gives -1 for a character that is not a hex digit, and accepts both
            // cases, so "aF" parses.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return "";
            }
            // For example, "4a" gives hi 4 and lo 10, which makes byte 0x4A, value 74.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return new String(bytes, Charset.forName("UTF-8"));
    }
}
