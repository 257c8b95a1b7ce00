/*
 * Keeps three static slots with plain getters and setters, with no locking and no null checks.
 * Each getter returns null until its setter has run, and a later set replaces the object for every
 * caller.
 */
package com.renbenix.plugincommon;

/**
 * Holds the objects the host hands to the plug-in: the host application, the network access and
 * the WebRTC client. The host sets them before it starts the plug-in's service or activities.
 */
public class HostInterfaceManager {
    /**
     * These fields are static, so there is one value per loaded class, shared by all of the
     * plug-in's code.
     */
    private static HostApplicationItf hostApplicationItf;
    private static HostNetItf hostNetItf;
    private static QMRtcItf qmRtcItf;

    public static HostApplicationItf getHostApplicationItf() {
        return hostApplicationItf;
    }

    public static void setHostApplicationItf(HostApplicationItf itf) {
        hostApplicationItf = itf;
    }

    public static HostNetItf getHostNetItf() {
        return hostNetItf;
    }

    public static void setHostNetItf(HostNetItf itf) {
        hostNetItf = itf;
    }

    public static QMRtcItf getQMRtcItf() {
        return qmRtcItf;
    }

    public static void setQMRtcItf(QMRtcItf itf) {
        qmRtcItf = itf;
    }
}
