/*
 * A read-only reply bean: code is null until it is filled from outside.
 */
package com.renbenix.common.c2s;

/**
 * The verify code the server sent.
 */
public class VerifyCodeResult {
    String code;

    public String getCode() {
        return code;
    }
}
