/*
 * Base click listener that drops a click arriving within 800 ms of the last accepted one and
 * passes every other click to onlyClick.
 */
package com.renbenix.plugin.substitute.common;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止连续点击:两次点击间隔不足 MIN_INTERVAL 毫秒时忽略后一次
 */
public abstract class OnlyClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 800;
    // The first click has none before it: it passes however soon after boot it comes.
    private long lastClickTime = -MIN_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Ignored clicks leave lastClickTime unchanged, so clicks at 1000, 1500 and 1900 ms pass,
        // drop and pass.
        if (now - lastClickTime < MIN_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onlyClick(v);
    }

    protected abstract void onlyClick(View v);
}
