/*
 * Stand-in for BidMachine's safe runner: runs the runnable and logs what it throws.
 */
package io.bidmachine.utils;

import io.bidmachine.core.Logger;

public class qQBl_2 {

    public static void qQBl(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable throwable) {
            Logger.w(throwable);
        }
    }
}
