/*
 * Write-only location report. Latitude and longitude are Strings, so the caller chooses their text
 * format and precision before setting them.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 位置上报
 */
public class UserLocationInfo {
    private String latitude_value;
    private String longitude_value;

    public void setLatitude_value(String latitude_value) {
        this.latitude_value = latitude_value;
    }

    public void setLongitude_value(String longitude_value) {
        this.longitude_value = longitude_value;
    }
}
