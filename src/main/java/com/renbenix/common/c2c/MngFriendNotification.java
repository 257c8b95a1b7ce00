/*
 * Carries the single FriendInfo that a friend add, delete or modify request applies to; the
 * notification type tells the receiver which action to take.
 */
package com.renbenix.common.c2c;

import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;

/**
 * Asks a device to add (1025), delete (1026) or modify (1027) one friend.
 */
public class MngFriendNotification extends Notification {
    FriendInfo friendInfo;

    public FriendInfo getFriendInfo() {
        return friendInfo;
    }

    public void setFriendInfo(FriendInfo friendInfo) {
        this.friendInfo = friendInfo;
    }
}
