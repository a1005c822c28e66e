/*
 * Acts as the central static entry point for statistics. Simple report calls forward directly to
 * EventRecorder, EventUploader or the third-party reporter. dispatchEvent sends generic events
 * through two filters, notifies the ad helper, maps the event id, hooks game start events into the
 * ad helper, and fans out to platforms by number (1 uploader, 3 AppsFlyer, 4 property reporter).
 * initReporters must run first, since AppsFlyerReporter drops events until initSdk has run from
 * there. The foreground and background hooks share a named timer to report how long the app stayed
 * in the background.
 */
package app.statistic;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.common.ConfigIntParser;
import app.common.DurationTimer;
import app.common.LogWriter;

import com.android.volley.VolleySingleton;
import com.common.common.ConfigProvider;
import com.common.common.helper.AdsManagerHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计SDK
 */
public class StatisticHelper {
    /**
     * Null until the first event that goes to platform 1; then built once from online config and
     * never reloaded, so later config changes apply only in a new process.
     */
    private static ArrayList<String> flushEvents = null;

    /**
     * 页面开始
     *
     * @param pageName 页面名
     */
    public static void onPageStart(String pageName) {
        logDebug("统计SDK-页面开始");
    }

    /**
     * 页面结束
     *
     * @param pageName 页面名
     */
    public static void onPageEnd(String pageName) {
        logDebug("统计SDK-页面结束");
    }

    /**
     * 游戏进入某个等级
     *
     * @param levelValue 关卡
     */
    public static void onGameLevelStart(String levelValue) {
        logDebug("统计SDK-游戏等级开始");
    }

    /**
     * 游戏完成关卡
     *
     * @param levelValue 关卡
     */
    public static void onGameLevelComplete(String levelValue) {
        logDebug("统计SDK-游戏等级完成");
    }

    /**
     * 上报累计时长
     *
     * @param level 级别
     */
    public static void reportAppRunLevel(int level) {
        logDebug("统计SDK-App使用时长等级:" + level);
        // The same level goes to the retention reporter, AppsFlyer and the level tracker before
        // the generic event below.
        RetentionReporter.reportCumulativeOnlineLevel(level);
        AppsFlyerReporter.reportOnlineTimeLevel(level);
        AppHub.LevelTracker.getInstance().setRunLevel(level);

        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("level", level);
        // With attribution on and platforms 1 and 4, this event reaches the uploader and the
        // property reporter; AppsFlyer (3) is not listed and gets the level only through the call
        // above.
        dispatchEvent("app_run_level", paramsMap, true, 1,
                4);
    }

    /**
     * 上报顺序事件
     *
     * @param eventId      事件ID
     * @param eventJsonMap 事件字段
     */
    public static void reportSequenceEvent(String eventId, String eventJsonMap) {
        logDebug("统计SDK-顺序事件：" + eventId + ",label:" + eventJsonMap);
        // Goes straight to the third-party reporter without passing through dispatchEvent's
        // filters.
        ReportHub.ThirdPartyReporter.reportSequence(eventId, eventJsonMap);
    }

    /**
     * 上报事件字段
     *
     * @param c            上下文
     * @param eventId      事件ID
     * @param eventJsonMap 事件字段
     */
    public static void reportEvent(Context c, String eventId,
                                   String eventJsonMap) {
        logDebug("统计SDK-事件统计：" + eventId + ",label:" + eventJsonMap);
        // Recorded directly; no filtering or platform routing applies.
        EventRecorder.recordEvent(eventId, eventJsonMap);
    }

    /**
     * 初始化统计SDK
     *
     * @param ctx      上下文
     * @param executor 线程池
     */
    public static void initReporters(Context ctx, ExecutorService executor) {
        logDebug("");
        // Both reporters share the same Volley request queue and the caller's executor.
        EventRecorder.init(ctx, VolleySingleton.getInstance(ctx).getRequestQueue(), executor);
        ReportHub.ThirdPartyReporter.init(ctx, VolleySingleton.getInstance(ctx).getRequestQueue(), executor);

        boolean delayReportStatistic = core.LocalConfig.getFlag("delayReportStatistic", false);
        // The global context is cast to Application, so it must be the application object or a
        // ClassCastException is thrown.
        AppsFlyerReporter.initSdk((android.app.Application) core.AppContext.getContext(), delayReportStatistic);

        EventUploader.initUploader(core.AppContext.getContext());

        // Session tracking starts last, after every reporter above has been initialized.
        new SessionTracker().startSession(ctx);
    }

