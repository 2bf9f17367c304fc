package com.garbevia.tools.logger;

import android.util.Log;

/**
 * Logs the device library's messages and errors under one tag.
 */
public class Logger {
    private static final String TAG = "FCSDevices";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, throwable.toString(), throwable);
    }
}
