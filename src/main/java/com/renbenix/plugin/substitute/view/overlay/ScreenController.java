/*
 * Holds one overlay view and a flag for whether it is attached to the window manager, all in
 * static fields. Every method is synchronized on the class, so the flag and the view change
 * together. hide detaches the view only while it is attached; release also forgets it.
 */
package com.renbenix.plugin.substitute.view.overlay;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Keeps track of the full-screen overlay window drawn over other apps and takes it down. While
 * nothing has put an overlay up, isShowing() is false and hide/release do nothing.
 */
public final class ScreenController {

    private static View overlay;
    private static boolean showing;

    private ScreenController() {
    }

    public static synchronized boolean isShowing() {
        return showing;
    }

    /**
     * Removes the overlay from the screen; it can be shown again until release().
     */
    public static synchronized void hide(Context context) {
        if (overlay != null && showing) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Only reached while showing, so a second hide never asks WindowManager to remove a
            // view that is no longer attached.
            wm.removeView(overlay);
        }
        // Cleared even when there is no view.
        showing = false;
    }

    /**
     * Hides the overlay and drops it.
     */
    public static synchronized void release(Context context) {
        hide(context);
        overlay = null;
    }
}
