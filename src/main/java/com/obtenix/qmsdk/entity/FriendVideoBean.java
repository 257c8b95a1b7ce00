/*
 * Pairs a FriendInfo with a TextView and a WebRTC SurfaceViewRenderer so the three can be passed
 * around as one object. The constructor sets all three references. Each setter replaces one
 * reference and leaves the others alone. Nothing here creates, checks or releases the views; it
 * only stores what it is given.
 */
package com.obtenix.qmsdk.entity;

import android.widget.TextView;

import com.renbenix.common.bean.FriendInfo;

import org.webrtc.SurfaceViewRenderer;

public class FriendVideoBean {
    private FriendInfo friendInfo;
    private TextView textView;
    private SurfaceViewRenderer renderer;

    public FriendVideoBean(FriendInfo friendInfo,TextView textView,SurfaceViewRenderer renderer){
        this.friendInfo = friendInfo;
        this.textView = textView;
        this.renderer = renderer;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public FriendInfo getFriendInfo() {
        return friendInfo;
    }

    public void setFriendInfo(FriendInfo friendInfo) {
        this.friendInfo = friendInfo;
    }

    public SurfaceViewRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(SurfaceViewRenderer renderer) {
        this.renderer = renderer;
    }
}
