package app.statistic;

import android.app.Application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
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

    public final File dataDir;

    public Backend(String... metaData) throws Exception {
        this(Files.createTempDirectory("backend").toFile(), metaData);
    }

    /** A back end that answers from the files of dataDir. */
    public Backend(File dataDir, String... metaData) throws Exception {
        this.dataDir = dataDir;
        server = new LocalBackend(0, dataDir);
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

    /** Waits up to 10 s for the condition. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The requests that arrived at the path. */
    public List<JsonObject> requests(String path) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject request : server.received()) {
            if (request.get("path").getAsString().equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    public void stop() {
        server.stop();
    }
}
