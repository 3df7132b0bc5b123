/*
 * Passes error messages to android.util.Log at error level; the private constructor allows only
 * the static call.
 */
package com.termux.shared.logger;

import android.util.Log;

/**
 * Small stand-in for the logger of Termux's termux-shared module: only the calls this app makes.
 */
public final class Logger {

    private Logger() {
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
