/*
 * Forwards the app's analytics calls to StatisticHelper, AnalyticsTracker and ErrorReporter
 * through static methods only, so callers never use those classes directly. Overloads without a
 * Context fetch one from AppContext.getContext() and delegate to the Context-taking form. Several
 * methods only fill in fixed default arguments before delegating. The once-only variants read a
 * boolean flag from AppContext storage, report, then set the flag, so their key strings are state
 * shared across app runs. A final helper collects device identifiers into a JSON string.
 */
package app.common;

import app.statistic.AnalyticsTracker;
import app.statistic.ErrorReporter;
import app.statistic.StatisticHelper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.device.DeviceIds;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import core.AppContext;

public class EventLogger {

    public static void initAppInfo(Context context) {
        ErrorReporter.init(context);
    }

    public static void logEvent(String eventType, int... eventDetails) {
        // eventDetails is a varargs array that is passed through as is; callers in this class that
        // have no detail pass a single 0.
        StatisticHelper.sendEventNoParams(eventType, eventDetails);
    }

    public static void logEventCode(String eventCode) {
        StatisticHelper.logBlank(eventCode);
    }

    public static void logEventByKey(String eventKey) {
        StatisticHelper.onGameLevelComplete(eventKey);
    }

    public static void logSpendCurrencyByName(String currencyName) {
        StatisticHelper.onGameLevelStart(currencyName);
    }

    public static void setExecutor(Context context, ExecutorService executorService) {
        // The context and executor go straight to StatisticHelper.initReporters; this class keeps
        // no reference to either.
        StatisticHelper.initReporters(context, executorService);
    }

    public static void logEventContext(Context context, String eventName) {
        StatisticHelper.reportSimpleEvent(context, eventName);
    }

    public static void logEventLabel(Context context, String eventName, String eventLabel) {
        StatisticHelper.reportEvent(context, eventName, eventLabel);
    }

    public static void logEventWithLabelValue(Context context, String eventName, String eventLabel, int eventValue) {
        StatisticHelper.reportEventLabelCount(context, eventName, eventLabel, eventValue);
    }

    public static void logEventCount(Context context, String eventName, int eventCount) {
        StatisticHelper.reportDurationCount(context, eventName, eventCount);
    }

    public static void logEventAmount(Context context, String eventName, int amount) {
        StatisticHelper.reportEventCount(context, eventName, amount);
    }

    public static void logEventAmount(String eventName, int amount) {
        // This convenience overload takes the application context from AppContext, so callers
        // without a Context can still report an amount.
        logEventAmount(AppContext.getContext(), eventName, amount);
    }

    public static void initEventLogger(Context context) {
        StatisticHelper.reportRetention(context);
    }

    public static void ignoreEventName(String eventName) {
    }

    public static void ignoreContext(Context context) {
    }

    public static void ignoreEvent(String eventName) {
    }

    public static void ignoreEventContext(Context context, String eventName) {
    }

    public static void logPurchase(String itemName, String itemId) {
        StatisticHelper.logPurchaseItem(itemName + ":" + itemId, 1, 0);
    }

    public static void logEventValue(String eventType, int eventDetail) {
        logEventCount(AppContext.getContext(), eventType, eventDetail);
    }

    public static void logEventSimple(String eventType) {
        logEventContext(AppContext.getContext(), eventType);
    }

    public static void logEventWithLabelAndValue(String eventType, String eventDetail, int eventCount) {
        // This passes a fixed count of 1 and forwards its own eventCount as the eventValue
        // argument, so ("a", "b", 5) reports count 1 and value 5.
        logEventFull(AppContext.getContext(), eventType, eventDetail, 1, eventCount);
    }

    public static void logEventFull(Context context, String eventType, String eventDetail, int eventCount, int eventValue) {
        StatisticHelper.reportDuration(context, eventType, eventDetail, eventCount, eventValue);
    }

