/*
 * Reverses the XOR masking of page data, falling back to empty text when the token is missing or
 * not Base64.
 */
package com.renbenix.wdmj.common;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 解开健康服务页面 meta 里带的数据: "fullway:token" 是 Base64 文本, 其字节与 "fullway:keywords" 的
 * UTF-8 字节逐字节循环异或后即为 UTF-8 的 JSON。
 */
public class FullwayEncrypter {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public FullwayEncrypter() {
    }

    /**
     * 解码; token 为空或不是 Base64 时为 ""(调用方把 "" 当作没有数据)。
     */
    public static String decode(String keywords, String token) {
        if (token == null || token.trim().equals("")) {
            return "";
        }
        byte[] data;
        try {
            data = Base64.decode(token.trim(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return "";
        }
        // Null or empty keywords leave the decoded bytes unmasked. Otherwise the key repeats, so 3
        // bytes with a 2-byte key use key bytes 0, 1 and 0.
        byte[] key = keywords == null ? new byte[0] : keywords.getBytes(UTF8);
        if (key.length > 0) {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (data[i] ^ key[i % key.length]);
            }
        }
        // Byte sequences that are not valid UTF-8 become replacement characters rather than
        // throwing.
        return new String(data, UTF8);
    }
}
