package app.statistic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Map;

import app.common.LogWriter;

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
     * Takes a new configuration, as a JSON object or as a string that holds one. Anything else,
     * such as the URL of an OSS file that will hold it, leaves the configuration as it is.
     */
    public void updateFilter(JsonElement element) {
        try {
            JsonElement parsed = element != null && element.isJsonPrimitive() ? JsonParser.parseString(element.getAsString()) : element;
            if (parsed != null && parsed.isJsonObject()) {
                config = parsed.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            LogWriter.warn("COM-EventFilter", "not a filter: " + element);
        }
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
