/*
 * Two static helpers for BidMachine code: runSafely passes the runnable straight to qQBl_2.qQBl,
 * and logException ignores its runnable argument and only writes the throwable as a BidMachine
 * Logger warning.
 */
package app.evsavan;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import io.bidmachine.core.Logger;
import io.bidmachine.internal.utils.LogSafeRunnable;

public final class BidRunnableHelper {
    @CallSuper
    public static void runSafely(LogSafeRunnable runnable) {
        io.bidmachine.utils.qQBl_2.qQBl(runnable);
    }

    @CallSuper
    public static void logException(LogSafeRunnable runnable, @NonNull Throwable th) throws Throwable {
        Logger.w(th);
    }
}
