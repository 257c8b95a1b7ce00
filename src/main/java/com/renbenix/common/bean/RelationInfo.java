/*
 * Builds the body of a relation change request. It has only setters, so its fields are read by
 * reflection when it is turned into JSON.
 */
package com.renbenix.common.bean;

/**
 * The relation to add, delete or modify: the friend's user id, the alias to show and a flag.
 */
public class RelationInfo {
    long friend_id;
    String friend_alias_name;
    int flag;

    public void setFriend_id(long friend_id) {
        this.friend_id = friend_id;
    }

    public void setFriend_alias_name(String friend_alias_name) {
        this.friend_alias_name = friend_alias_name;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
