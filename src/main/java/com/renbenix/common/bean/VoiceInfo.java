/*
 * Describes one voice clip as a file path and a whole number of seconds; RemoteTimer can carry
 * one, as JSON, in its content.
 */
package com.renbenix.common.bean;

/**
 * A recorded voice clip: where the file is and how long it plays, in seconds.
 */
public class VoiceInfo {
    String path;
    int time;

    public String getPath() {
        return path;
    }

    public int getTime() {
        return time;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
