/*
 * Stand-in for the throwable helper that the app's build bundled under several package names (the
 * desugar runtime's job): one class, the members the plug-in calls.
 */
package com.compat.throwable.trace.internal.helper.util;

import android.util.Log;

import java.io.PrintWriter;

public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }

    public static void report(Throwable throwable) {
        log(throwable);
    }

    public static void writeStackTrace(Throwable throwable, PrintWriter writer) {
        throwable.printStackTrace(writer);
    }
}
