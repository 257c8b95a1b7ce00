/*
 * Accepts any notification and does nothing, for types that need no handling.
 */
package com.renbenix.plugin.substitute.notify;

import com.renbenix.plugincommon.NotificationProcessItf;

/**
 * 空通知处理器，不处理
 */
public class NoOpNotificationProcessor implements NotificationProcessItf {
    @Override
    public void process(String msgInfo) {
        // 不处理的通知类型，直接返回
    }
}
