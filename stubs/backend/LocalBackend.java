/*
 * Stand-in for the library's back end: a small HTTP server on this machine. It keeps every request
 * it receives (path, query, body and the decoded ENCODE_DATA, one JSON line each) in memory and in
 * received.jsonl of its data folder. It answers, from the files of its data folder:
 * - the statistics uploads (POST /statistics);
 * - the configuration request (ENCODE_DATA, sign and scVer in the query): config.json, with
 *   "{base}" replaced by the server's URL and "requestHash" added; when the request's cache_code
 *   is that hash, only {"cacheEffect": true} with the AB configuration, cache duration and server
 *   version; without config.json, HTTP 500;
 * - the AB callback report (ENCODE_DATA and sign): {"code": the text of callback_code, else "0000"};
 * - the OSS files (GET /oss/NAME): oss/NAME, encrypted with config.json's remoteOssSecretKey when
 *   ossUrlEncryption marks the parameter whose URL it is.
 * Answers other than statistics and OSS files are encrypted as the library decrypts them.
 *
 * Run on its own: java -cp <classes>:<gson jar> backend.LocalBackend <port> <data folder>
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
            JsonObject request = new JsonObject();
            request.addProperty("method", exchange.getRequestMethod());
            request.addProperty("path", path);
            request.addProperty("query", query);
            request.addProperty("body", read(exchange.getRequestBody()));
            String data = queryValue(query, "ENCODE_DATA");
            if (data != null) {
                data = new String(Base64.getUrlDecoder().decode(data), StandardCharsets.UTF_8);
                request.addProperty("data", data);
            }
            keep(request);
            if (path.startsWith("/oss/")) {
                serveOssFile(exchange, path.substring("/oss/".length()));
            } else if (path.equals("/statistics")) {
                reply(exchange, 200, "{\"code\":\"0000\"}");
            } else if (data == null || !sign(data).equals(queryValue(query, "sign"))) {
                reply(exchange, 400, "bad signature");
            } else if (queryValue(query, "scVer") != null) {
                answerConfig(exchange, JsonParser.parseString(data).getAsJsonObject());
            } else {
                File code = new File(dataDir, "callback_code");
                String answer = code.exists() ? new String(Files.readAllBytes(code.toPath()), StandardCharsets.UTF_8).trim() : "0000";
                reply(exchange, 200, encrypt("{\"code\":\"" + answer + "\"}", "0000000000000000"));
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private JsonObject config() throws IOException {
        File file = new File(dataDir, "config.json");
        if (!file.exists()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", url());
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private void answerConfig(HttpExchange exchange, JsonObject request) throws Exception {
        JsonObject config = config();
        if (config == null) {
            reply(exchange, 500, "no configuration");
            return;
        }
        String hash = sign(config.toString());
        JsonObject answer = config;
        if (request.has("cache_code") && hash.equals(request.get("cache_code").getAsString())) {
            answer = new JsonObject();
            answer.addProperty("cacheEffect", true);
            for (String key : new String[]{"abConfig", "cacheDuration", "serverVersion"}) {
                if (config.has(key)) {
                    answer.add(key, config.get(key));
                }
            }
        } else {
            answer.addProperty("requestHash", hash);
        }
        reply(exchange, 200, encrypt(answer.toString(), "0000000000000000"));
    }

    private void serveOssFile(HttpExchange exchange, String name) throws Exception {
        File file = new File(new File(dataDir, "oss"), name);
        if (name.contains("/") || !file.exists()) {
            reply(exchange, 404, "no such file");
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JsonObject config = config();
        if (config != null && config.has("ossUrlEncryption")) {
            for (Map.Entry<String, JsonElement> entry : config.getAsJsonObject("ossUrlEncryption").entrySet()) {
                JsonElement url = config.getAsJsonObject("paramValueMap").get(entry.getKey());
                if (entry.getValue().getAsBoolean() && url != null && url.getAsString().endsWith("/oss/" + name)) {
                    text = encrypt(text, config.get("remoteOssSecretKey").getAsString());
                }
            }
        }
        reply(exchange, 200, text);
    }

    private static String queryValue(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String sign(String data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** AES/CBC with the key padded with '0' to 16 characters and the iv "0000000000000000", in Base64. */
    private static String encrypt(String text, String key) throws Exception {
        String key16 = (key + "0000000000000000").substring(0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key16.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("0000000000000000".getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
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
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
