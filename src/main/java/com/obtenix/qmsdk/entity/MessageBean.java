package com.obtenix.qmsdk.entity;

import android.graphics.Bitmap;

import java.io.File;

/**
 * One chat message to send: msg_type 1 text, 2 voice, 3 photo; token is the peer's topic.
 */
public class MessageBean {
    private long uid;
    private int msg_type;
    private String token;
    private String msg_content;
    private File voice_file;
    private int voice_time;
    private Bitmap share_pic;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public File getVoice_file() {
        return voice_file;
    }

    public void setVoice_file(File voice_file) {
        this.voice_file = voice_file;
    }

    public int getVoice_time() {
        return voice_time;
    }

    public void setVoice_time(int voice_time) {
        this.voice_time = voice_time;
    }

    public Bitmap getShare_pic() {
        return share_pic;
    }

    public void setShare_pic(Bitmap share_pic) {
        this.share_pic = share_pic;
    }
}
