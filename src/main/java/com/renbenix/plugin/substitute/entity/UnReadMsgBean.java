/*
 * Unread-message count for a friend. The friend id is a write-only boxed Long that may be null,
 * while num is an int that starts at 0.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 未读消息数
 */
public class UnReadMsgBean {
    private Long friendId;
    private int num;

    public void setFriendId(Long friendId) {
        this.friendId = friendId;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
