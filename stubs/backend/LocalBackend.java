/*
 * Stand-in for the library's back end: a small HTTP server on this machine. It keeps every request
 * it receives (path, query and body, one JSON line each) in memory and in received.jsonl of its
 * data folder, and answers the statistics uploads.
 *
 * Run on its own: java -cp <classes>:<gson jar> backend.LocalBackend <port> <data folder>
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LocalBackend {

    private final HttpServer server;
    private final File dataDir;
    private final List<JsonObject> received = new ArrayList<>();

    public LocalBackend(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        LocalBackend backend = new LocalBackend(Integer.parseInt(args[0]), new File(args[1]));
        backend.start();
        System.out.println("back end at " + backend.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What the server received so far, oldest first. */
    public synchronized List<JsonObject> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        JsonObject request = new JsonObject();
        request.addProperty("method", exchange.getRequestMethod());
        request.addProperty("path", exchange.getRequestURI().getPath());
        request.addProperty("query", exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
        request.addProperty("body", body);
        keep(request);
        reply(exchange, 200, "{\"code\":\"0000\"}");
    }

    private synchronized void keep(JsonObject request) throws IOException {
        received.add(request);
        try (FileWriter writer = new FileWriter(new File(dataDir, "received.jsonl"), true)) {
            writer.write(request + "\n");
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
