package app.statistic;

import android.util.Log;

import app.common.LogWriter;

/**
 * Reports the library's caught errors.
 */
public class ErrorReporter {

    public static void report(Throwable throwable) {
        LogWriter.logError("COM-ErrorReporter", Log.getStackTraceString(throwable));
    }
}
