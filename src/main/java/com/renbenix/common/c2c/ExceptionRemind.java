/*
 * Holds one device's no-activity alarm setting and is serializable, so it can travel inside
 * RemoteSettingNotification.
 */
package com.renbenix.common.c2c;

import java.io.Serializable;

/**
 * The no-activity alarm of a device: whether it is on (1) and its period (start and end, in seconds).
 */
public class ExceptionRemind implements Serializable {
    /**
     * An int flag, not a boolean; a key missing from the JSON parses as 0, not 1.
     */
    int isOpen;
    long startTime;
    long endTime;

    public int getIsOpen() {
        return isOpen;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setIsOpen(int isOpen) {
        this.isOpen = isOpen;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
