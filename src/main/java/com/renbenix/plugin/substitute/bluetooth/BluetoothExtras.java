/*
 * Names the extras key that carries a target device's address.
 */
package com.renbenix.plugin.substitute.bluetooth;

public class BluetoothExtras {
    /** 这里存的是目标的mac地址 */
    public static String deviceAddressKey = "device_address";
}
