/*
 * Lazily creates one Handler bound to the main looper and returns that same instance to every
 * caller. Each message it handles, whatever its what or payload, sends one heartbeat frame to the
 * box, so the caller's timer decides how often beats go out.
 */
package com.renbenix.plugin.substitute.battery.charging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renbenix.plugin.substitute.bluetooth.FirmwareCommand;
import com.renbenix.plugin.substitute.common.InteractionWithFirmware;
import com.renbenix.util.PreferenceUtil;

/**
 * 宿主定时线程每次触发时向盒子发送一次心跳帧(需已知盒子序列号)
 */
public class HeartbeatHandler {
    private static Handler timerHandler;

    public static synchronized Handler getTimerHandler() {
        if (timerHandler == null) {
            timerHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    String sn = PreferenceUtil.getInstance().getDevSN();
                    // A missing or shorter serial skips the beat silently.
                    if (sn != null && sn.length() >= InteractionWithFirmware.MAX_SERIAL_LEN) {
                        FirmwareCommand.sendBytes(InteractionWithFirmware.makeHeartBeatCmd(sn.getBytes()));
                    }
                }
            };
        }
        return timerHandler;
    }
}
