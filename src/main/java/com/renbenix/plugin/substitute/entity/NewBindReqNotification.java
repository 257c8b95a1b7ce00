package com.renbenix.plugin.substitute.entity;

import com.renbenix.common.Notification;

/**
 * 新的绑定请求通知
 */
public class NewBindReqNotification extends Notification {
    private String uid;
    private String phoneNum;
    private String topic;

    public String getUid() {
        return uid;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getTopic() {
        return topic;
    }
}
