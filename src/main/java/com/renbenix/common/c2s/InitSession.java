/*
 * A request bean with setters only: its package-private fields are never read back within the
 * class, and encrypt_type stays 0 until set.
 */
package com.renbenix.common.c2s;

/**
 * Opens a session at /app/init: the RSA-wrapped AES key and iv the client chose.
 */
public class InitSession {
    int encrypt_type;
    String iv;
    String key;

    public void setEncrypt_type(int encrypt_type) {
        this.encrypt_type = encrypt_type;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