    //##########################################

    /**
     * 统计SDK设定，从参数中取出归因标记后上报
     *
     * @param eventId  统计事件
     * @param paramMap 不同的设置
     * @param platform 平台SDK
     */
    public static void sendEvent(String eventId, HashMap<String, Object> paramMap, int... platform) {
        boolean isAttribute = false;
        // The attribution marker is read from a reserved key and removed before dispatch, so it is
        // never passed on as an event property; a map without that key keeps attribution off.
        if (paramMap != null && paramMap.containsKey("")) {
            isAttribute = ConfigIntParser.toBoolean(paramMap.get(""), false);
            paramMap.remove("");
        }
        dispatchEvent(eventId, paramMap, isAttribute, platform);
    }

    /**
     * 统计SDK设定，无参数事件
     *
     * @param eventId  统计事件
     * @param platform 平台SDK
     */
    public static void sendEventNoParams(String eventId, int... platform) {
        // Passes a fresh empty map, which holds no attribution key, so attribution is always off
        // for these events.
        sendEvent(eventId, new HashMap<String, Object>(), platform);
    }


    /**
     * 上报单次event带参数
     *
     * @param c            上下文
     * @param eventCountID 事件ID
     * @param params       事件参数
     */
    public static void reportEventWithParams(Context c, String eventCountID, HashMap<String, Object> params) {
        logDebug("统计SDK-事件统计：" + eventCountID + ",param:" + params.toString());
        // params must not be null; it is serialized with Gson and uploaded directly, skipping
        // dispatchEvent's filters and routing.
        EventUploader.uploadEvent(eventCountID, new Gson().toJson(params));
    }


    /**
     * 上报单次event
     *
     * @param eventId 事件ID
     */
    public static void reportSimpleEvent(Context c, String eventId) {
        logDebug("统计SDK-事件统计：" + eventId);
        EventRecorder.recordSimple(eventId);
    }

    /**
     * 上报单次event计数
     *
     * @param c
     * @param eventId
     * @param count
     */
    public static void reportEventCount(Context c, String eventId, int count) {
        logDebug("统计SDK-事件统计：" + eventId + "" + count);
        EventRecorder.recordEventCount(eventId, count);
    }

    /**
     * 上报event计数
     *
     * @param c
     * @param eventID
     * @param count
     */
    public static void reportDurationCount(Context c, String eventID, int count) {
        logDebug("统计SDK-时长统计：" + eventID + "" + count);
        EventRecorder.recordCount(eventID, count);
    }

    /**
     * 上报event
     *
     * @param c
     * @param eventID
     * @param eventLabel
     * @param seconds
     * @param duration
     */
    public static void reportDuration(Context c, String eventID, String eventLabel, int seconds, int duration) {
        logDebug("统计SDK-时长统计：" + eventID + ",label:" + eventLabel + "" + duration);
        EventRecorder.recordDuration(eventID, eventLabel, seconds, duration);
    }

    /**
     * 上报event
     *
     * @param c
     * @param eventID
     * @param eventLabel
     * @param eventCount
     */
    public static void reportEventLabelCount(Context c, String eventID, String eventLabel, int eventCount) {
        logDebug("统计SDK-事件统计：" + eventID + ",label:" + eventLabel + "" + eventCount);
        EventRecorder.recordLabelCount(eventID, eventLabel, eventCount);
    }

    /**
     * 上报当前留存天数
     *
     * @param context 上下文
     */
    public static void reportRetention(Context context) {
        logDebug("统计SDK-上报留存");
        // RetentionReporter and AppsFlyerReporter each apply their own readiness check, so one may
        // drop the call while the other reports it.
        RetentionReporter.reportRetentionDays(context);
        AppsFlyerReporter.reportNextDayStart(context);
        AppHub.LevelTracker.getInstance().saveRetention(context);
    }

    /***
     *
     * @param itemName 道具名
     * @param count 数量
     * @param price 价格
     */
    public static void logPurchaseItem(String itemName, int count, double price) {

        logDebug("统计SDK-购买道具:" + itemName + ", number:" + count + ", price" + price);

    }


    /**
     * @param valueToSum      数值
     * @param fb_content_type 内容类型
     * @param fb_content_id   内容ID
     * @param fb_currency     货币
     */
    public static void logContentDetail(Float valueToSum, String fb_content_type, String fb_content_id, String fb_currency) {
        logDebug(valueToSum + ",contentType:" + fb_content_type + ",contentId:" + fb_content_id + ",currency:" + fb_currency);
    }

