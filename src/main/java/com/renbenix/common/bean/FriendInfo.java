/*
 * Describes a contact as the server sends it, with field names that match the JSON keys. It is
 * serializable, so it can travel inside notifications such as the friend-list and
 * friend-management messages.
 */
package com.renbenix.common.bean;

import java.io.Serializable;

/**
 * One contact of the signed-in user as the server lists it (friend_id is the contact's user id, id the
 * relation's own id). {@link #clone()} gives an independent copy, so a listed entry can be changed
 * without touching the shared list.
 */
public class FriendInfo implements Serializable, Cloneable {
    /**
     * Has no setter, so it is only set by deserialization or carried over by clone.
     */
    long id;
    long friend_id;
    String friend_alias_name;
    /**
     * friend_flag, user_type and user_online are plain int codes; a key missing from the JSON
     * leaves them at 0.
     */
    int friend_flag;
    String user_name;
    String user_tel;
    int user_type;
    int user_online;
    String user_photo;
    /**
     * As in UserInfo, the topic that messages to this contact are published on.
     */
    String topic_tome;
    String topic_aboutme;
    String client_version;
    String dev_status;
    String device_serial_num;

    public long getId() {
        return id;
    }

    public long getFriend_id() {
        return friend_id;
    }

    public String getFriend_alias_name() {
        return friend_alias_name;
    }

    public int getFriend_flag() {
        return friend_flag;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_tel() {
        return user_tel;
    }

    public int getUser_type() {
        return user_type;
    }

    public int getUser_online() {
        return user_online;
    }

    public String getUser_photo() {
        return user_photo;
    }

    public String getTopic_tome() {
        return topic_tome;
    }

    public String getTopic_aboutme() {
        return topic_aboutme;
    }

    public String getClient_version() {
        return client_version;
    }

    public String getDev_status() {
        return dev_status;
    }

    public String getDevice_serial_num() {
        return device_serial_num;
    }

    /**
     * Every field except id has a setter, so a caller can build or edit an entry before sending it
     * in a friend-management message.
     */
    public void setFriend_id(long friend_id) {
        this.friend_id = friend_id;
    }

    public void setFriend_alias_name(String friend_alias_name) {
        this.friend_alias_name = friend_alias_name;
    }

    public void setFriend_flag(int friend_flag) {
        this.friend_flag = friend_flag;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setUser_tel(String user_tel) {
        this.user_tel = user_tel;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }

    public void setUser_online(int user_online) {
        this.user_online = user_online;
    }

    public void setUser_photo(String user_photo) {
        this.user_photo = user_photo;
    }

    public void setTopic_tome(String topic_tome) {
        this.topic_tome = topic_tome;
    }

    public void setTopic_aboutme(String topic_aboutme) {
        this.topic_aboutme = topic_aboutme;
    }

    public void setClient_version(String client_version) {
        this.client_version = client_version;
    }

    public void setDev_status(String dev_status) {
        this.dev_status = dev_status;
    }

    public void setDevice_serial_num(String device_serial_num) {
        this.device_serial_num = device_serial_num;
    }

    @Override
    public FriendInfo clone() {
        // super.clone copies every field, which gives a full copy because all fields are
        // primitives or immutable strings. The class declares Cloneable, so the exception cannot
        // occur, and the AssertionError only guards that assumption.
        try {
            return (FriendInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
