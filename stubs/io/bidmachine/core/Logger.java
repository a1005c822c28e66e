/*
 * Stand-in for BidMachine's logger: writes the throwable to the Android log.
 */
package io.bidmachine.core;

import android.util.Log;

public class Logger {

    public static void w(Throwable throwable) {
        Log.w("BidMachine", throwable);
    }
}
