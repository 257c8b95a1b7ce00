/*
 * Singleton that reports the box Bluetooth service state by delegating to DeviceStateManager; it
 * keeps no state of its own.
 */
package com.renbenix.plugin.substitute.device.bluetooth;

import com.renbenix.plugin.substitute.bluetooth.DeviceStateManager;

/**
 * 盒子蓝牙服务的连接状态(3 = 已连接),取自 DeviceStateManager
 */
public class ServiceStateManager {
    private static final ServiceStateManager instance = new ServiceStateManager();

    public static ServiceStateManager getInstance() {
        return instance;
    }

    public int getState() {
        // The state is read fresh on every call and is never cached here.
        return DeviceStateManager.getInstance().getState();
    }
}