    // Reports the event only the first time; a stored flag remembers that it was sent
    public static void logEventOnce(String eventType) {
        // The flag key is "app_event_" plus the event type, e.g. "app_event_open" for "open". The
        // flag is written only after the report call returns, so an exception while reporting
        // leaves it unset and a later call tries again.
        if (!AppContext.getBoolean("app_event_" + eventType, false)) {
            logEventContext(AppContext.getContext(), eventType);
            AppContext.putBoolean("app_event_" + eventType, true);
        }
    }

    public static void logEventByName(String eventName) {
        StatisticHelper.onPageStart(eventName);
    }

    public static void logEventLabelValue(String eventType, String eventDetail, int eventCount) {
        logEventWithLabelValue(AppContext.getContext(), eventType, eventDetail, eventCount);
    }

    public static void logSpendCurrency(String currencyName, int value) {
        // The currency name and amount go under fixed Bundle keys, and AnalyticsTracker receives
        // the event name exactly as written here.
        Bundle bundle = new Bundle();
        bundle.putString("virtual_currency_name", currencyName);
        bundle.putInt("value", value);
        AnalyticsTracker.logEvent("spend_virtual_currency", bundle);
    }

    public static void logEventLabelSimple(String eventType, String eventDetail) {
        logEventLabel(AppContext.getContext(), eventType, eventDetail);
    }

    public static void logEventWithParams(String eventType, HashMap<String, Object> eventData) {
        // This delegates with a single detail value of 0, so StatisticHelper.sendEvent receives
        // the array {0}.
        logEventWithParamsValues(eventType, eventData, 0);
    }

    public static void logSimpleEvent(String eventType) {
        StatisticHelper.sendEventNoParams(eventType);
    }

    public static void logEventWithParamsValues(String eventType, HashMap<String, Object> eventData, int... eventDetails) {
        StatisticHelper.sendEvent(eventType, eventData, eventDetails);
    }

    public static void logEventWithMap(Context context, String eventType, HashMap<String, Object> eventData) {
        StatisticHelper.reportEventWithParams(context, eventType, eventData);
    }

    public static void logEventWithLabelOnce(String eventType, String eventDetail) {
        // The key joins type and label, e.g. "app_event_lvl_label_3" for ("lvl", "3"), so each
        // label is reported once per type. logEventLabelOnceValue builds the same key, so
        // whichever of the two runs first marks the pair as done for both.
        if (!AppContext.getBoolean("app_event_" + eventType + "_label_" + eventDetail, false)) {
            logEventLabel(AppContext.getContext(), eventType, eventDetail);
            AppContext.putBoolean("app_event_" + eventType + "_label_" + eventDetail, true);
        }
    }

    public static void logNewEventParams(String eventType, HashMap<String, Object> eventData) {
        // This goes through the once-only path with detail {0}, so once the "app_new_event_" flag
        // for this type is set, further calls do nothing.
        logNewEventWithParams(eventType, eventData, 0);
    }

    public static void logEventLabelOnceValue(String eventType, String eventDetail, int eventCount) {
        if (!AppContext.getBoolean("app_event_" + eventType + "_label_" + eventDetail, false)) {
            logEventLabelValue(eventType, eventDetail, eventCount);
            AppContext.putBoolean("app_event_" + eventType + "_label_" + eventDetail, true);
        }
    }

    public static void logEventDouble(String eventType, int eventCount, double eventValue) {
        StatisticHelper.logPurchaseItem(eventType, eventCount, eventValue);
    }

    public static void logNewEventWithParams(String eventType, HashMap<String, Object> eventData, int... eventDetails) {
        // The "app_new_event_" key holds only the event type, and logNewEventValues and
        // logNewEventOnceWithValues build the same key. Any one of the three reporting type X
        // therefore suppresses the other two for X as well.
        if (!AppContext.getBoolean("app_new_event_" + eventType, false)) {
            logEventWithParamsValues(eventType, eventData, eventDetails);
            AppContext.putBoolean("app_new_event_" + eventType, true);
        }
    }

    public static void logNewEventSimpleValue(String eventName) {
        logNewEventValues(eventName, 0);
    }

