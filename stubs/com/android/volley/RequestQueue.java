/*
 * Stand-in for the library's HTTP client: runs each added request over HttpURLConnection on the
 * queue's threads, retrying it as its policy says, and delivers the response or the error to its
 * listeners on that thread.
 */
package com.android.volley;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests start as soon as add is called, and each response or error reaches its listener on a
 * pool thread. Volley, by contrast, runs nothing until start() is called, keeps a cache
 * dispatcher, and posts each delivery to the main thread.
 */
public class RequestQueue {

    private final ExecutorService executor;
    private volatile int priority = Thread.NORM_PRIORITY;

    public RequestQueue(RequestQueueConfig config) {
        executor = Executors.newFixedThreadPool(config.threadPoolSize, runnable -> {
            Thread thread = new Thread(runnable, "volley");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void setThreadPriority(ThreadPriorityEnum threadPriority) {
        priority = threadPriority.javaPriority;
    }

    public <T> Request<T> add(Request<T> request) {
        executor.execute(() -> {
            Thread.currentThread().setPriority(priority);
            perform(request);
        });
        return request;
    }

    private <T> void perform(Request<T> request) {
        VolleyError error = null;
        for (int attempt = 0; attempt <= request.getRetryPolicy().getCurrentRetryCount(); attempt++) {
            try {
                byte[] data = execute(request);
                request.deliverResponse(request.parseResponse(data));
                return;
            } catch (VolleyError e) {
                error = e;
            }
        }
        request.deliverError(error);
    }

    private byte[] execute(Request<?> request) throws VolleyError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            int timeout = request.getRetryPolicy().getCurrentTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(request.shouldCache());
            connection.setRequestMethod(request.getMethod() == Request.Method.POST ? "POST" : "GET");
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new VolleyError("HTTP " + status, status, null);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new VolleyError(e.getMessage(), 0, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
