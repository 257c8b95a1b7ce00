package com.obtenix.qmsdk.common;

import android.app.Activity;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Measures this app's receive and send rate once a second and posts it to the handler as what 100,
 * obj "Rx:<n>kb/s,Tx:<n>kb/s".
 */
public class NetWorkSpeedUtils {
    private final Activity activity;
    private final Handler handler;
    private Timer timer;
    private long lastRx, lastTx, lastTime;
    private String speed = "Rx:0kb/s,Tx:0kb/s";

    public NetWorkSpeedUtils(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void ShowNetSpeed() {
        int uid = activity.getApplicationInfo().uid;
        lastRx = TrafficStats.getUidRxBytes(uid);
        lastTx = TrafficStats.getUidTxBytes(uid);
        lastTime = System.currentTimeMillis();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                measure();
            }
        }, 1000, 1000);
    }

    private void measure() {
        int uid = activity.getApplicationInfo().uid;
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        long now = System.currentTimeMillis();
        long ms = Math.max(1, now - lastTime);
        // bytes per ms = kB/s; times 8 gives kb/s
        long rxKbps = Math.max(0, rx - lastRx) * 8 / ms;
        long txKbps = Math.max(0, tx - lastTx) * 8 / ms;
        lastRx = rx;
        lastTx = tx;
        lastTime = now;
        speed = "Rx:" + rxKbps + "kb/s,Tx:" + txKbps + "kb/s";
        if (handler != null) {
            Message msg = handler.obtainMessage(100, speed);
            handler.sendMessage(msg);
        }
    }

    public void stopShowNetSpeed() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public String showNetSpeed() {
        return speed;
    }
}
