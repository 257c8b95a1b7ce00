/*
 * Plain mutable bean for one history row. Every field is private with a matching getter and
 * setter, nothing is checked or derived, and unset fields read as null for text and 0 for numbers.
 */
package com.renbenix.plugincommon;

/**
 * One entry of the call and message history with a contact (a row of the history table).
 */
public class VideoHistory {
    private String contactid;
    /**
     * The time is kept as free text; no format is parsed or checked here.
     */
    private String time;
    private int duration;
    private String videomessagefile;
    /**
     * The type and the three flag-like fields below are plain ints with no allowed range enforced,
     * so a setter stores any int, for example a readflag of 2.
     */
    private int msg_type;
    private String msg_content;
    private int isownerfirst;
    private int isvideomessage;
    private int readflag;

    public String getContactid() {
        return contactid;
    }

    public void setContactid(String contactid) {
        this.contactid = contactid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getVideomessagefile() {
        return videomessagefile;
    }

    public void setVideomessagefile(String videomessagefile) {
        this.videomessagefile = videomessagefile;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public int getIsownerfirst() {
        return isownerfirst;
    }

    public void setIsownerfirst(int isownerfirst) {
        this.isownerfirst = isownerfirst;
    }

    public int getIsvideomessage() {
        return isvideomessage;
    }

    public void setIsvideomessage(int isvideomessage) {
        this.isvideomessage = isvideomessage;
    }

    public int getReadflag() {
        return readflag;
    }

    public void setReadflag(int readflag) {
        this.readflag = readflag;
    }
}
