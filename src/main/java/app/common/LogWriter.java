/*
 * Thin wrappers over android.util.Log that pass each message through String.valueOf, so a null
 * message is logged as the text "null"; log, write and info all log at info level.
 */
package app.common;

import android.util.Log;

/**
 * The library's log.
 */
public class LogWriter {

    private static final String TAG = "COM-LOG";

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void write(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /**
     * The one-argument forms log under the fixed tag COM-LOG, and the two-argument forms use the
     * caller's tag.
     */
    public static void logMessage(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
