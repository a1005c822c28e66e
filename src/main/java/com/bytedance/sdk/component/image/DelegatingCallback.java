/*
 * Forwards each result string to the wrapped listener, and silently drops it when that listener is
 * null.
 */
package com.bytedance.sdk.component.image;

import com.bytedance.sdk.component.image.ResultListener;

public class DelegatingCallback implements ResultListener {

    private ResultListener delegate;

    public DelegatingCallback(ResultListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onResult(String json) {
        if (delegate != null) {
            delegate.onResult(json);
        }
    }
}
