/*
 * Carries the payload of a call response. On top of the common notification fields, it names the
 * friend who answered and the group call that answer belongs to.
 */
package com.obtenix.qmsdk.notification.impl;

import com.renbenix.common.Notification;

/**
 * Call response (type 4010): tells the other peers of a group call that friendId answered.
 */
public class CallResNotification extends Notification {
    /**
     * Both ids are kept as strings, unlike the numeric senderUid of the base class.
     */
    private String friendId;
    private String groupId;

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
