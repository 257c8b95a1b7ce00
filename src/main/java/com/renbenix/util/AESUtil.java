/*
 * Builds random 16-character strings from 62 ASCII letters and digits, using one shared
 * SecureRandom. Key and IV come from the same generator and differ only by call.
 */
package com.renbenix.util;

import java.security.SecureRandom;

/**
 * Session secrets for CipherUtil's AES block: 16 random letters and digits each, used as their
 * UTF-8 bytes (an AES-128 key and a 16-byte CBC IV).
 */
public class AESUtil {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    public static String generateKey() {
        return randomString();
    }

    public static String generateIV() {
        return randomString();
    }

    private static String randomString() {
        StringBuilder sb = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            // Each character is one ASCII byte, so the UTF-8 form is exactly 16 bytes, the size
            // that AES-128 and CBC need.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
