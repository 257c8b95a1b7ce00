/*
 * Reads the host application's display label from its package manager and returns it as a string.
 */
package com.renbenix.plugin.substitute.common;

import android.app.Application;

import com.renbenix.plugincommon.HostInterfaceManager;

/**
 * 取宿主应用的信息
 */
public class HostMethodUtils {

    /**
     * 宿主应用的名称
     */
    public static String get_app_name() {
        Application app = HostInterfaceManager.getHostApplicationItf().getApplication();
        return app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
    }
}
