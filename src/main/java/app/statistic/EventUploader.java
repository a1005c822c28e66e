package app.statistic;

import android.content.Context;

import com.google.gson.JsonParser;

/**
 * Uploads the events that StatisticHelper sends to the back end.
 */
public class EventUploader {

    public static void initUploader(Context context) {
        PendingEvents.flush();
    }

    public static void uploadEvent(String eventId, String paramsJson) {
        PendingEvents.add("upload", eventId, JsonParser.parseString(paramsJson));
    }

    public static void flushUploads() {
        PendingEvents.flush();
    }
}
