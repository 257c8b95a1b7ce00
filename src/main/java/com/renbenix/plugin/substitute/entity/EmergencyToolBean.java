/*
 * Wireless emergency device record built through the constructor. The id has no setter, so it
 * stays fixed from creation, while type, name and time can change later.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 无线紧急设备(本地 etlist 中保存)
 */
public class EmergencyToolBean {
    /**
     * The id is a String, so comparisons must use equals, not ==.
     */
    private String id;
    private String type;
    private String name;
    /**
     * The time is kept as text in whatever format the caller supplies; nothing here parses it.
     */
    private String time;

    public EmergencyToolBean(String id, String type, String name, String time) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
