/*
 * Stand-in for the library's HTTP client: a failed request, with the HTTP status when there was one.
 */
package com.android.volley;

public class VolleyError extends Exception {

    public final int statusCode;

    public VolleyError(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
