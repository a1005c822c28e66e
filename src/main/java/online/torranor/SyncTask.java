/*
 * Runs a Callable fetch on a daemon thread named OnlineConfigSync and reports to a SyncListener:
 * onStart first, onRetry after each failed run but the last, and then onSuccess or onFailure.
 * setListener must be called before start, because run calls the listener without a null check.
 * start does nothing while a sync is running; running is cleared in finally, so a later start can
 * sync again.
 */
package online.torranor;

import java.util.concurrent.Callable;

/**
 * Runs the fetch off the main thread; a failed run is retried, up to three runs in all.
 */
public class SyncTask {

    private static final int MAX_RUNS = 3;
    private static final long RETRY_DELAY_MS = 1000L;

    public interface SyncListener {
        void onStart();

        void onRetry(int runCount);

        void onFailure();

        void onSuccess(ConfigResult configResult);
    }

    private final Callable<ConfigResult> fetch;
    private SyncListener listener;
    private volatile int runCount;
    private volatile boolean running;

    public SyncTask(Callable<ConfigResult> fetch) {
        this.fetch = fetch;
    }

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    public int getRunCount() {
        return runCount;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        runCount = 0;
        Thread thread = new Thread(this::run, "OnlineConfigSync");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        listener.onStart();
        try {
            while (true) {
                runCount++;
                try {
                    ConfigResult result = fetch.call();
                    // An exception thrown by onSuccess lands in the catch below too and counts as
                    // a failed run.
                    listener.onSuccess(result);
                    return;
                } catch (Exception e) {
                    OnlineConfigUtils.logInfo("sync run " + runCount + " failed: " + e);
                    // With MAX_RUNS of 3, a fetch that always fails runs three times: runs 1 and 2
                    // call onRetry and wait one second each, and run 3 calls onFailure.
                    if (runCount >= MAX_RUNS) {
                        listener.onFailure();
                        return;
                    }
                    listener.onRetry(runCount);
                    Thread.sleep(RETRY_DELAY_MS);
                }
            }
        } catch (InterruptedException e) {
            listener.onFailure();
        } finally {
            running = false;
        }
    }
}
