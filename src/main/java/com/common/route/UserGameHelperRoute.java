package com.common.route;

import com.common.common.ConfigProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the load state of the online parameters on to the game: 0 failed, 1 from the cache,
 * 2 from the server.
 */
public class UserGameHelperRoute {

    public interface LoadStateCallback {
        void onLoadState(int code);
    }

    private static final UserGameHelperRoute instance = new UserGameHelperRoute();

    private final List<LoadStateCallback> callbacks = new CopyOnWriteArrayList<>();

    public static UserGameHelperRoute getInstance() {
        return instance;
    }

    /**
     * The game hands in its callback once it has started; a load state reached before is handed
     * on at once.
     */
    public void addLoadStateCallback(LoadStateCallback callback) {
        callbacks.add(callback);
        ConfigProvider.getOnlineConfigTracker().markLoaded();
    }

    public void removeLoadStateCallback(LoadStateCallback callback) {
        callbacks.remove(callback);
    }

    public void onlineParamLoadStateCallBack(int code) {
        for (LoadStateCallback callback : callbacks) {
            callback.onLoadState(code);
        }
    }
}
