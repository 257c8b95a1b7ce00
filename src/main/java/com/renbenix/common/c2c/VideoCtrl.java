/*
 * Wraps one int command for the other end of a call, on top of the common notification fields.
 */
package com.renbenix.common.c2c;

import com.renbenix.common.Notification;

/**
 * A command to the peer of a running call (notify_type 2002).
 */
public class VideoCtrl extends Notification {
    int cmd;

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }
}
