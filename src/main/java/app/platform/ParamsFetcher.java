/*
 * Lazily created singleton that asks CommonUtils.requestParams for parameters and relays each
 * success or failure string to the caller's callback after logging it under logTag.
 */
package app.platform;

import app.common.LogWriter;

import com.common.common.utils.CommonUtils;

public class ParamsFetcher {

   public static String logTag = "";

    public interface ResultCallback {
        void onSuccess(String str);
        void onFail(String str);
    }

    private ParamsFetcher() {}

    private static volatile ParamsFetcher instance;

    /**
     * Double-checked locking; the volatile field lets other threads see the fully constructed
     * instance.
     */
    public static ParamsFetcher getInstance() {
        if (instance == null) {
            synchronized (ParamsFetcher.class) {
                if (instance == null) instance = new ParamsFetcher();
            }
        }
        return instance;
    }

    /**
     * Each outcome is logged and then passed to the callback unchanged; nothing is cached, so
     * every call makes a new request.
     */
    public void fetchParams(ResultCallback callback) {
        CommonUtils.requestParams(new CommonUtils.Callback() {
            @Override
            public void onSuccess(String str) {
                LogWriter.write(logTag, "" + str);
                callback.onSuccess(str);
            }

            @Override
            public void onFail(String str) {
                LogWriter.write(logTag, "" + str);
                callback.onFail(str);
            }
        });
    }
}
