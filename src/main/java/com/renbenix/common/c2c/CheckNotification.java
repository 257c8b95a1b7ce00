/*
 * Carries a keep-alive check or its answer; the answering side fills in its uid and topics, so the
 * checker learns where to reach it.
 */
package com.renbenix.common.c2c;

import com.renbenix.common.Notification;

/**
 * A keep-alive check (1104) and its answer (1105): who answers and its topics (the online probe
 * 1012 and its reply 1013 travel as entity.CheckOLNotification).
 */
public class CheckNotification extends Notification {
    long uid;
    String topic_tome;
    String topic_aboutme;
    /**
     * topic_aboutme and dev_status have getters but no setters, so they only come from parsed
     * JSON.
     */
    String dev_status;

    public long getUid() {
        return uid;
    }

    public String getTopic_tome() {
        return topic_tome;
    }

    public String getTopic_aboutme() {
        return topic_aboutme;
    }

    public String getDev_status() {
        return dev_status;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setTopic_tome(String topic_tome) {
        this.topic_tome = topic_tome;
    }
}
