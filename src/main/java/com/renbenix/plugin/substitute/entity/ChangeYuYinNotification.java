/*
 * Notification subclass carrying a single boolean flag, which is false until setFlag is called.
 */
package com.renbenix.plugin.substitute.entity;

import com.renbenix.common.Notification;

/**
 * 通话中切换语音/视频的通知
 */
public class ChangeYuYinNotification extends Notification {
    private boolean flag;

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
