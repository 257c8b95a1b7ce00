/*
 * Adds the signed-out user's uid to the fields of Notification. Only a getter exists, so the value
 * comes from outside and defaults to 0.
 */
package com.renbenix.common.s2c;

import com.renbenix.common.Notification;

/**
 * Sent by the server when an account signs in elsewhere (notify_type 2): who was signed out.
 */
public class KickoffNotification extends Notification {
    long kicked_uid;

    public long getKicked_uid() {
        return kicked_uid;
    }
}
