/*
 * Writes error-level log messages under one fixed tag, printing "null" for a null message, only
 * while isDebug is true.
 */
package com.renbenix.plugin.substitute.common;

import android.util.Log;

public class L {
    private static final String TAG = "debug";
    private static boolean isDebug = false;

    public static void e(String msg) {
        if (isDebug) {
            if (msg == null) {
                Log.e(TAG, "null");
            } else {
                Log.e(TAG, msg);
            }
        }
    }
}
