/*
 * Writes the SDK's log lines under one tag. A debug line is written only while the static mode is
 * ON, which is the default, while error lines are always written.
 */
package com.lorrivia.host.drm;

import android.util.Log;

/**
 * The SDK's logger on android.util.Log. Debug lines follow the mode that LorriviaDrm.setDebugLog
 * sets; errors are always logged.
 */
class Logger {

    public static final String TAG = "LorriviaDrm";

    public enum DebugMode {
        ON,
        OFF
    }

    /**
     * A static field, so one setting covers every caller in the process until it is set again.
     */
    private static DebugMode debugMode = DebugMode.ON;

    public static void setDebugMode(DebugMode mode) {
        debugMode = mode;
    }

    public static void debug(String message) {
        if (debugMode == DebugMode.ON) {
            Log.d(TAG, message);
        }
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void printStackTrace(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
