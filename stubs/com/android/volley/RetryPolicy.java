/*
 * Stand-in for the library's HTTP client: how long a request waits and how often it is retried.
 */
package com.android.volley;

public interface RetryPolicy {
    int getCurrentTimeout();

    int getCurrentRetryCount();
}
