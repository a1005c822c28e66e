/*
 * Each record method builds a flat map with a type tag and its labelled values, then queues it in
 * PendingEvents under the kind recorder, and nothing is sent until a flush. init only sets the
 * ready flag, and recording never checks that flag.
 */
package app.statistic;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Records counted, labelled and timed events for the back end; ready once initialised.
 */
public class EventRecorder {

    private static final EventRecorder instance = new EventRecorder();
    /**
     * Volatile, so that a flag set by init on one thread is seen by isReady on other threads.
     */
    private static volatile boolean ready;

    public static EventRecorder getInstance() {
        return instance;
    }

    public static void init(Context context, RequestQueue requestQueue, ExecutorService executor) {
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void recordEvent(String eventId, String label) {
        record(eventId, "event", "label", label);
    }

    public static void recordSimple(String eventId) {
        record(eventId, "simple");
    }

    public static void recordEventCount(String eventId, int count) {
        record(eventId, "event_count", "count", count);
    }

    public static void recordCount(String eventId, int count) {
        record(eventId, "duration_count", "count", count);
    }

    public static void recordDuration(String eventId, String label, int seconds, int duration) {
        record(eventId, "duration", "label", label, "seconds", seconds, "duration", duration);
    }

    public static void recordLabelCount(String eventId, String label, int count) {
        record(eventId, "label_count", "label", label, "count", count);
    }

    /**
     * keysAndValues alternates names and values and is read in pairs while two items remain, so a
     * trailing unpaired item is dropped; for example ("label", "a", "count", 3) gives type,
     * label=a and count=3.
     */
    private static void record(String eventId, String type, Object... keysAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put("type", type);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        PendingEvents.add("recorder", eventId, data);
    }

    public void flushPending() {
        PendingEvents.flush();
    }
}
