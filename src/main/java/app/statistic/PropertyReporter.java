package app.statistic;

import java.util.Map;

/**
 * Reports the user properties that attributed events carry.
 */
public class PropertyReporter {

    public static void recordProperties(String eventId, Map<String, Object> properties) {
        UserAttributes.put(properties);
        PendingEvents.add("property", eventId, properties);
    }
}