    /**
     * 转化JSON到Map
     *
     * @param eventId
     * @param jsonMap  JSON字符串
     * @param platform
     */
    public static void reportEventJson(String eventId, String jsonMap, int... platform) {
        try {
            HashMap<String, Object> paramMap = new HashMap<>();
            // Each top-level JSON key becomes a map entry; nested objects and arrays stay as
            // org.json JSONObject or JSONArray values.
            JSONObject object = new JSONObject(jsonMap);
            Iterator keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                Object value = object.get(key);
                paramMap.put(key, value);
            }
            sendEvent(eventId, paramMap, platform);
        } catch (Exception e) {
            // Malformed JSON, or any exception thrown from sendEvent, is printed and the event is
            // dropped.
            e.printStackTrace();
        }
    }

    //##########################################
    public static void dispatchEvent(String eventId, HashMap<String, Object> paramMap,
                                     boolean isAttribute, int... platform) {
        // A null map is re-sent through sendEventNoParams with an empty map, which replaces the
        // isAttribute argument given here by false.
        if (paramMap == null) {
            logDebug("统计SDK-新统计参数为空，执行onNewEvent(eventId, platforms)函数");
            sendEventNoParams(eventId, platform);
            return;
        }

        // Rejected events still notify the ad helper under their original id but reach no
        // platform.
        if (!EventTracker.getInstance().acceptEvent(eventId, paramMap, platform)) {
            logDebug(eventId + " [SET FILTER], properties:"
                    + paramMap.toString());
            AdsManagerHelper.getInstance().onNewEvent(eventId);
            return;
        }

        // A second, independent filter that runs only for events the tracker accepted; a rejection
        // is handled the same way.
        if (EventFilter.shouldSkipEvent(eventId, paramMap)) {
            logDebug(eventId + " [SET FILTER], properties:"
                    + paramMap.toString());
            AdsManagerHelper.getInstance().onNewEvent(eventId);
            return;
        }

        // Accepted events notify the ad helper with the original id, before mapping; every later
        // step uses the mapped id.
        AdsManagerHelper.getInstance().onNewEvent(eventId);
        String mappedId = EventFilter.mapEventId(eventId, paramMap);
        if (TextUtils.equals("app_launch", mappedId)) {
            // app_launch is the only event logged at info level; all others go to debug.
            logInfo(mappedId + ", properties:" + paramMap.toString() + ". isAttribute:" + isAttribute);

        } else {
            logDebug(mappedId + ", properties:" + paramMap.toString() + ". isAttribute:" + isAttribute);
        }

        if ("start".equals(mappedId)) {
            JSONObject jsonObject;
            try {
                // A start event must carry game_name; when it is missing, the JSONException is
                // printed and dispatch still continues to the platforms.
                jsonObject = new JSONObject(paramMap);

                String gameName = jsonObject.getString("game_name");
                logDebug("COMEnterGameManagerImp---onEnterGame---gameName:" + gameName);
                AdsManagerHelper.getInstance().onEnterGame(gameName);
            } catch (JSONException e) {
                e.printStackTrace();

            }
        } else if ("game_start".equals(mappedId) || "game_continue".equals(mappedId)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(paramMap);
                // game_start and game_continue read mode_level the same way and hand it to the ad
                // helper together with the event id.
                String modeLevel = jsonObject.getString("mode_level");

                logDebug("COMEnterGameManagerImp---onEnterLevel---level:" + modeLevel);

                AdsManagerHelper.getInstance().modeLevel(mappedId, modeLevel);
            } catch (JSONException e) {
                e.printStackTrace();

            }

        }


        // Platforms 3 and 4 receive the event only when attribution is on; platform 1 below does
        // not depend on it.
        if (isAttribute) {
            if (shouldReport(3, platform)) {
                AppsFlyerReporter.reportEventMap(mappedId, paramMap);
            }

            if (shouldReport(4, platform)) {
                PropertyReporter.recordProperties(mappedId, paramMap);
            }
        }

        // 记录UPLOAD事件
        if (shouldReport(1, platform)) {
            // Params are sent as a Gson JSON string under the mapped id.
            EventUploader.uploadEvent(mappedId, new Gson().toJson(paramMap));
            if (flushEvents == null) {
                flushEvents = new ArrayList<>();
                String configKey = ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{58});
                String configStringValue = ConfigProvider.getOnlineConfigParams(configKey);
                // An empty or missing config value leaves the list empty, so no event triggers a
                // flush in this process.
                String flushEventString = ConfigIntParser.getStringValue(configStringValue, "");
                Log.d("COM-StatisticHelper", "在线获取的FLUSH_EVENTS为：" + flushEventString);
                if (!TextUtils.isEmpty(flushEventString)) {
                    flushEventString = flushEventString.replace("", ",");
                    String[] flushEventsArray = flushEventString.split(",");
                    for (String flushEvent : flushEventsArray) {
                        // Entries are trimmed, so "a, b" yields "a" and "b".
                        flushEvents.add(flushEvent.trim());
                    }
                }
                Log.d("COM-StatisticHelper", "FLUSH_EVENTS为：" + flushEvents.toString());
            }

            // Matching is exact and case-sensitive against the mapped id; a match calls
            // flushUploads right after the upload call above.
            boolean containFlushEvent = flushEvents.contains(mappedId);
            if (containFlushEvent) {
                EventUploader.flushUploads();
            }
        }
    }

    /**
     * 判断是否需要上报到指定平台，未指定平台或只指定0时全部上报
     *
     * @param tag      平台号
     * @param platform 指定的平台
     * @return 是否上报
     */
    public static boolean shouldReport(int tag, int... platform) {
        // No platforms, or exactly {0}, means every platform; otherwise the tag must be listed:
        // tag 3 with {1,4} gives false, and tag 1 with {0,3} also gives false, since 0 means all
        // only when it stands alone.
        if (platform != null && platform.length != 0 && (platform.length != 1 || platform[0] != 0)) {
            for (int subPlatform : platform) {
                if (tag == subPlatform) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 输出调试内容
     *
     * @param msg
     */
    public static void logInfo(String msg) {
        LogWriter.info(TAG, msg);
    }

    /**
     * 输出调试内容
     *
     * @param msg
     */
    public static void logDebug(String msg) {
        LogWriter.debug(TAG, msg);
    }

    public static void logBoolean(boolean msg) {
        logDebug(msg + "");
    }

    public static void logBlank(String msg) {
        logDebug("");
    }


    private static final String TAG = "COM-StatisticHelper";

    public static void onAppForeground(Context context) {
        logDebug("统计SDK进入前台");
        // Retention is reported again on each foreground only when this local flag is on;
        // RetentionReporter still sends each day number only once.
        if (core.LocalConfig.getFlag("onAppEnterForegroundReportDayStart", false)) {
            reportRetention(core.AppContext.getContext());
        }
        // Reads the timer stamped by onAppBackground; null when no background stamp is available,
        // in which case the event goes out without a duration.
        Long t = DurationTimer.getInstance().getElapsed("app_background");
        HashMap<String, Object> paramMap = new HashMap<>();
        if (t != null) {
            paramMap.put("background_duration", t);
            // Platform 0 alone means every platform, by shouldReport's rule.
            sendEvent("app_foreground", paramMap, 0);
        } else {
            sendEventNoParams("app_foreground", 0);
        }
        // The transition is also recorded as a plain "app" event with label "app_foreground", plus
        // an APM report.
        reportEvent(context, "app", "app_foreground");
        ApmReporter.report("app_foreground_apm", null);
    }

    public static void onAppBackground(Context context) {
        logDebug("统计SDK进入后台");
        // Pending events in both reporters are flushed first, before the background event is
        // built.
        EventRecorder.getInstance().flushPending();
        ReportHub.ThirdPartyReporter.getInstance().flush();
        HashMap<String, Object> paramMap = new HashMap<>();
        String prevAction = EventTracker.getInstance().getLastEvent();
        HashMap<String, Object> prevProps = EventTracker.getInstance().getLastProps();
        if (prevAction != null) {
            paramMap.put("last_event", prevAction);
            if (prevProps != null) {
                // The last event's properties are added after last_event, so a property of that
                // name overrides it.
                paramMap.putAll(prevProps);
            }
        }
        sendEvent("app_background", paramMap, 0);
        reportEvent(context, "app", "app_background");

        // Stamped after the background event is sent; onAppForeground measures the background
        // duration from this value.
        DurationTimer.getInstance().setTimestamp("app_background", System.currentTimeMillis());
        ApmReporter.report("app_background_apm", null);
    }

    public static void onActivityResume(Activity activity) {
        logDebug("统计SDK-onResume");
    }

    public static void onActivityPause(Activity activity) {
        logDebug("统计SDK-onPause");
    }

    public static void onActivityCreate(Activity activity) {
        logDebug("");
    }

}
