/*
 * One process-wide instance, built from the first context passed, owns a single screen lock; later
 * contexts passed to getInst are ignored.
 */
package com.renbenix.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on through a screen wake lock of the application context.
 */
public class WakeLockMgr {

    private static WakeLockMgr inst;

    private final PowerManager.WakeLock wakeLock;

    /**
     * The screen-bright flag is deprecated in the platform, hence the warning suppression.
     */
    @SuppressWarnings("deprecation")
    private WakeLockMgr(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "renbenix:WakeLockMgr");
        // Without reference counting, repeated acquires do not stack, and one release ends them
        // all.
        wakeLock.setReferenceCounted(false);
    }

    public static synchronized WakeLockMgr getInst(Context context) {
        // The null check and the creation share the class lock, so concurrent first calls make
        // only one instance.
        if (inst == null) {
            // A plug-in activity without a proxy may have no application context of its own.
            Context app = context.getApplicationContext();
            inst = new WakeLockMgr(app != null ? app : context);
        }
        return inst;
    }

    /**
     * Wakes the screen and keeps it on for millis ms; 0 only wakes it (the lock is let go at once
     * and the system's own timeout applies). A later call replaces the earlier time.
     */
    public synchronized void showScreen(int millis) {
        if (millis > 0) {
            wakeLock.acquire(millis);
        } else {
            wakeLock.acquire();
            wakeLock.release();
        }
    }
}
