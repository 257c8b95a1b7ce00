package com.obtenix.qmsdk.common;

import com.renbenix.common.IceServer;
import com.renbenix.common.Notification;

import java.util.LinkedList;
import java.util.List;

/**
 * Call signalling (type 2001): msg is the JSON of an offer, answer, candidate, bye or hangup.
 * iceServers must stay declared here: C2CMessageUtil rewrites it by reflection on this class.
 */
public class WebRtcIIExpNotification extends Notification {
    private String msg;
    private LinkedList<IceServer> iceServers;
    private String name;
    private String topic;
    private List<Attendant> attendants;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public LinkedList<IceServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(LinkedList<IceServer> iceServers) {
        this.iceServers = iceServers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public List<Attendant> getAttendants() {
        return attendants;
    }

    public void setAttendants(List<Attendant> attendants) {
        this.attendants = attendants;
    }
}
