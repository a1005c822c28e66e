/*
 * add wraps each item with its kind, name, data and a timestamp, and appends it to one shared
 * array under the class lock. flush swaps that array out and posts it as JSON through the shared
 * Volley queue. On a failed upload, the batch is put back ahead of anything added in the meantime,
 * so the order of items is kept. flush reads AppContext, so the context must be set before it
 * runs.
 */
package app.statistic;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import app.common.LogWriter;
import core.AppContext;

/**
 * What the reporters queue for the back end, each item marked with its kind. A flush sends all
 * that waits in one upload to the back end's /statistics; a failed upload queues it again.
 */
class PendingEvents {

    private static JsonArray pending = new JsonArray();

    static void add(String kind, String name, Object data) {
        JsonObject item = new JsonObject();
        item.addProperty("kind", kind);
        item.addProperty("name", name);
        // Data that is already JSON is kept as it is, while maps and other objects are turned into
        // a JSON tree with Gson.
        item.add("data", data instanceof JsonElement ? (JsonElement) data : new Gson().toJsonTree(data));
        item.addProperty("time", System.currentTimeMillis());
        synchronized (PendingEvents.class) {
            pending.add(item);
        }
    }

    static void flush() {
        final JsonArray batch;
        synchronized (PendingEvents.class) {
            if (pending.isEmpty()) {
                return;
            }
            // The array is swapped rather than copied, so items added during the upload go to a
            // fresh array and the batch belongs to this request alone.
            batch = pending;
            pending = new JsonArray();
        }
        Context context = AppContext.getContext();
        final JsonObject upload = new JsonObject();
        upload.addProperty("app", context.getPackageName());
        upload.add("events", batch);
        StringRequest request = new StringRequest(Request.Method.POST, AppContext.getBackendUrl() + "/statistics", null, error -> {
            LogWriter.warn("COM-PendingEvents", "upload failed: " + error.getMessage());
            synchronized (PendingEvents.class) {
                batch.addAll(pending);
                pending = batch;
            }
        }) {
            @Override
            public byte[] getBody() {
                return upload.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=UTF-8";
            }
        };
        VolleySingleton.getInstance(context).getRequestQueue().add(request);
    }
}
