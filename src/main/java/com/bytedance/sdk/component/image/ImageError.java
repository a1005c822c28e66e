/*
 * Carries a failure as a numeric code, a message and an optional underlying throwable, all fixed
 * at construction and exposed read-only.
 */
package com.bytedance.sdk.component.image;

import androidx.annotation.Nullable;

public class ImageError {

    private int code;
    private String message;
    private Throwable cause;

    public ImageError(int code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Nullable
    public Throwable getCause() {
        return cause;
    }

}
