/*
 * Immutable bundle of the audio and video choices for a call, built with one constructor call of
 * nineteen positional arguments and read through its public final fields. Only videoCallEnabled
 * reaches beyond the instance, which makes the type partly global state.
 */
package com.renbenix.plugincommon;

/**
 * Media settings for a call. videoCallEnabled is shared (static): the last parameters created
 * decide it.
 */
public class PeerConnectionParameters {
    /**
     * The constructor overwrites this field, so creating an audio-only set after a video set turns
     * video off for readers of the first set too. It reads false until any set has been created.
     */
    public static boolean videoCallEnabled;
    public final boolean loopback;
    public final boolean tracing;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoMaxBitrate;
    public final String videoCodec;
    public final boolean videoCodecHwAcceleration;
    public final boolean videoFlexfecEnabled;
    public final int audioStartBitrate;
    public final String audioCodec;
    public final boolean noAudioProcessing;
    public final boolean aecDump;
    public final boolean useOpenSLES;
    public final boolean disableBuiltInAEC;
    public final boolean disableBuiltInAGC;
    public final boolean disableBuiltInNS;
    public final boolean enableLevelControl;

    /**
     * Arguments are stored as given with no range or null checks, so the many adjacent booleans
     * must be passed in exactly the declared order; swapping two of them still compiles.
     */
    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                    int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                                    String videoCodec, boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled,
                                    int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                                    boolean aecDump, boolean useOpenSLES, boolean disableBuiltInAEC,
                                    boolean disableBuiltInAGC, boolean disableBuiltInNS, boolean enableLevelControl) {
        PeerConnectionParameters.videoCallEnabled = videoCallEnabled;
        this.loopback = loopback;
        this.tracing = tracing;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoMaxBitrate = videoMaxBitrate;
        this.videoCodec = videoCodec;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
        this.videoFlexfecEnabled = videoFlexfecEnabled;
        this.audioStartBitrate = audioStartBitrate;
        this.audioCodec = audioCodec;
        this.noAudioProcessing = noAudioProcessing;
        this.aecDump = aecDump;
        this.useOpenSLES = useOpenSLES;
        this.disableBuiltInAEC = disableBuiltInAEC;
        this.disableBuiltInAGC = disableBuiltInAGC;
        this.disableBuiltInNS = disableBuiltInNS;
        this.enableLevelControl = enableLevelControl;
    }
}
