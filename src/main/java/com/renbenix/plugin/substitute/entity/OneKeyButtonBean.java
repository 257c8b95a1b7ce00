/*
 * Mutable pairing of a FriendInfo with the isokb flag for a one-key button.
 */
package com.renbenix.plugin.substitute.entity;

import com.renbenix.common.bean.FriendInfo;

/**
 * 一键按钮绑定的好友
 */
public class OneKeyButtonBean {
    private FriendInfo friendInfo;
    /**
     * isokb defaults to false. Its getter is named isIsokb because the field name already starts
     * with "is".
     */
    private boolean isokb;

    public FriendInfo getFriendInfo() {
        return friendInfo;
    }

    public void setFriendInfo(FriendInfo friendInfo) {
        this.friendInfo = friendInfo;
    }

    public boolean isIsokb() {
        return isokb;
    }

    public void setIsokb(boolean isokb) {
        this.isokb = isokb;
    }
}
