package com.obtenix.qmsdk.apprtc;

import android.content.Context;
import android.media.AudioManager;

import com.renbenix.plugincommon.HostInterfaceManager;
import com.obtenix.qmsdk.common.util.App;

/**
 * Media switches of the running call, kept in App (global "RTCConnection") from initCall until the
 * call ends. Video goes to the host's RTC engine; the audio switches go to the platform AudioManager.
 */
public class RTCConnection {
    private int captureWidth, captureHeight, captureFps;
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private boolean localAudioEnabled = true;

    /**
     * Null when no call was set up.
     */
    public static RTCConnection getInstance() {
        return App.getInst().getPeerConnectionClient();
    }

    public void changeCaptureFormat(int width, int height, int fps) {
        captureWidth = width;
        captureHeight = height;
        captureFps = fps;
        HostInterfaceManager.getHostApplicationItf().addlog("changeCaptureFormat:" + width + "x" + height + "@" + fps);
    }

    public void setVideoEnabled(boolean enable) {
        videoEnabled = enable;
        if (HostInterfaceManager.getQMRtcItf() != null) {
            HostInterfaceManager.getQMRtcItf().setVideoEnabled(enable);
        }
    }

    /**
     * Mutes or unmutes what the peers say (the voice-call stream).
     */
    public void setAudioEnabled(boolean enable) {
        audioEnabled = enable;
        audioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                enable ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
    }

    /**
     * Mutes or unmutes the microphone.
     */
    public void setLocalAudioEnabled(boolean enable) {
        localAudioEnabled = enable;
        audioManager().setMicrophoneMute(!enable);
    }

    private AudioManager audioManager() {
        return (AudioManager) HostInterfaceManager.getHostApplicationItf().getApplication().getSystemService(Context.AUDIO_SERVICE);
    }
}
