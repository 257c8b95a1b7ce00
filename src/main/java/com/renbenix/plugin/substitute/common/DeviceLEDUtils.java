/*
 * Switches the camera torch on or off through the host application's camera service. openLED and
 * closeLED both go through setLED, which writes any error to the host log instead of throwing it.
 */
package com.renbenix.plugin.substitute.common;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.renbenix.plugincommon.HostInterfaceManager;

/**
 * 设备补光灯(相机闪光灯)开关
 */
public class DeviceLEDUtils {

    private static void setLED(boolean on) {
        CameraManager cm = (CameraManager) HostInterfaceManager.getHostApplicationItf().getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        try {
            // Only the first listed camera id is set, because the loop returns after it; an empty
            // id list does nothing.
            for (String id : cm.getCameraIdList()) {
                cm.setTorchMode(id, on);
                return;
            }
        } catch (Exception e) {
            HostInterfaceManager.getHostApplicationItf().addlog("LED error:" + e.getMessage());
        }
    }

    public static void openLED() {
        setLED(true);
    }

    public static void closeLED() {
        setLED(false);
    }
}
