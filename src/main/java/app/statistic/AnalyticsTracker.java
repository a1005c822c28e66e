package app.statistic;

import android.os.Bundle;

import java.util.TreeMap;
import java.util.Map;

/**
 * Reports the analytics events that carry their parameters in a Bundle.
 */
public class AnalyticsTracker {

    public static void logEvent(String name, Bundle params) {
        Map<String, Object> data = new TreeMap<>();
        for (String key : params.keySet()) {
            data.put(key, params.get(key));
        }
        PendingEvents.add("analytics", name, data);
    }
}
