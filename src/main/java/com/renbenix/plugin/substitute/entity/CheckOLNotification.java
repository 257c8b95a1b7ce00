/*
 * Mutable notification payload for an online check. Every field has a plain getter and setter with
 * no validation, so any value, including null, is stored exactly as given.
 */
package com.renbenix.plugin.substitute.entity;

import com.renbenix.common.Notification;

/**
 * 在线检查通知(1012/1013)
 */
public class CheckOLNotification extends Notification {
    /**
     * The uid is a primitive long, so it reads 0 until it is set.
     */
    private long uid;
    private String topic_tome;
    private String topic_aboutme;
    /**
     * Device status and client version are kept as text, so nothing here compares them
     * numerically.
     */
    private String dev_status;
    private String client_version;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getTopic_tome() {
        return topic_tome;
    }

    public void setTopic_tome(String topic_tome) {
        this.topic_tome = topic_tome;
    }

    public String getTopic_aboutme() {
        return topic_aboutme;
    }

    public void setTopic_aboutme(String topic_aboutme) {
        this.topic_aboutme = topic_aboutme;
    }

    public String getDev_status() {
        return dev_status;
    }

    public void setDev_status(String dev_status) {
        this.dev_status = dev_status;
    }

    public String getClient_version() {
        return client_version;
    }

    public void setClient_version(String client_version) {
        this.client_version = client_version;
    }
}
