/*
 * Forwards analytics events from the rest of the app to an AppsFlyerProvider, which is looked up
 * lazily from the service registry and cached in a static field. Every reporting method first
 * checks the static initialized flag, which only initSdk sets. Until that flag is set, the method
 * drops the event and writes a debug log. StatisticHelper.initReporters is where initSdk is
 * called. After passing that check, each method fetches the provider and skips the call when the
 * registry returned none.
 */
package app.statistic;

import android.app.Application;
import android.content.Context;

import app.common.LogWriter;

import com.common.route.statistic.af.AppsFlyerProvider;

import java.util.Map;

/**
 * AppsFlyer上报
 */

public class AppsFlyerReporter {
    /**
     * Never reset once set, so the check stays open for the life of the process.
     */
    private static boolean initialized = false;
    private static AppsFlyerProvider provider;

    private static AppsFlyerProvider getProvider() {
        // A null lookup result is not cached, so the registry is queried again on each later call
        // until it returns a provider.
        if (null == provider) {
            provider = Services.Registry.getInstance().get(AppsFlyerProvider.class);
        }
        return provider;
    }

    //############################
    // 上层调用的方法
    //############################

    /**
     * 和应用内广告点击度结合
     * @param pEventName eventName
     * @param pLevel eventCount
     */
    public static void reportAdClickCount(Context context, String pEventName, int pLevel) {
        if (!isInitialized()) {
            logDebug("Appsflyer 未初始化，不入库事件");
            return;
        }

        logDebug("上报广告点击次数事件集 eventName:" + pEventName + " pLevel:" + pLevel);
        // Builds the name as event and level joined by an underscore, e.g. "ad_click" with level 3
        // becomes "ad_click_3"; reportEventName then runs the initialization check again.
        reportEventName(pEventName + "_" + pLevel);
    }

    /**
     * 上报在线时长等级
     * @param pLevel level
     */
    public static void reportOnlineTimeLevel(int pLevel) {
        if (!isInitialized()) {
            logDebug("Appsflyer 未初始化，不入库事件");
            return;
        }

        logDebug("上报在线时长等级 level:" + pLevel);
        AppsFlyerProvider provider = getProvider();
        if (provider != null) {
            provider.onEventOnLineTimeNum(pLevel);
        }
    }

    /**
     * 上报事件及属性
     * @param pEventName eventName
     * @param pMap map参数
     */
    public static void reportEventMap(String pEventName, Map<String, Object> pMap) {
        if (!isInitialized()) {
            logDebug("Appsflyer 未初始化，不入库事件");
            return;
        }

        // pMap must be non-null, since toString is called on it here.
        logDebug(pEventName + " map:" + pMap.toString());
        AppsFlyerProvider provider = getProvider();
        if (null != provider) {
            // Uses the global application context, not a caller-supplied one.
            provider.onEvent(core.AppContext.getContext(), pEventName, pMap);
        }
    }

    /**
     * 上报留存数
     * @param pContext context
     */
    public static void reportNextDayStart(Context pContext) {
        if (!isInitialized()) {
            logDebug("Appsflyer 未初始化，不入库事件");
            return;
        }

        logDebug("");
        AppsFlyerProvider provider = getProvider();
        if (provider != null) {
            // Unlike reportEventMap, this passes on the caller's context.
            provider.onEventNextDayStart(pContext);
        }
    }

    /**
     * 上报会话开始
     */
    public static void manualStartSession(){
        if (!isInitialized()) {
            logDebug("Appsflyer 未初始化，manualStartLogSession事件不通知");
            return;
        }

        AppsFlyerProvider provider = getProvider();
        if (provider != null) {
            provider.manualStartLogSession();
        }
    }

    /**
     * 初始化AppsFlyer
     * @param pApp app
     */
    public static void initSdk(Application pApp, boolean pDelayReport) {
        logDebug("initSDK");
        AppsFlyerProvider provider = getProvider();
        if (provider != null) {
            provider.initSDK(pApp, pDelayReport);
        }
        // Set after the provider call, even when no provider was found; in that case later calls
        // pass the check and stop at the null test instead.
        initialized = true;
    }

    //############################
    // 辅助判断
    //############################

    /**
     * 检测是否初始化
     *
     * @return result
     */
    private static boolean isInitialized() {
        return initialized;
    }


    /**
     * 上报普通事件
     * @param pEventName event
     */
    public static void reportEventName(String pEventName) {
        if (!isInitialized()) {
            logDebug("Appsflyer 未初始化，不入库事件");
            return;
        }

        logDebug("" + pEventName);
        AppsFlyerProvider provider = getProvider();
        if (provider != null) {
            provider.onEvent(core.AppContext.getContext(), pEventName);
        }
    }


    /**
     * 输出调试日志
     *
     * @param msg
     */
    public static void logDebug(String msg) {
        LogWriter.debug(TAG, msg);
    }

    /**
     * Shared log tag for every message written by this class.
     */
    private static final String TAG = "COM-AppsFlyerProvider";

}
