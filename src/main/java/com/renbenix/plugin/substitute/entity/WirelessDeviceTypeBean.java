/*
 * Holds one wireless device type: its type code, its display name and a count, all set once in the
 * constructor and only read afterwards.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 无线设备类型及数量
 */
public class WirelessDeviceTypeBean {
    private String type;
    private String name;
    private int num;

    public WirelessDeviceTypeBean(String type, String name, int num) {
        this.type = type;
        this.name = name;
        this.num = num;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getNum() {
        return num;
    }
}
