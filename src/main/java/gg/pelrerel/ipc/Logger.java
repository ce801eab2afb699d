/*
 * Forwards debug and error messages to Android's Log, but only while the compile-time DEBUG switch
 * is true.
 */
package gg.pelrerel.ipc;

import android.util.Log;

public class Logger {
    /**
     * While false, both methods discard every message.
     */
    private static final boolean DEBUG = false;

    public static void d(String tag, String message) {
        if (DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message, Exception error) {
        if (DEBUG) {
            Log.e(tag, message, error);
        }
    }
}
