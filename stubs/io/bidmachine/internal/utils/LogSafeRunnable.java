/*
 * Stand-in for BidMachine's runnable type that is run through its safe runner.
 */
package io.bidmachine.internal.utils;

public abstract class LogSafeRunnable implements Runnable {
}
