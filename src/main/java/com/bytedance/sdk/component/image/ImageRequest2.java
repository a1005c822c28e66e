/*
 * Describes one image load and runs it as a queue of steps on an executor taken from the loader
 * context. The builder collects options, then into or callback constructs the request and starts
 * it at once. The constructor seeds the queue with an initial step, further steps join through
 * enqueue, and a worker thread drains the queue until it empties or the request is canceled.
 * Cancellation or a thrown error becomes a failure step, and results reach the user through a
 * wrapping listener that picks the callback thread and, for a bound view, sets the decoded bitmap.
 */
package com.bytedance.sdk.component.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bytedance.sdk.component.image.ImageCache;
import com.bytedance.sdk.component.image.ImageLoadBuilder;
import com.bytedance.sdk.component.image.ImageLoadListener;
import com.bytedance.sdk.component.image.ImageRequest;
import com.bytedance.sdk.component.image.ImageResult;
import com.bytedance.sdk.component.image.LoadCallback;
import com.bytedance.sdk.component.image.ResultType;
import com.bytedance.sdk.component.image.StepMonitor;
import com.bytedance.sdk.component.image.ThreadMode;
import com.bytedance.sdk.component.image.impl.cache.CacheFactory;
import com.bytedance.sdk.component.image.step.FailureStep;
import com.bytedance.sdk.component.image.step.InitialStep;
import com.bytedance.sdk.component.image.step.RequestStep;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageRequest2 implements ImageRequest {

    private String url;
    private ImageView.ScaleType scaleType;
    private ImageLoadListener listener;
    private Bitmap.Config bitmapConfig;
    private int placeholderRes;
    private int errorRes;
    private ResultType cacheStrategy;
    private boolean skipMemoryCache;
    private boolean skipDiskCache;
    private String key;
    private LoadCallback callback;
    private int retryCount;
    private ImageError error;
    private LoaderContext config;
    private ImageCache loader;
    /**
     * Blocking queue so enqueue and poll may be called from different threads; a poll on the empty
     * queue ends the worker loop.
     */
    private Queue<RequestStep> requestQueue = new LinkedBlockingQueue<>();
    private ThreadMode callbackThread;
    /**
     * Bound to the main looper so view updates and MAIN-mode callbacks run on the UI thread
     * whichever thread builds the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean enabled = true;
    /**
     * Weak so a pending load does not keep the view alive; a collected view simply skips the
     * bitmap update.
     */
    private WeakReference<ImageView> targetView;
    private String tagKey;
    /**
     * Volatile so the worker loop and enqueue read the latest value from any thread.
     */
    private volatile boolean canceled;
    private StepMonitor preset;
    /**
     * Handle of the submitted worker; stays null when there is no context or no executor.
     */
    Future<?> task;
    
    private ImageRequest2(RequestBuilder builder) {
        this.url = builder.url;
        // The user's listener is always wrapped, even when null, so the dispatcher decides the
        // thread and does the null check itself.
        this.listener = new CallbackDispatcher(builder.callback);
        // Wraps the target even when null; get() then returns null and every view-binding path is
        // skipped.
        this.targetView = new WeakReference<>(builder.target);
        this.scaleType = builder.scaleType;
        this.bitmapConfig = builder.bitmapConfig;
        this.placeholderRes = builder.placeholderRes;
        this.errorRes = builder.errorRes;
        // Unset options default to AUTO caching and MAIN callback thread.
        this.cacheStrategy = builder.cacheStrategy == null ? ResultType.AUTO : builder.cacheStrategy;
        this.callbackThread = builder.callbackThread == null ? ThreadMode.MAIN : builder.callbackThread;
        this.preset = builder.listener;
        this.loader = createLoader(builder);
        // Must run after targetView is assigned, because setKey tags the view; a null or empty key
        // leaves both key and tagKey null.
        if (!TextUtils.isEmpty(builder.key)) {
            setKey(builder.key);
            setTagKey(builder.key);
        }
        this.skipMemoryCache = builder.skipMemoryCache;
        this.skipDiskCache = builder.skipDiskCache;
        this.config = builder.config;
        // Every run begins with the initial step; later steps run only if something enqueues them.
        requestQueue.add(new InitialStep());
    }

    /**
     * An explicit preset cache wins; otherwise a non-empty file path gives a file-backed cache,
     * else the default one. For example, preset null and filePath "" fall through to
     * createDefault.
     */
    private ImageCache createLoader(RequestBuilder builder) {
        if (builder.preset != null) {
            return builder.preset;
        }
        if (!TextUtils.isEmpty(builder.filePath)) {
            return CacheFactory.create(new File(builder.filePath));
        } else {
            return CacheFactory.createDefault();
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    public ImageLoadListener getListener() {
        return listener;
    }

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        // the view remembers the key of the request last bound to it
        if (targetView != null && targetView.get() != null) {
            // This tag is what matchesTag later compares against, so a view rebound to a newer
            // request ignores this request's bitmap.
            targetView.get().setTag(1094453505, key);
        }
        this.key = key;
    }

    @Override
    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    @Override
    public int getPlaceholderRes() {
        return placeholderRes;
    }

    @Override
    public int getErrorRes() {
        return errorRes;
    }

    public ResultType getCacheStrategy() {
        return cacheStrategy;
    }

    public boolean isSkipMemoryCache() {
        return skipMemoryCache;
    }

    public boolean isSkipDiskCache() {
        return skipDiskCache;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public LoadCallback getCallback() {
        return callback;
    }

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public ImageError getError() {
        return error;
    }

    public void setError(ImageError error) {
        this.error = error;
    }

    public LoaderContext getConfig() {
        return config;
    }

    public ImageCache getLoader() {
        return loader;
    }

    /**
     * Returns false and drops the step once canceled; otherwise the step joins the tail and runs
     * after those already queued.
     */
    public boolean enqueue(RequestStep chain) {
        return !canceled && requestQueue.add(chain);
    }

    /**
     * Without a context it reports code 1005 through the listener and submits nothing. With one,
     * it submits a worker that polls steps in order, reporting each to the step monitor before and
     * after it runs; a null executor leaves task null. Always returns this so the builder can hand
     * the request back.
     */
    private ImageRequest start() {
        try {
            if (config == null) {
                if (listener != null) {
                    listener.onFailure(1005, "not init !", null);
                }
                return this;
            }
            ExecutorService executor = config.getExecutor();
            if (executor != null) {
                task = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!canceled) {
                                RequestStep interceptor = requestQueue.poll();
                                if (interceptor == null) {
                                    break;
                                }
                                if (preset != null) {
                                    preset.onStepStart(interceptor.getName(), ImageRequest2.this);
                                }
                                interceptor.process(ImageRequest2.this);
                                if (preset != null) {
                                    preset.onStepEnd(interceptor.getName(), ImageRequest2.this);
                                }
                            }
                            // True only when the loop stopped for cancellation rather than an
                            // empty queue; reports code 1003.
                            if (canceled) {
                                dispatchError(1003, "canceled", null);
                            }
                        } catch (Throwable throwable) {
                            dispatchError(2000, throwable.getMessage(), throwable);
                            if (preset != null) {
                                preset.onStepEnd("exception", ImageRequest2.this);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Submission errors such as a rejected task are only logged, and the request is still
            // returned.
            Log.e("ImageRequest", e.getMessage());
        }
        return this;
    }

    /**
     * Runs the failure step synchronously on the current thread, then clears the queue so no
     * leftover step stays queued.
     */
    private void dispatchError(int code, String message, Throwable throwable) {
        new FailureStep(code, message, throwable).process(this);
        requestQueue.clear();
    }

    /**
     * Concatenates the key with the strategy's string form; a null key gives the text null
     * followed by the strategy.
     */
    public String getCacheKey() {
        return getKey() + getCacheStrategy();
    }

    /**
     * Wraps the user listener: on success it may push the bitmap into the bound view, then
     * forwards the result on the thread chosen by callbackThread.
     */
    private class CallbackDispatcher implements ImageLoadListener {

        private ImageLoadListener delegate;

        public CallbackDispatcher(ImageLoadListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onSuccess(final ImageResult response) {
            final ImageView target = targetView.get();
            if (target != null) {
                // Skips RAW results and views whose tag no longer equals this request's key, such
                // as a recycled list item now tagged for another URL.
                if (cacheStrategy != ResultType.RAW && matchesTag(target)) {
                    if (response.getData() instanceof Bitmap) {
                        final Bitmap bitmap = (Bitmap) response.getData();
                        // Posted because onSuccess may arrive on the worker thread, and views may
                        // only be touched on the main thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                target.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            }
            // MAIN posts to the main thread; any other mode calls the delegate directly on
            // whichever thread invoked onSuccess.
            if (callbackThread == ThreadMode.MAIN) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            delegate.onSuccess(response);
                        }
                    }
                });
            } else {
                if (delegate != null) {
                    delegate.onSuccess(response);
                }
            }
        }

        /**
         * Compares with equals, so an untagged view or a null key never matches.
         */
        private boolean matchesTag(ImageView target) {
            if (target == null) {
                return false;
            }
            Object tag = target.getTag(1094453505);
            return tag != null && tag.equals(key);
        }

        /**
         * Same thread rule as onSuccess; failures never touch the view, so errorRes is not applied
         * here.
         */
        @Override
        public void onFailure(final int code, final String message, final Throwable cause) {
            if (callbackThread == ThreadMode.MAIN) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            delegate.onFailure(code, message, cause);
                        }
                    }
                });
            } else {
                if (delegate != null) {
                    delegate.onFailure(code, message, cause);
                }
            }
        }
    }

    /**
     * Collects options; only into and callback build and start a request, so each call to either
     * creates a separate request.
     */
    public static class RequestBuilder implements ImageLoadBuilder {

        private String url;
        private String key;
        private ImageView.ScaleType scaleType;
        private ImageLoadListener callback;
        private Bitmap.Config bitmapConfig;
        private int placeholderRes;
        private int errorRes;
        private ResultType cacheStrategy;
        private ThreadMode callbackThread;
        private boolean skipMemoryCache;
        private boolean skipDiskCache;
        private String filePath;
        private StepMonitor listener;
        private ImageCache preset;
        private ImageView target;
        private LoaderContext config;

        /**
         * The context supplies the executor; a null one makes start report code 1005.
         */
        public RequestBuilder(LoaderContext config) {
            this.config = config;
        }

        public ImageLoadBuilder url(String url) {
            this.url = url;
            return this;
        }

        @Override
        public ImageLoadBuilder key(String key) {
            this.key = key;
            return this;
        }

        @Override
        public ImageLoadBuilder scaleType(ImageView.ScaleType scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        @Override
        public ImageLoadBuilder bitmapConfig(Bitmap.Config config) {
            this.bitmapConfig = config;
            return this;
        }

        @Override
        public ImageLoadBuilder placeholder(int resId) {
            this.placeholderRes = resId;
            return this;
        }

        @Override
        public ImageLoadBuilder error(int resId) {
            this.errorRes = resId;
            return this;
        }

        @Override
        public ImageLoadBuilder cacheStrategy(ResultType strategy) {
            this.cacheStrategy = strategy;
            return this;
        }

        @Override
        public ImageLoadBuilder listener(StepMonitor listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public ImageLoadBuilder skipMemoryCache(boolean skipMemoryCache) {
            this.skipMemoryCache = skipMemoryCache;
            return this;
        }

        @Override
        public ImageLoadBuilder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        @Override
        public ImageRequest callback(final ImageLoadListener callback) {
            this.callback = callback;
            return new ImageRequest2(this).start();
        }

        @Override
        public ImageRequest into(ImageView imageView) {
            this.target = imageView;
            return new ImageRequest2(this).start();
        }
    }
}
