package app.statistic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Applies the nds_event_filter configuration: {"skip": [event ids], "rename": {event id: new id}}.
 */
public class EventFilter {

    private static final EventFilter instance = new EventFilter();

    private volatile JsonObject config = new JsonObject();

    public static EventFilter getInstance() {
        return instance;
    }

    /**
     * Takes a new configuration, as a JSON object or as a string that holds one.
     */
    public void updateFilter(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        config = element.isJsonPrimitive() ? JsonParser.parseString(element.getAsString()).getAsJsonObject() : element.getAsJsonObject();
    }

    public static boolean shouldSkipEvent(String eventId, Map<String, Object> params) {
        JsonObject config = instance.config;
        return config.has("skip") && config.getAsJsonArray("skip").contains(JsonParser.parseString("\"" + eventId + "\""));
    }

    public static String mapEventId(String eventId, Map<String, Object> params) {
        JsonObject config = instance.config;
        if (config.has("rename") && config.getAsJsonObject("rename").has(eventId)) {
            return config.getAsJsonObject("rename").get(eventId).getAsString();
        }
        return eventId;
    }
}
