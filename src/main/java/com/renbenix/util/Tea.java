/*
 * Encryption treats each 8-byte block of the padded bytes as two big-endian ints and runs them
 * through 32 Feistel-style rounds under the fixed key. Decryption parses the hex, runs the rounds
 * backwards on each block and strips the padding. Blocks are processed independently and in place
 * in one byte buffer.
 */
package com.renbenix.util;

import java.io.UnsupportedEncodingException;

/**
 * TEA (32 rounds, 64-bit blocks, 128-bit key) with the plug-in's fixed key, used to keep the ICE
 * server credentials unreadable in memory and in saved objects. encrypt gives lower-case hex of the
 * UTF-8 text padded PKCS#5-style to whole blocks; decrypt reverses it. Null stays null.
 */
public class Tea {

    private static final int DELTA = 0x9E3779B9;
    private static final int ROUNDS = 32;
    private static final int[] KEY = {0x52454E42, 0x454E4958, 0x514D5344, 0x4B494345};

    public static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        byte[] data = utf8(plain);
        // The pad is always 1 to 8. Five bytes get 3 bytes of value 3, and 8 bytes get a whole
        // extra block of 8s, so decrypt can always read the count from the last byte.
        int pad = 8 - data.length % 8;
        byte[] buf = new byte[data.length + pad];
        System.arraycopy(data, 0, buf, 0, data.length);
        for (int i = data.length; i < buf.length; i++) {
            buf[i] = (byte) pad;
        }
        int[] v = new int[2];
        for (int off = 0; off < buf.length; off += 8) {
            v[0] = getInt(buf, off);
            v[1] = getInt(buf, off + 4);
            encipher(v);
            putInt(buf, off, v[0]);
            putInt(buf, off + 4, v[1]);
        }
        StringBuilder sb = new StringBuilder(buf.length * 2);
        for (byte b : buf) {
            // Masking after the shift drops sign extension: byte 0xA3 is -93, shifting it gives
            // -6, and & 0xF leaves 10, which is written as a.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static String decrypt(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] buf = new byte[hex.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            // Each pair of characters becomes one byte; a pair that is not hex throws
            // NumberFormatException.
            buf[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // For example, 24 hex characters give 12 bytes and are rejected before any block is
        // touched.
        if (buf.length == 0 || buf.length % 8 != 0) {
            throw new IllegalArgumentException("not a TEA block string");
        }
        int[] v = new int[2];
        for (int off = 0; off < buf.length; off += 8) {
            v[0] = getInt(buf, off);
            v[1] = getInt(buf, off + 4);
            decipher(v);
            putInt(buf, off, v[0]);
            putInt(buf, off + 4, v[1]);
        }
        int pad = buf[buf.length - 1];
        // Text from a wrong key or altered hex usually ends in a byte outside 1 to 8 and fails
        // here.
        if (pad < 1 || pad > 8) {
            throw new IllegalArgumentException("bad TEA padding");
        }
        try {
            return new String(buf, 0, buf.length - pad, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void encipher(int[] v) {
        int v0 = v[0], v1 = v[1], sum = 0;
        for (int i = 0; i < ROUNDS; i++) {
            // int arithmetic wraps modulo 2^32, as the cipher expects, and >>> shifts in zeros
            // whatever the sign.
            sum += DELTA;
            v0 += ((v1 << 4) + KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + KEY[1]);
            v1 += ((v0 << 4) + KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + KEY[3]);
        }
        v[0] = v0;
        v[1] = v1;
    }

    private static void decipher(int[] v) {
        // DELTA * ROUNDS wraps to the same value that sum reaches after the last encipher round.
        // Each round undoes v1 and then v0, the reverse of encipher.
        int v0 = v[0], v1 = v[1], sum = DELTA * ROUNDS;
        for (int i = 0; i < ROUNDS; i++) {
            v1 -= ((v0 << 4) + KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + KEY[3]);
            v0 -= ((v1 << 4) + KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + KEY[1]);
            sum -= DELTA;
        }
        v[0] = v0;
        v[1] = v1;
    }

    private static int getInt(byte[] b, int off) {
        // & 0xFF keeps negative bytes from spreading sign bits into the higher bytes.
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void putInt(byte[] b, int off, int x) {
        b[off] = (byte) (x >>> 24);
        b[off + 1] = (byte) (x >>> 16);
        b[off + 2] = (byte) (x >>> 8);
        b[off + 3] = (byte) x;
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
