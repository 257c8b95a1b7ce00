/*
 * Mutable pairing of a friend id and FriendInfo with a service flag. The id and the info are set
 * independently, so keeping them in step is up to the caller.
 */
package com.renbenix.plugin.substitute.entity;

import com.renbenix.common.bean.FriendInfo;

/**
 * 紧急呼叫好友
 */
public class EmergentFriendBean {
    private long friendId;
    private FriendInfo friendInfo;
    /**
     * service defaults to false for a new instance.
     */
    private boolean service;

    public long getFriendId() {
        return friendId;
    }

    public void setFriendId(long friendId) {
        this.friendId = friendId;
    }

    public FriendInfo getFriendInfo() {
        return friendInfo;
    }

    public void setFriendInfo(FriendInfo friendInfo) {
        this.friendInfo = friendInfo;
    }

    public boolean isService() {
        return service;
    }

    public void setService(boolean service) {
        this.service = service;
    }
}
