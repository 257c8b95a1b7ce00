/*
 * Process-wide mutable statics that host and plug-in read and write directly, without
 * synchronisation.
 */
package com.renbenix.plugincommon;

/**
 * Values shared between host and plug-in.
 */
public class PluginCommon {
    /** "obtenix.device" or "obtenix.phone"; set by the host before the plug-in starts. */
    public static String start_mode;
    public static boolean isLogin = false;
}
