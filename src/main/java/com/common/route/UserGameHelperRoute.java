package com.common.route;

import com.common.common.ConfigProvider;

import java.util.ArrayList;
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
    private int lastCode = -1;
    private boolean trackerMarked = false;

    public static UserGameHelperRoute getInstance() {
        return instance;
    }

    /**
     * The game hands in its callback once it has started. The first callback tells the tracker so,
     * and the tracker hands on a load state that it kept; a callback that comes after a load state
     * was handed on hears that state at once.
     */
    public void addLoadStateCallback(LoadStateCallback callback) {
        int code;
        boolean first;
        synchronized (this) {
            callbacks.add(callback);
            code = lastCode;
            first = !trackerMarked;
            trackerMarked = true;
        }
        if (code != -1) {
            callback.onLoadState(code);
        } else if (first) {
            ConfigProvider.getOnlineConfigTracker().markLoaded();
        }
    }

    public void removeLoadStateCallback(LoadStateCallback callback) {
        callbacks.remove(callback);
    }

    public void onlineParamLoadStateCallBack(int code) {
        List<LoadStateCallback> listeners;
        synchronized (this) {
            lastCode = code;
            listeners = new ArrayList<>(callbacks);
        }
        for (LoadStateCallback callback : listeners) {
            callback.onLoadState(code);
        }
    }
}
