package com.common.common;

import android.content.Context;

import com.common.common.utils.SharedPreferencesUtil;

import app.common.AppVersion;
import app.common.ConfigIntParser;
import app.common.DateUtil;
import app.statistic.StatisticHelper;
import core.AppContext;
import online.torranor.OnlineConfigTracker;
import online.torranor.OnlineParamCache;
import online.torranor.RemoteConfigClient;

/**
 * The app's install data and configuration.
 */
public class ConfigProvider {

    private static final String INSTALL_TIME_KEY = "INSTALL_TIME";
    private static final String INSTALL_VERSION_KEY = "INSTALL_VERSION";

    /**
     * The day of the app's life, 1 on the day of its first start.
     */
    public static int getLauncherDays(Context context) {
        long now = System.currentTimeMillis();
        long installTime = SharedPreferencesUtil.getInstance().getLong(context, INSTALL_TIME_KEY, 0L);
        if (installTime == 0L) {
            installTime = now;
            SharedPreferencesUtil.getInstance().setLong(context, INSTALL_TIME_KEY, now);
        }
        return DateUtil.daysBetween(installTime, now) + 1;
    }

    /**
     * The version that the app had at its first start.
     */
    public static String getInstallVersion(Context context) {
        String version = SharedPreferencesUtil.getInstance().getString(context, INSTALL_VERSION_KEY, "");
        if (version.isEmpty()) {
            version = AppVersion.getInstance().getVersionName(context);
            SharedPreferencesUtil.getInstance().setString(context, INSTALL_VERSION_KEY, version);
        }
        return version;
    }

    /**
     * Whether the app runs the version it was first installed with.
     */
    public static boolean isInstallVersion(Context context) {
        return getInstallVersion(context).equals(AppVersion.getInstance().getVersionName(context));
    }

    /**
     * Reports a labelled event.
     */
    public static void onEvent(String eventId, String label) {
        StatisticHelper.reportEvent(AppContext.getContext(), eventId, label);
    }

    private static OnlineParamCache onlineParamCache;
    private static OnlineConfigTracker onlineConfigTracker;
    private static RemoteConfigClient remoteConfigClient;

    /**
     * Starts loading the online parameters, once: the cache, its tracker and the client that
     * syncs them with the back end.
     */
    public static synchronized void startOnlineParams(Context context) {
        if (remoteConfigClient == null) {
            onlineParamCache = new OnlineParamCache();
            onlineParamCache.loadRequestHash();
            onlineConfigTracker = new OnlineConfigTracker();
            remoteConfigClient = new RemoteConfigClient(context, onlineParamCache, onlineConfigTracker);
            remoteConfigClient.startSync();
        }
    }

    public static OnlineParamCache getOnlineParamCache() {
        return onlineParamCache;
    }

    public static OnlineConfigTracker getOnlineConfigTracker() {
        return onlineConfigTracker;
    }

    /**
     * The online parameter of that key, "" when there is none.
     */
    public static String getOnlineConfigParams(String key) {
        return onlineParamCache == null ? "" : onlineParamCache.getConfigValue(key);
    }

    /**
     * Not 0 when the app is a test build, by its manifest meta-data APP_DEBUG.
     */
    public static int getAppDebugStatic() {
        return ConfigIntParser.parseInt(DateUtil.getValue("APP_DEBUG", AppContext.getContext()), 0);
    }

    /**
     * The app's id at the ad configuration, by its manifest meta-data ADZ_APP_ID.
     */
    public static String getAdzConfigAppId() {
        return DateUtil.getValue("ADZ_APP_ID", AppContext.getContext());
    }
}
