/*
 * Eagerly created singleton that passes each non-null byte array to UsbDeviceManager's write; a
 * null array is dropped without error.
 */
package com.renbenix.plugin.substitute.channel;

import com.renbenix.plugin.substitute.device.UsbDeviceManager;

/**
 * 通过 USB 串口通道向盒子写命令
 */
public class ChannelWriter {
    private static final ChannelWriter instance = new ChannelWriter();

    public static ChannelWriter getInstance() {
        return instance;
    }

    public void write(byte[] data) {
        if (data != null) {
            UsbDeviceManager.getInstance().write(data);
        }
    }
}
