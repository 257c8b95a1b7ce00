/*
 * Extends Notification with the user's uid and the new status as an int. Both fields have getters
 * only and read 0 until they are filled.
 */
package com.renbenix.common.s2c;

import com.renbenix.common.Notification;

/**
 * Sent by the server when a user goes on- or offline (notify_type 3).
 */
public class UserStatusChangedNotify extends Notification {
    long uid;
    int newstatus;

    public long getUid() {
        return uid;
    }

    public int getNewstatus() {
        return newstatus;
    }
}
