/*
 * Carries a bind or add-friend request as a notification whose extra fields are all strings, uid
 * included.
 */
package com.renbenix.common.c2c;

import com.renbenix.common.Notification;

/**
 * Asks a device to bind a phone or add it as a friend (notify_type 1007): the requester's phone
 * number (or its user id), the topic to answer on (1009 bound, 1010 failed) and the code the device
 * showed.
 */
public class BindReqNotification extends Notification {
    /**
     * A string, unlike the numeric senderUid; either uid or phoneNum identifies the requester.
     */
    String uid;
    String phoneNum;
    /**
     * Names where the device must publish its answer, so the reply reaches the requester on the
     * topic it chose.
     */
    String topic;
    String verifycode;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getVerifycode() {
        return verifycode;
    }

    public void setVerifycode(String verifycode) {
        this.verifycode = verifycode;
    }
}
