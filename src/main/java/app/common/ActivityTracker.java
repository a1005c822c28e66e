/*
 * Tracks whether the app is in the foreground by counting Activities between onStart and onStop,
 * and keeps a list of live Activities with the newest first. The callbacks built in the
 * constructor only fire once the object from getLifecycleCallbacks is registered with the
 * Application. When the started count goes from 0 to 1 it ends background timing, calls the
 * session manager's flush, reports foreground statistics and notifies every non-null listener.
 * When the count goes from 1 to 0 it does the reverse with suspend, background statistics and
 * onBackground.
 */
package app.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.statistic.StatisticHelper;
import core.ConfigStore;

/**
 * 监听Activity生命周期中的激活状态
 */
public class ActivityTracker {

    /**
     * Created by the first getInstance call; the Context passed then is the one kept for
     * statistics calls.
     */
    private static ActivityTracker instance;

    /**
     * 监听器列表
     */
    private Set<ConfigStore> listeners = new HashSet<>();

    /**
     * Holds Activities from onActivityCreated until onActivityDestroyed, with the most recently
     * created at index 0; getActivityList returns this list itself, so callers see later changes.
     */
    private List<Activity> activities = new ArrayList<>();

    /**
     * 当前处于后台
     */
    private boolean background = true;

    /**
     * Counts Activities that have had onActivityStarted but not yet onActivityStopped. Example: A
     * starts (0 to 1, foreground), B starts (2), A stops (1), B stops (0, background).
     */
    private int startedCount;

    /**
     * Pass the result to Application.registerActivityLifecycleCallbacks; nothing in this class
     * registers it.
     */
    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    //后台时间
    private long backgroundStartTime = 0;

    //切后台时长
    private static int backgroundDuration;

    private Context context;

    private ActivityTracker(final Context context) {
        this.context = context;
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LogWriter.log("COM-ActivityLifecycleCallbackUtils", activity.getClass().getName() + ", onActivityCreated");
                logEvent(activity, "act_onCreate");
                if(activities != null) {
                    // Inserting at 0 keeps the list in reverse creation order, which
                    // getTopActivity relies on.
                    activities.add(0, activity); // 最后的打开的Activity在位置0
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogWriter.log("COM-ActivityLifecycleCallbackUtils", activity.getClass().getName() + ", onActivityStarted");
                if (startedCount == 0) {
                    // 切换到前台
                    LogWriter.log("COM-ActivityLifecycleCallbackUtils",">>>>>>>>>>>>>>>>>>>切到前台  lifecycle");
                    background = false;
                    // Timing stops before the session, statistics and listener calls, so any of
                    // them that reads getBackgroundDuration sees the background period that just
                    // ended.
                    stopBackgroundTiming();

                    // 会话管理
                    session.SessionManager.getInstance().flush();
                    // 统计前后台
                    StatisticHelper.onAppForeground(context);

                    //监听器
                    if (null != listeners && !listeners.isEmpty()) {
                        for (ConfigStore listener : listeners) {
                            if (listener != null) {
                                listener.onForeground();
                            }
                        }
                    }

                }

                // The increment comes after the check, so only the first started activity takes
                // the foreground branch.
                startedCount++;
            }
            @Override
            public void onActivityResumed(Activity activity) {
                LogWriter.log("COM-ActivityLifecycleCallbackUtils", activity.getClass().getName() + ", onActivityResumed");
                logEvent(activity, "act_onResume");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogWriter.log("COM-ActivityLifecycleCallbackUtils", activity.getClass().getName() + ", onActivityPaused");
                logEvent(activity, "act_onPause");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LogWriter.log("COM-ActivityLifecycleCallbackUtils", activity.getClass().getName() + ", onActivityDestroyed");
                if(activities != null) {
                    activities.remove(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                LogWriter.log("COM-ActivityLifecycleCallbackUtils", activity.getClass().getName() + ", onActivitySaveInstanceState");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                LogWriter.log("COM-ActivityLifecycleCallbackUtils", activity.getClass().getName() + ", onActivityStopped");
                startedCount--;
                // Reaching 0 means no started activity is left; background timing starts here and
                // is read back at the next foreground switch.
                if (startedCount == 0) {
                    // 切换到后台
                    LogWriter.log("COM-ActivityLifecycleCallbackUtils",">>>>>>>>>>>>>>>>>>>切到后台  lifecycle");
                    background = true;
                    startBackgroundTiming();

                    // 会话管理
                    session.SessionManager.getInstance().suspend();
                    // 统计前后台
                    StatisticHelper.onAppBackground(context);

                    //监听器
                    if (null != listeners && !listeners.isEmpty()) {
                        for (ConfigStore listener : listeners) {
                            if (listener != null) {
                                listener.onBackground();
                            }
                        }
                    }

                }
            }
        };
    }

    private void logEvent(Activity activity, String eventName){
    }

    /**
     * 获取单例
     */
    public static ActivityTracker getInstance(Context context) {
        LogWriter.log("COM-ActivityLifecycleCallbackUtils", "getInstance");
        // Only the first call's Context is used; later calls return the existing instance and
        // ignore their argument.
        if (null == instance) {
            instance = new ActivityTracker(context);
        }
        return instance;
    }

    /**
     * 添加监听器
     */
    public void addListener(ConfigStore listener) {
        if(listeners == null){
            listeners = new HashSet<ConfigStore>();
        }
        // The set ignores a listener already present by equals/hashCode; a null listener can be
        // added but is skipped when notifying.
        listeners.add(listener);
    }

    public List<Activity> getActivityList(){
        return activities;
    }

    /**
     * 删除监听器
     */
    public void removeListener(ConfigStore listener) {
        if(null != listeners && null != listener) {
            listeners.remove(listener);
        }
    }

    /**
     * 是否处于后台
     */
    public boolean isBackground() {
        return background;
    }


    /**
     * Returns the most recently created activity that has not been destroyed, which need not be
     * the resumed one; null when none is alive.
     */
    public Activity getTopActivity(){
        if(activities!=null && !activities.isEmpty()){
            return activities.get(0);
        }
        return null;
    }


    /**
     * 开始计算后台时长
     */
    private void startBackgroundTiming() {
        LogWriter.logMessage("开始后台时长累计计算");
        backgroundStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * 结束计算后台时长
     */
    private void stopBackgroundTiming() {
        // A start time of 0 means no background switch has happened yet, so the first foreground
        // switch leaves the duration at 0. Example: background at elapsedRealtime 5000 and
        // foreground at 8000 gives 3000 ms.
        if (backgroundStartTime > 0) {
            long backgroundDur = SystemClock.elapsedRealtime() - backgroundStartTime;
            LogWriter.logMessage("结束后台时长累计计算后台时间：" + backgroundDur);
            if (backgroundDur < 0) {
                backgroundDuration = 0;
            } else {
                backgroundDuration = (int) backgroundDur;
            }
        }
    }

    /***
     * 获取后台时长
     */
    public int getBackgroundDuration(){
        // Gives the length in milliseconds of the latest completed background period, 0 before
        // any; it is static, so it is shared across instances.
        return backgroundDuration;
    }
}
