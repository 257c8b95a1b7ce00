/*
 * Describes one device reminder and is serializable, so a list of them can travel in
 * RemoteSettingNotification.
 */
package com.renbenix.common.c2c;

import java.io.Serializable;

/**
 * One reminder on the device: name, type (1-4), the week days it repeats on, its delay and period in
 * seconds, "enable"/"disable", and its content (text, or a VoiceInfo as JSON).
 */
public class RemoteTimer implements Serializable {
    String name;
    int type;
    /**
     * The repeat days are one string rather than a set, so sender and receiver must agree on how
     * it is written.
     */
    String weeks;
    /**
     * delay and period are both seconds held as longs; for example, a period of one day is 86400.
     */
    long delay;
    long period;
    /**
     * Stored as the text "enable" or "disable" rather than a boolean, so it must be checked by
     * string equality.
     */
    String enable;
    String mms;

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getWeeks() {
        return weeks;
    }

    public long getDelay() {
        return delay;
    }

    public long getPeriod() {
        return period;
    }

    public String getEnable() {
        return enable;
    }

    public String getMms() {
        return mms;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWeeks(String weeks) {
        this.weeks = weeks;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setMms(String mms) {
        this.mms = mms;
    }
}
