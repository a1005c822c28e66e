package app.statistic;

import android.app.Application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.common.TestHost;
import backend.LocalBackend;

/**
 * The local back end for a test, with the library started against it.
 */
public class Backend {

    public final LocalBackend server;
    public final Application app;

    public Backend(String... metaData) throws Exception {
        server = new LocalBackend(0, Files.createTempDirectory("backend").toFile());
        server.start();
        String[] settings = new String[metaData.length + 2];
        settings[0] = "BACKEND_URL";
        settings[1] = server.url();
        System.arraycopy(metaData, 0, settings, 2, metaData.length);
        app = TestHost.start(settings);
    }

    /** Every statistics item that arrived, as "kind name data". */
    public List<String> statistics() {
        List<String> items = new ArrayList<>();
        for (JsonObject request : server.received()) {
            if (request.get("path").getAsString().equals("/statistics")) {
                for (JsonElement e : JsonParser.parseString(request.get("body").getAsString()).getAsJsonObject().getAsJsonArray("events")) {
                    JsonObject item = e.getAsJsonObject();
                    items.add(item.get("kind").getAsString() + " " + item.get("name").getAsString() + " " + item.get("data"));
                }
            }
        }
        return items;
    }

    /** Flushes, then waits until an item that starts with the prefix arrived; returns all that arrived. */
    public List<String> flushAndAwait(String prefix) throws InterruptedException {
        EventUploader.flushUploads();
        for (int i = 0; i < 100; i++) {
            List<String> items = statistics();
            for (String item : items) {
                if (item.startsWith(prefix)) {
                    return items;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + prefix + " in " + statistics());
    }

    public void stop() {
        server.stop();
    }
}
