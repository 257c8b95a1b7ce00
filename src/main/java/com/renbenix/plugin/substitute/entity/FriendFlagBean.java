/*
 * Write-only request body for changing a friend's flag; all three numbers read 0 until set.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 好友标志修改请求
 */
public class FriendFlagBean {
    private long friend_id;
    /**
     * flag_type and flag_result are raw ints whose meanings are not defined in this class.
     */
    private int flag_type;
    private int flag_result;

    public void setFriend_id(long friend_id) {
        this.friend_id = friend_id;
    }

    public void setFlag_type(int flag_type) {
        this.flag_type = flag_type;
    }

    public void setFlag_result(int flag_result) {
        this.flag_result = flag_result;
    }
}
