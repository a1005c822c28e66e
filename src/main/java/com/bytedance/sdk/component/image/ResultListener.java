package com.bytedance.sdk.component.image;

/**
 * Receives the result of a load as JSON.
 */
public interface ResultListener {
    void onResult(String json);
}
