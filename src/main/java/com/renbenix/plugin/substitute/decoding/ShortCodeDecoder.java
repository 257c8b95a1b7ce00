/*
 * Validates a short tool code by trimming it and accepting only ASCII letters and digits, throwing
 * on anything else.
 */
package com.renbenix.plugin.substitute.decoding;

/**
 * Reads a short tool code (under 64 characters): the tool code itself, letters and digits only,
 * around which a scanner may leave spaces.
 */
public final class ShortCodeDecoder {

    private ShortCodeDecoder() {
    }

    /**
     * @throws IllegalArgumentException when the text holds anything but letters and digits
     */
    public static String decode(String text) {
        // A null becomes "" and the loop never runs, so null or all-space input returns "" rather
        // than throwing.
        String code = text == null ? "" : text.trim();
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // These are explicit ASCII ranges, so accented letters, CJK characters and full-width
            // digits are rejected. For example, " ab12 " returns "ab12" and "ab-12" throws.
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                throw new IllegalArgumentException("not a tool code: " + text);
            }
        }
        return code;
    }
}
