/*
 * Mutable queue entry that pairs a friend id with that friend's FriendInfo, a position and two
 * status flags. Nothing ties friendId to friendInfo, so callers must set both consistently.
 */
package com.renbenix.plugin.substitute.entity;

import com.renbenix.common.bean.FriendInfo;

/**
 * 紧急呼叫队列中的一项
 */
public class EmergentCallBean {
    /**
     * friendId is held separately from friendInfo, so it stays readable even when friendInfo is
     * null.
     */
    private long friendId;
    private FriendInfo friendInfo;
    /**
     * postion is an int and reads 0 until it is set.
     */
    private int postion;
    /**
     * isonline and iscalled both default to false, so a new entry counts as offline and not yet
     * called.
     */
    private boolean isonline;
    private boolean iscalled;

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

    public int getPostion() {
        return postion;
    }

    public void setPostion(int postion) {
        this.postion = postion;
    }

    public boolean isIsonline() {
        return isonline;
    }

    public void setIsonline(boolean isonline) {
        this.isonline = isonline;
    }

    public boolean isIscalled() {
        return iscalled;
    }

    public void setIscalled(boolean iscalled) {
        this.iscalled = iscalled;
    }
}
