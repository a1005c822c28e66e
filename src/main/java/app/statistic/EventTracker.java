package app.statistic;

import java.util.HashMap;

/**
 * Keeps the last event that was sent and its properties.
 */
public class EventTracker {

    private static final EventTracker instance = new EventTracker();

    private String lastEvent;
    private HashMap<String, Object> lastProps;

    public static EventTracker getInstance() {
        return instance;
    }

    /**
     * Takes the event as the last one; an event without an id is not accepted.
     */
    public synchronized boolean acceptEvent(String eventId, HashMap<String, Object> params, int... platform) {
        if (eventId == null) {
            return false;
        }
        lastEvent = eventId;
        lastProps = new HashMap<>(params);
        return true;
    }

    public synchronized String getLastEvent() {
        return lastEvent;
    }

    public synchronized HashMap<String, Object> getLastProps() {
        return lastProps;
    }
}
