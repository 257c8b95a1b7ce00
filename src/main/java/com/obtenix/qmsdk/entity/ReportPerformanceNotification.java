/*
 * Notification subtype that carries performance metrics and call identifiers as plain strings.
 * Each field has its own getter and setter, with no parsing, checks or links between the fields.
 */
package com.obtenix.qmsdk.entity;

import com.renbenix.common.Notification;

public class ReportPerformanceNotification extends Notification {
    /**
     * Every value is kept as a String, so numeric metrics such as fps or cpu go in and out
     * unparsed. A field that is never set stays null.
     */
    String net_speed;
    String fps;
    String cpu;
    String packet_loss;
    String groupid;
    String time;
    String call_uid;
    String peer_uid;


    public String getNet_speed() {
        return net_speed;
    }

    public void setNet_speed(String net_speed) {
        this.net_speed = net_speed;
    }

    public String getFps() {
        return fps;
    }

    public void setFps(String fps) {
        this.fps = fps;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getPacket_loss() {
        return packet_loss;
    }

    public void setPacket_loss(String packet_loss) {
        this.packet_loss = packet_loss;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCall_uid() {
        return call_uid;
    }

    public void setCall_uid(String call_uid) {
        this.call_uid = call_uid;
    }

    public String getPeer_uid() {
        return peer_uid;
    }

    public void setPeer_uid(String peer_uid) {
        this.peer_uid = peer_uid;
    }


}
