/*
 * Notification carrying a message type and message data as two read-only raw strings. Both stay
 * null unless deserialization fills them, and nothing here interprets either one.
 */
package com.renbenix.plugin.substitute.entity;

import com.renbenix.common.Notification;

/**
 * 天猫精灵指令
 */
public class TianMaoNotification extends Notification {
    private String msg_type;
    private String msg_data;

    public String getMsg_type() {
        return msg_type;
    }

    public String getMsg_data() {
        return msg_data;
    }
}
