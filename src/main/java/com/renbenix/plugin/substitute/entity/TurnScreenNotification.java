/*
 * Notification carrying the device rotation as a String, so callers compare or parse it as text;
 * it is null until set.
 */
package com.renbenix.plugin.substitute.entity;

import com.renbenix.common.Notification;

/**
 * 屏幕翻转通知
 */
public class TurnScreenNotification extends Notification {
    private String dev_rotation;

    public String getDev_rotation() {
        return dev_rotation;
    }

    public void setDev_rotation(String dev_rotation) {
        this.dev_rotation = dev_rotation;
    }
}
