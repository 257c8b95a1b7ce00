/*
 * Write-only call record: every field has a setter and none has a getter, so app code fills it
 * field by field.
 */
package com.renbenix.plugin.substitute.entity;

/**
 * 视频通话记录
 */
public class VideoCallRecordInfo {
    /**
     * caller_id and called_id are longs that read 0 when not set, so a missing party cannot be
     * told apart from id 0.
     */
    private long caller_id;
    private long called_id;
    private String call_details;
    private String record_file_url;
    private int call_type;
    /**
     * call_duration is an int with no unit stated here. call_start_time is text in whatever format
     * the caller supplies.
     */
    private int call_duration;
    private String call_start_time;

    public void setCaller_id(long caller_id) {
        this.caller_id = caller_id;
    }

    public void setCalled_id(long called_id) {
        this.called_id = called_id;
    }

    public void setCall_details(String call_details) {
        this.call_details = call_details;
    }

    public void setRecord_file_url(String record_file_url) {
        this.record_file_url = record_file_url;
    }

    public void setCall_type(int call_type) {
        this.call_type = call_type;
    }

    public void setCall_duration(int call_duration) {
        this.call_duration = call_duration;
    }

    public void setCall_start_time(String call_start_time) {
        this.call_start_time = call_start_time;
    }
}
