/*
 * A write-only bean of two strings, set one at a time; no method here reads them back.
 */
package com.renbenix.common.c2s;

/**
 * A text message the server sends to a phone number.
 */
public class SMSInfo {
    String phonenum;
    String content;

    public void setPhonenum(String phonenum) {
        this.phonenum = phonenum;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
