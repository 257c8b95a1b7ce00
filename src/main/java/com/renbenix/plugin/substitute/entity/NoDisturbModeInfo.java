/*
 * Mutable do-not-disturb setting holding an on/off value and a time window, all stored as Strings.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 免打扰设置
 */
public class NoDisturbModeInfo {
    /**
     * isopen is text rather than a boolean, so callers test it by comparing strings.
     */
    private String isopen;
    /**
     * Start and end are unparsed text; nothing here checks their format or that the start comes
     * before the end.
     */
    private String startTime;
    private String endTime;

    public String getIsopen() {
        return isopen;
    }

    public void setIsopen(String isopen) {
        this.isopen = isopen;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
