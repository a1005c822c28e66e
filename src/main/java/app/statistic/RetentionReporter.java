/*
 * Sends retention and cumulative online-time events to the event recorder. Retention is reported
 * at most once per day number: a per-day flag in shared preferences records that the day was sent,
 * and nothing is reported until EventRecorder is ready.
 */
package app.statistic;

import android.content.Context;

import app.common.ConfigIntParser;
import app.common.LaunchDayTracker;
import app.common.LogWriter;

import com.common.common.ConfigProvider;
import com.common.common.utils.SharedPreferencesUtil;

import java.util.Locale;

/**
 * 科学上报事件
 */

public class RetentionReporter {

    /**
     * 科学统计-上报留存数事件
     *
     * @param context
     */
    public static void reportRetentionDays(Context context) {
        if (EventRecorder.isReady()) {
            // The day number both selects the preference key and fills in the event label.
            int firstDay = LaunchDayTracker.getInstance().getDaysSinceFirstPlay(context);
            // 没上报过才进行留存上报
            String key = String.format(Locale.ENGLISH, ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{}), firstDay);
            String defaultValue = String.valueOf(false);
            // A missing entry reads as the string "false", so a day never seen before counts as
            // unreported.
            String value = SharedPreferencesUtil.getInstance().getString(context, key, defaultValue);
            boolean isRetentionReported = ConfigIntParser.parseBoolean(value);
            if (!isRetentionReported) {
                // For day 3 the label is "day_3_start"; the event is sent before the flag is
                // stored.
                ConfigProvider.onEvent("user_days", String.format(Locale.ENGLISH, "day_%d_start", firstDay));
                // Storing "true" sends every later call for the same day number into the else
                // branch.
                SharedPreferencesUtil.getInstance().setString(context, key, String.valueOf(true));
                logRetention(String.format(Locale.ENGLISH, ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{}), firstDay));
            } else {
                logRetention(String.format(Locale.ENGLISH, "%d日留存已经上报", firstDay));
            }
        } else {
            // Nothing is stored here, so the same day is tried again on the next call once the
            // recorder is ready.
            logCommon("旧事件未初始化，暂不上报留存事件");
        }
    }


    /**
     * 科学统计累计在线时长事件
     *
     * @param level
     */
    public static void reportCumulativeOnlineLevel(int level) {
        logRetention("上报给服务器时长累计事件：" + level);
        // Level 5, for example, is recorded with label "time_level_5" under "af_level_achieved".
        EventRecorder.recordEvent("af_level_achieved", "time_level_" + level);
    }

    /**
     * 调试日志输出
     *
     * @param msg
     */
    public static void logRetention(String msg) {
        LogWriter.debug(TAG, msg);
    }

    /**
     * 调试日志输出
     *
     * @param msg
     */
    public static void logCommon(String msg) {
        LogWriter.warn(TAG, msg);
    }

    private static final String TAG = "COM-COMStatisticHelper";
}
