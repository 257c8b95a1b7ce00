/*
 * Schedules activity.finish() on the UI thread after a quiet period. Each onActivity() cancels the
 * pending task and schedules a new one. shutdown() cancels it and stops the executor for good.
 */
package com.renbenix.plugin.substitute.decoding;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Closes the activity when a scan screen has been left idle, so the camera is not kept running:
 * five minutes after creation or the last onActivity(), unless shutdown() came first.
 */
public final class IdleTimer {

    /**
     * Five minutes, or 300,000 ms: created at 0 and touched at 4 minutes, the activity finishes at
     * 9 minutes.
     */
    static final long IDLE_MILLIS = 5 * 60 * 1000L;

    private final Activity activity;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "scan-idle");
                    // As a daemon thread, it does not by itself keep the JVM running.
                    t.setDaemon(true);
                    return t;
                }
            });
    private ScheduledFuture<?> pending;

    public IdleTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    public synchronized void onActivity() {
        cancel();
        // After shutdown, schedule would throw RejectedExecutionException, so later calls do
        // nothing.
        if (executor.isShutdown()) {
            return;
        }
        pending = executor.schedule(new Runnable() {
            @Override
            public void run() {
                // finish() is posted to the UI thread because this task runs on the executor's
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }, IDLE_MILLIS, TimeUnit.MILLISECONDS);
    }

    public synchronized void shutdown() {
        cancel();
        executor.shutdownNow();
    }

    /**
     * Not synchronized itself, but it is only called from the synchronized methods, which guard
     * pending.
     */
    private void cancel() {
        if (pending != null) {
            pending.cancel(true);
            pending = null;
        }
    }
}
