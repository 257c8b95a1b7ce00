/*
 * Notification subclass carrying a topic string. The topic is read-only and stays null unless
 * deserialization fills it.
 */
package com.renbenix.plugin.substitute.entity;

import com.renbenix.common.Notification;

/**
 * 请求远程设置的通知
 */
public class RequestSettingNotification extends Notification {
    private String topic;

    public String getTopic() {
        return topic;
    }
}
