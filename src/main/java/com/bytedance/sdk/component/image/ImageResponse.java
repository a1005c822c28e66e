/*
 * Result object a step fills from the request after loading. bind copies the request's key, URL,
 * resource ids, enabled flag, callback and retry count along with the payload, and the
 * four-argument form first records headers and the cache flag. Fields that bind never sets keep
 * their defaults.
 */
package com.bytedance.sdk.component.image;

import androidx.annotation.Nullable;

import com.bytedance.sdk.component.image.ImageResult;
import com.bytedance.sdk.component.image.LoadCallback;

import java.util.Map;

public class ImageResponse<T> implements ImageResult {

    private String url;
    private T data;
    private Map<String, String> headers;
    private boolean useCache;
    private LoadCallback callback;
    private int retryCount;
    private String cacheKey;
    private int placeholderRes;
    private int errorRes;
    private boolean fromCache;

    /**
     * Returns this so creation and binding chain; calling it again overwrites every copied field
     * but leaves headers and fromCache untouched.
     */
    public ImageResponse bind(ImageRequest2 request, T data) {
        this.data = data;
        this.cacheKey = request.getKey();
        this.url = request.getUrl();
        this.placeholderRes = request.getPlaceholderRes();
        this.errorRes = request.getErrorRes();
        // isCacheEnabled reports the request's enabled flag, not its skip-cache options.
        this.useCache = request.isEnabled();
        this.callback = request.getCallback();
        this.retryCount = request.getRetryCount();
        return this;
    }

    public ImageResponse bind(ImageRequest2 request, T data, Map<String, String> headers, boolean fromCache) {
        this.headers = headers;
        this.fromCache = fromCache;
        return bind(request, data);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public T getData() {
        return data;
    }

    @Nullable
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public boolean isCacheEnabled() {
        return useCache;
    }

    @Override
    public LoadCallback getCallback() {
        return callback;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }
}
