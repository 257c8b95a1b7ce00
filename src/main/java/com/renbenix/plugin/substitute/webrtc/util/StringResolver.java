/*
 * Resolves a resource id against the host's Application; it throws NullPointerException while no
 * host interface has been set.
 */
package com.renbenix.plugin.substitute.webrtc.util;

import com.renbenix.plugincommon.HostInterfaceManager;

/**
 * 按资源 id 取字符串(宿主应用的 Context)
 */
public class StringResolver {

    public static String getString(int resId) {
        return HostInterfaceManager.getHostApplicationItf().getApplication().getString(resId);
    }
}
