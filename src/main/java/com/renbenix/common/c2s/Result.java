/*
 * A read-only envelope: no code here sets its fields, so retCode reads 0 and data reads null until
 * they are filled.
 */
package com.renbenix.common.c2s;

/**
 * The reply of every app-server request: retCode 1 means success, data is the AES-encrypted payload.
 */
public class Result {
    int retCode;
    String data;

    public int getRetCode() {
        return retCode;
    }

    public String getData() {
        return data;
    }
}
