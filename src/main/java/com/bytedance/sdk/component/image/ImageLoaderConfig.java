/*
 * Holds the collaborators a loader needs (caches, executor, request and response handlers, options
 * and a monitor) and hands them out through the LoaderConfig getters. Instances come only from the
 * nested builder, whose values are copied once at build time, so later builder changes do not
 * reach a config already built. Any collaborator the builder never received stays null in the
 * result.
 */
package com.bytedance.sdk.component.image;

import android.content.Context;

import com.bytedance.sdk.component.image.ImageCache;
import com.bytedance.sdk.component.image.ImageFetcher;
import com.bytedance.sdk.component.image.LoaderConfig;
import com.bytedance.sdk.component.image.LoaderOptions;
import com.bytedance.sdk.component.image.MemoryCache;
import com.bytedance.sdk.component.image.RequestHandler;
import com.bytedance.sdk.component.image.ResponseHandler;
import com.bytedance.sdk.component.image.ResultListener;

import java.util.concurrent.ExecutorService;

public class ImageLoaderConfig implements LoaderConfig {

    private MemoryCache cache;
    private ExecutorService executor;
    private ResponseHandler response;
    private LoaderOptions config;
    private ImageFetcher loader;
    private RequestHandler request;
    private ImageCache requestBuilder;
    private ResultListener monitor;

    /**
     * Copies references, not objects, so the builder and the config share the same collaborator
     * instances.
     */
    private ImageLoaderConfig(ConfigBuilder builder) {
        this.cache = builder.cache;
        this.executor = builder.executor;
        this.response = builder.response;
        this.config = builder.config;
        this.loader = builder.loader;
        this.request = builder.request;
        this.requestBuilder = builder.requestBuilder;
        this.monitor = builder.monitor;
    }

    @Override
    public MemoryCache getCache() {
        return cache;
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public ResponseHandler getResponse() {
        return response;
    }

    @Override
    public LoaderOptions getConfig() {
        return config;
    }

    @Override
    public ImageFetcher getLoader() {
        return loader;
    }

    @Override
    public RequestHandler getRequest() {
        return request;
    }

    @Override
    public ResultListener getMonitor() {
        return monitor;
    }

    @Override
    public ImageCache getRequestBuilder() {
        return requestBuilder;
    }

    /**
     * Builds from a fresh builder with nothing set, so each getter of the result returns null; the
     * context argument is not read.
     */
    public static ImageLoaderConfig create(Context context) {
        return new ConfigBuilder().build();

    }

    /**
     * Each setter stores its argument and returns the same builder so calls chain; setting a value
     * twice keeps the last one.
     */
    public static class ConfigBuilder {

        private MemoryCache cache;
        private ExecutorService executor;
        private ResponseHandler response;
        private LoaderOptions config;
        private ImageFetcher loader;
        private RequestHandler request;
        private ImageCache requestBuilder;
        private ResultListener monitor;

        public ConfigBuilder requestBuilder(ImageCache requestBuilder) {
            this.requestBuilder = requestBuilder;
            return this;
        }

        public ConfigBuilder executor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public ConfigBuilder response(ResponseHandler response) {
            this.response = response;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current state, so one builder can
         * produce several independent configs.
         */
        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }
    }
}
