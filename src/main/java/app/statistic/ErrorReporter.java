/*
 * Installs a crash handler and turns throwables into logged stack traces and queued error events.
 */
package app.statistic;

import android.content.Context;
import android.util.Log;

import java.util.Collections;

import app.common.LogWriter;

/**
 * Reports the library's caught errors and the app's crashes to the back end.
 */
public class ErrorReporter {

    public static void init(Context context) {
        // The earlier handler is kept and called last, after the crash is queued and flushed, so a
        // handler set before init still runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            report(throwable);
            PendingEvents.flush();
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    public static void report(Throwable throwable) {
        String stack = Log.getStackTraceString(throwable);
        LogWriter.logError("COM-ErrorReporter", stack);
        // The event is named by the exception's class, such as java.lang.IllegalStateException,
        // and the stack is its only data field.
        PendingEvents.add("error", throwable.getClass().getName(), Collections.singletonMap("stack", stack));
    }
}
