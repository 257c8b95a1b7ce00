/*
 * Holds one chat message as JSON maps it, with sender and receiver as numeric user ids, and is
 * Serializable like the other beans.
 */
package com.renbenix.common.bean;

import java.io.Serializable;

/**
 * A message between two users: its type, text (or file link), title and tag, and the time it was sent
 * as "yyyy-MM-dd HH:mm:ss".
 */
public class MsgInfo implements Serializable {
    long sender_uid;
    long receiver_uid;
    int msg_type;
    String msg_content;
    /**
     * msg_title has a getter but no setter, so it is only filled from JSON.
     */
    String msg_title;
    String msg_tag;
    /**
     * Kept as text and not parsed. Because the format is fixed-width and starts with the year,
     * comparing two values as strings orders them by time; for example, "2023-01-02 09:00:00"
     * sorts before "2023-01-10 08:00:00".
     */
    String time;

    public long getSender_uid() {
        return sender_uid;
    }

    public long getReceiver_uid() {
        return receiver_uid;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public String getMsg_title() {
        return msg_title;
    }

    public String getMsg_tag() {
        return msg_tag;
    }

    public String getTime() {
        return time;
    }

    public void setSender_uid(long sender_uid) {
        this.sender_uid = sender_uid;
    }

    public void setReceiver_uid(long receiver_uid) {
        this.receiver_uid = receiver_uid;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setMsg_tag(String msg_tag) {
        this.msg_tag = msg_tag;
    }
}