    public static void logNewEventLabelSimple(String eventType, String eventDetail) {
        logNewEventOnceWithValues(eventType, eventDetail, 0);
    }

    public static void logNewEventValues(String eventType, int... eventDetails) {
        if (!AppContext.getBoolean("app_new_event_" + eventType, false)) {
            logEvent(eventType, eventDetails);
            AppContext.putBoolean("app_new_event_" + eventType, true);
        }
    }

    public static void logNewEventWithValues(String eventType, String eventDetail, int... eventDetails) {
        StatisticHelper.reportEventJson(eventType, eventDetail, eventDetails);
    }

    public static void logNewEventOnceWithValues(String eventType, String eventDetail, int... eventDetails) {
        // The label is not part of the key, so after one report for a type, calls with a different
        // eventDetail are dropped too.
        if (!AppContext.getBoolean("app_new_event_" + eventType, false)) {
            logNewEventWithValues(eventType, eventDetail, eventDetails);
            AppContext.putBoolean("app_new_event_" + eventType, true);
        }
    }

    public static void logNewEventSimple(String eventName) {
        // This reports on every call with detail {0} and keeps no stored flag.
        logEvent(eventName, 0);
    }

    public static void logNewEventLabel(String eventType, String eventDetail) {
        logNewEventWithValues(eventType, eventDetail, 0);
    }

    public static void logUnlockAchievement(String achievementId) {
        Bundle bundle = new Bundle();
        bundle.putString("achievement_id", achievementId);
        AnalyticsTracker.logEvent("unlock_achievement", bundle);
    }

    public static void logEarnCurrency(String currencyName, int value) {
        Bundle bundle = new Bundle();
        bundle.putString("virtual_currency_name", currencyName);
        bundle.putInt("value", value);
        AnalyticsTracker.logEvent("earn_virtual_currency", bundle);
    }

    public static void logPostScore(String character, String level, String score) {
        Bundle bundle = new Bundle();
        bundle.putString("character", character);
        bundle.putString("level", level);
        bundle.putString("score", score);
        AnalyticsTracker.logEvent("post_score", bundle);
    }

    public static void logTutorialBegin(String tutorialName) {
        Bundle bundle = new Bundle();


        AnalyticsTracker.logEvent("tutorial_begin", bundle);
    }

    public static void logTutorialComplete(String tutorialName) {
        Bundle bundle = new Bundle();


        AnalyticsTracker.logEvent("tutorial_complete", bundle);
    }

    public static void logShare(String contentType, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        bundle.putString("item_id", itemId);
        AnalyticsTracker.logEvent("share", bundle);
    }

    public static void logSelectContent(String contentType, String itemId) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        bundle.putString("item_id", itemId);
        AnalyticsTracker.logEvent("select_content", bundle);
    }

    public static String buildDeviceInfoJson(Context context) {
        // The outer catch turns any failure outside the guarded lookups, such as a JSON error,
        // into a null return.
        try {
            JSONObject deviceInfo = new JSONObject();
            String serialNumber = "";
            // Each identifier lookup has its own catch, so a source that throws leaves its value
            // empty and the next source is still tried.
            try {
                serialNumber = DeviceIds.getSerialNumber();
            } catch (Exception ignored) {
            }
            String macAddress = "";
            try {
                macAddress = DeviceIds.getMacAddress();
                // "mac" is added only when getMacAddress returns without throwing; if it throws,
                // the key is absent from the result.
                deviceInfo.put("mac", macAddress);
            } catch (Exception ignored) {
            }
            // The order is serial number, then MAC address, then Android id. For example, an empty
            // serial and MAC "m" give device_id "m", and the Android id is never read.
            if (TextUtils.isEmpty(serialNumber)) {
                serialNumber = macAddress;
            }
            if (TextUtils.isEmpty(serialNumber)) {
                try {
                    serialNumber = DeviceIds.getAndroidId();
                } catch (Exception ignored) {
                }
            }
            deviceInfo.put("device_id", serialNumber);
            return deviceInfo.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
