/*
 * A write-only bean that addresses one user by uid. uid and msg_type default to 0 and the strings
 * to null until they are set. app_platform_type is held as a string, not a number.
 */
package com.renbenix.common.c2s;

/**
 * A message the server forwards to a user.
 */
public class UserMsg {
    long uid;
    int msg_type;
    String msginfo;
    String app_platform_type;

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public void setMsginfo(String msginfo) {
        this.msginfo = msginfo;
    }

    public void setApp_platform_type(String app_platform_type) {
        this.app_platform_type = app_platform_type;
    }
}
