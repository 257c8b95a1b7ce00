/*
 * Base class of every message type. Subclasses add payload fields and inherit the type code,
 * sender id and serial number that are serialized alongside them.
 */
package com.renbenix.common;

import java.io.Serializable;

/**
 * Base of the messages sent peer to peer over MQTT and from the server to a client. Each message is
 * the Gson JSON of its fields: {@code notify_type} picks the processor on the receiving side,
 * {@code senderUid} and {@code serialno} are filled in by the sender just before publishing.
 */
public class Notification implements Serializable {
    /**
     * The fields are package-private and carry no annotations, so subclasses here can reach them
     * and reflection-based JSON mapping uses their names as the JSON keys.
     */
    int notify_type;
    long senderUid;
    long serialno;

    public int getNotify_type() {
        return notify_type;
    }

    public long getSenderUid() {
        return senderUid;
    }

    public long getSerialno() {
        return serialno;
    }

    public void setNotify_type(int notify_type) {
        this.notify_type = notify_type;
    }

    public void setSenderUid(long senderUid) {
        this.senderUid = senderUid;
    }

    public void setSerialno(long serialno) {
        this.serialno = serialno;
    }
}
