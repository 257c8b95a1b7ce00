package com.obtenix.qmsdk.common;

/**
 * Another member of a group call, listed in an offer. flag "wait": call it once the caller reports
 * (4010) that it answered; "SENDOFFER" or empty: send it an offer right away.
 */
public class Attendant {
    private long uid;
    private String topic;
    private String name;
    private String flag;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
