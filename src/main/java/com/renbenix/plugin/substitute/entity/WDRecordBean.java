/*
 * Mutable wireless-device trigger record. It can be created empty and filled through setters, or
 * built in one step with the four-argument constructor.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 无线设备触发记录
 */
public class WDRecordBean {
    private String id;
    private String name;
    private String type;
    private String time;
    private String wda_detail;

    /**
     * Leaves every field null until the setters fill them.
     */
    public WDRecordBean() {
    }

    /**
     * The arguments go id, name, type, time, which differs from EmergencyToolBean's id, type,
     * name, time. wda_detail is left null here.
     */
    public WDRecordBean(String id, String name, String type, String time) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.time = time;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setWda_detail(String wda_detail) {
        this.wda_detail = wda_detail;
    }
}
