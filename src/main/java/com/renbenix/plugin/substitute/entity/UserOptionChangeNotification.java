/*
 * Notification carrying one read-only int option, which is 0 when deserialization leaves it unset.
 */
package com.renbenix.plugin.substitute.entity;

import com.renbenix.common.Notification;

/**
 * 用户选项变更通知
 */
public class UserOptionChangeNotification extends Notification {
    private int option;

    public int getOption() {
        return option;
    }
}
