/*
 * One callback per registered type, which receives the notification as raw text and parses it
 * itself.
 */
package com.renbenix.plugincommon;

/**
 * Handles one kind of incoming notification; registered per notify_type through
 * HostNetItf.addNotificationProcessor.
 */
public interface NotificationProcessItf {
    void process(String notification);
}
