/*
 * Queues each mark under the kind apm for the next flush; null data becomes an empty object.
 */
package app.statistic;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the app's performance marks.
 */
public class ApmReporter {

    public static void report(String name, Map<String, Object> data) {
        PendingEvents.add("apm", name, data != null ? data : new HashMap<String, Object>());
    }
}
