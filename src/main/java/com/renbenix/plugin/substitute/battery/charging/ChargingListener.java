package com.renbenix.plugin.substitute.battery.charging;

import android.content.Context;

/**
 * Callbacks for charge start and stop, and for low and full battery.
 * The box's connection is shown through the device callbacks below (the home screen implements
 * them); the charging names are the same steps under the names the Bluetooth handlers call.
 */
public interface ChargingListener {
    public void onDeviceSearching();
    public void onSearchStopped();
    public void onDeviceConnected();
    public void onDeviceDisconnected();
    public void onDeviceTips(String msg);
    public Context getOwnerContext();

    public default void onChargeStart() { onDeviceSearching(); }
    public default void onChargeStop() { onSearchStopped(); }
    public default void onLowBattery() { onDeviceConnected(); }
    public default void onFullBattery() { onDeviceDisconnected(); }

    /** null hides the message. */
    public default void showMessage(String msg) { onDeviceTips(msg); }

    public default Context getContext() { return getOwnerContext(); }

    /** The box answered with its serial: the search is over ... */
    public default void onChargingState() { onSearchStopped(); }
    /** ... and the box is connected. */
    public default void onCallingState() { onDeviceConnected(); }
    /** The box is not connected. */
    public default void onIdleChargingState() { onDeviceDisconnected(); }
}
