/*
 * Mutable new-message alert that names a sender and a receiver by uid.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 新消息提醒
 */
public class MsgNotify {
    /**
     * Both uids are Strings here, while other types in this package hold ids as long, so any
     * conversion is left to callers.
     */
    private String senderUID;
    private String revUID;

    public String getSenderUID() {
        return senderUID;
    }

    public void setSenderUID(String senderUID) {
        this.senderUID = senderUID;
    }

    public String getRevUID() {
        return revUID;
    }

    public void setRevUID(String revUID) {
        this.revUID = revUID;
    }
}
