/*
 * Write-only request to bind a phone number. The uid, number and type are all free-text Strings,
 * each null until set.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 绑定手机号请求
 */
public class NewPhoneNum {
    private String uid;
    private String phonenum;
    private String type;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPhonenum(String phonenum) {
        this.phonenum = phonenum;
    }

    public void setType(String type) {
        this.type = type;
    }
}
