/*
 * Submits each Reporter to one shared cached thread pool, which reuses idle threads and creates
 * new ones when none are free; the returned Future lets a caller wait for the task or cancel it.
 */
package task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the library's background work.
 */
public class TaskExecutor {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static Future<?> submit(Reporter reporter) {
        return executor.submit(reporter);
    }
}
