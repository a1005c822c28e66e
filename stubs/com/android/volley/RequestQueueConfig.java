/*
 * Stand-in for the library's HTTP client: how a queue is set up.
 */
package com.android.volley;

public class RequestQueueConfig {

    int threadPoolSize = 4;

    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }
}
