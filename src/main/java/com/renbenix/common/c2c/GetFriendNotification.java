/*
 * Wraps a list of FriendInfo in a notification; FriendGETOKNotificationProc reads it back and
 * stores the list when it is present.
 */
package com.renbenix.common.c2c;

import com.renbenix.common.Notification;
import com.renbenix.common.bean.FriendInfo;
import java.util.List;

/**
 * A friend list sent to a peer (notify_type 1028, and 1031 in answer to 1030).
 */
public class GetFriendNotification extends Notification {
    /**
     * Null when the sender included no list.
     */
    List<FriendInfo> friendInfoList;

    public List<FriendInfo> getFriendInfoList() {
        return friendInfoList;
    }

    public void setFriendInfoList(List<FriendInfo> friendInfoList) {
        this.friendInfoList = friendInfoList;
    }
}
