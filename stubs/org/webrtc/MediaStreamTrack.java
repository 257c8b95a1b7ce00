// Stand-in for the WebRTC library's org.webrtc.MediaStreamTrack (a native media track, not served by
// a registry). Only the enabled switch, which is all the stand-in engine has.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    public MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
