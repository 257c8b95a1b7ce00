package com.renbenix.plugin.substitute.battery.charging;

import android.content.Context;

/**
 * Callbacks for charge start and stop, and for low and full battery.
 */
public interface ChargingListener {
    public void onChargeStart();
    public void onChargeStop();
    public void onLowBattery();
    public void onFullBattery();

    public void showMessage(String msg);

    public Context getContext();
}
