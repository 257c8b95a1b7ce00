package com.renbenix.common.c2c;

import com.renbenix.common.Notification;

/**
 * Asks a device to bind a phone (notify_type 1007), with the code the device showed.
 */
public class BindReqNotification extends Notification {
    String phoneNum;
    String topic;
    String verifycode;

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setVerifycode(String verifycode) {
        this.verifycode = verifycode;
    }
}
