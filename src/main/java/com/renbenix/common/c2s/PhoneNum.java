/*
 * A request bean with setters only: neither string is read back here, and both stay null until
 * set.
 */
package com.renbenix.common.c2s;

/**
 * A phone number to send a verify code to.
 */
public class PhoneNum {
    String phonenum;
    String type;

    public void setPhonenum(String phonenum) {
        this.phonenum = phonenum;
    }

    public void setType(String type) {
        this.type = type;
    }
}
