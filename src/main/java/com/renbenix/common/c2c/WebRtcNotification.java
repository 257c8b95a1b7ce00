/*
 * Carries a signalling payload as one opaque string; it has no setter.
 */
package com.renbenix.common.c2c;

import com.renbenix.common.Notification;

/**
 * A WebRTC signalling message from a peer (notify_type 1011).
 */
public class WebRtcNotification extends Notification {
    String msg;

    public String getMsg() {
        return msg;
    }
}
