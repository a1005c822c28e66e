package com.common.common.utils;

import com.common.common.ConfigProvider;
import com.common.route.UserGameHelperRoute;
import com.google.gson.Gson;

import app.common.ConfigIntParser;
import app.common.ContextHolder;
import app.common.DateUtil;
import online.torranor.OnlineParamCache;

public class CommonUtils {

    public interface Callback {
        void onSuccess(String paramsJson);

        void onFail(String message);
    }

    /**
     * Answers with the online parameters as JSON once they are loaded, or with the failure.
     */
    public static void requestParams(final Callback callback) {
        final OnlineParamCache cache = ConfigProvider.getOnlineParamCache();
        if (cache.isReady()) {
            callback.onSuccess(new Gson().toJson(cache.getConfigMap()));
            return;
        }
        UserGameHelperRoute.getInstance().addLoadStateCallback(new UserGameHelperRoute.LoadStateCallback() {
            @Override
            public void onLoadState(int code) {
                UserGameHelperRoute.getInstance().removeLoadStateCallback(this);
                if (code == 0) {
                    callback.onFail("online parameters failed to load");
                } else {
                    callback.onSuccess(new Gson().toJson(cache.getConfigMap()));
                }
            }
        });
    }

    /**
     * Whether the app turned on the provider hook, by its manifest meta-data ENABLE_PROVIDER_HOOK;
     * read through the context that ContextHolder holds, so that it works before the start.
     */
    public static boolean isEnabled() {
        return ConfigIntParser.toBoolean(DateUtil.getValue("ENABLE_PROVIDER_HOOK", ContextHolder.getContext()), false);
    }
}
