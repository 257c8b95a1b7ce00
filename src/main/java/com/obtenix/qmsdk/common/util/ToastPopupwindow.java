/*
 * Lazily created singleton that forwards a status code, such as the connection and battery
 * constants below, to App.actionChanged, which posts it to the host Handler as message 4.
 */
package com.obtenix.qmsdk.common.util;

public class ToastPopupwindow {

    public static final int CONNECT = 0;
    public static final int DISCONNECT = 1;
    public static final int BATTERY_STATUS_DISCHARGING = 2;
    public static final int BATTERY_STATUS_CHARGING = 3;
    public static final int LOW_BATTERY = 4;
    public static final int NORMAL = 5;
    public static final int SHOW = 6;
    public static final int DISMISS = -1;
    private static ToastPopupwindow mToastPopupwindow;

    private ToastPopupwindow() {
    }

    public static ToastPopupwindow getInstance() {
        if (mToastPopupwindow == null) {
            mToastPopupwindow = new ToastPopupwindow();
        }
        return mToastPopupwindow;
    }

    public void notify(int action) {
        App.getInst().actionChanged(action);
    }
}
