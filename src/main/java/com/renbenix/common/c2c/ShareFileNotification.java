/*
 * Notification of a shared file: its link plus the sharer's uid and user type. All three are
 * read-only here, since there are no setters.
 */
package com.renbenix.common.c2c;

import com.renbenix.common.Notification;

/**
 * A file shared by another user (notify_type 1008).
 */
public class ShareFileNotification extends Notification {
    String file_url;
    long uid;
    int user_type;

    public String getFile_url() {
        return file_url;
    }

    public long getUid() {
        return uid;
    }

    public int getUser_type() {
        return user_type;
    }
}
