/*
 * Counts app launches and play progress, keeps the counters in persistent preferences, and exposes
 * them through a double-checked singleton. Construction reads the stored launch count for this app
 * key and records the current time as the last launch time; countLaunch then increments both the
 * launch count and a per-install-day counter. getDaysSinceFirstPlay resolves the first-play time,
 * migrating from older storage when an asset marks an older install, and caches it in
 * firstPlayMillis, which getDayCount uses to count days with play. getLevelCount and getDayCount
 * both pass through isLevelValid first, which can switch the tracker off.
 */
package app.common;

import ObfuscatedKeys.ByteStringDecoder;

import android.content.Context;
import android.content.res.AssetManager;

import com.common.common.AppType;
import com.common.common.ConfigProvider;
import com.common.common.utils.SharedPreferencesUtil;

import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;

import core.AppContext;

public class LaunchDayTracker {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built object.
     */
    private volatile static LaunchDayTracker instance;

    private int launchCount = 0;
    private int launchDayCount = 0;

    /**
     * Set when the per-day counter read zero in recordLaunchDay; nothing here sets it back to
     * false.
     */
    private boolean firstLaunch = false;

    /**
     * Stays zero until getDaysSinceFirstPlay runs, so getDayCount keeps reporting day 1 if it is
     * called first.
     */
    private long firstPlayMillis;

    private long lastLaunchTime = 0L;
    /**
     * These boxed fields stay null until first read from preferences, and null marks them as not
     * yet loaded.
     */
    private Integer lastDay;
    private Integer dayRunCount;

    private Integer timesCount;
    private Integer lastLevel;

    /**
     * Once false it stays false for this object; it is not stored, so a new process checks again.
     */
    private boolean valid = true;

    /**
     * Reads the count without incrementing it, and records the launch time once per process
     * because the singleton is built once.
     */
    private LaunchDayTracker() {

        String appKey = AppContext.getAppKey(AppContext.getContext());
        String countKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});

        launchCount = AppContext.getInt(countKey + appKey, 0);

        saveLastLaunchTime();
    }

    public int getLaunchCount() {
        return launchCount;
    }

    /**
     * Reads a stored counter without increasing it. Game apps read PrefsHelper and report 1 when
     * the value is unset, without storing it. Other apps read AppContext, copy the PrefsHelper
     * value once when the oldVersion.txt asset exists, and then store 1 if the value is still
     * zero. A null context gives 0.
     */
    public static int getPlayTimes(Context context) {
        if (context != null) {
            if (AppType.C_GAME_APP.equals(AppContext.getAppType())) {
                int result = PrefsHelper.getInstance(context).get("user_playTimes", 0);
                if (result == 0) {
                    result = 1;
                }
                return result;
            } else {
                int result = AppContext.getInt("user_playTimes", 0);
                if (result == 0 && hasAssetFile("oldVersion.txt")) {
                    result = PrefsHelper.getInstance(context).get("user_playTimes", 0);
                    AppContext.putInt("user_playTimes", result);
                }
                if (result == 0) {
                    result = 1;
                    AppContext.putInt("user_playTimes", result);
                }
                return result;
            }
        }
        return 0;
    }

    public static LaunchDayTracker getInstance() {

        if (instance == null) {
            synchronized (LaunchDayTracker.class) {
                if (instance == null) {
                    instance = new LaunchDayTracker();
                }
            }
        }
        return instance;
    }

    public void countLaunch(Context context) {
        String key = AppContext.getAppKey(context);
        String countKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});

        // Re-reads storage so that the increment starts from the stored value, not from the field.
        launchCount = AppContext.getInt(countKey + key, 0);
        launchCount++;
        AppContext.putInt(countKey + key, launchCount);

        recordLaunchDay(context);

        AppContext.log("COM-AppLuncherDay", key + "" + launchCount + ""
                + launchDayCount + "");
    }

    /**
     * The key ends with the install-day value from ConfigProvider, so each value keeps its own
     * counter; the first call for a value reads 0, sets firstLaunch and stores 1.
     */
    private void recordLaunchDay(Context context) {
        int installDays = ConfigProvider.getLauncherDays(context);

        String dayCountKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});

        dayCountKey = dayCountKey + installDays;

        launchDayCount = AppContext.getInt(dayCountKey, 0);

        if (launchDayCount == 0)
            firstLaunch = true;

        launchDayCount++;

        AppContext.putInt(dayCountKey, launchDayCount);
    }

    public int getLevelCount(int currentLevel) {

        if (!isLevelValid(currentLevel))
            return 0;

        // Loaded once; when nothing is stored, the count starts at 1 and is written back.
        if (timesCount == null) {
            String localIndexKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});
            int localCount = SharedPreferencesUtil.getInstance().getInt(localIndexKey, -1);
            if (localCount == -1) {
                localCount = 1;
                SharedPreferencesUtil.getInstance().setInt(ByteStringDecoder.decode(new byte[]{}, new byte[]{}), localCount);
            }

            timesCount = localCount;
        }

        // lastLevel is non-null here because isLevelValid returns true only after loading it. Each
        // new highest level adds one: with lastLevel 3 and a count of 2, level 5 gives 3, and
        // calling with level 5 or 4 again still gives 3.
        if (currentLevel > lastLevel) {
            lastLevel = currentLevel;
            SharedPreferencesUtil.getInstance().setInt(ByteStringDecoder.decode(new byte[]{}, new byte[]{}), lastLevel);
            timesCount = timesCount + 1;

            SharedPreferencesUtil.getInstance().setInt(ByteStringDecoder.decode(new byte[]{}, new byte[]{}), timesCount);
        }

        return timesCount;
    }

    /**
     * Opening and closing the asset is the existence test; a missing file throws, is logged and
     * gives false.
     */
    private static boolean hasAssetFile(String fileName) {
        AssetManager assetManager = AppContext.getContext().getAssets();
        boolean result = false;
        try {
            InputStream is = assetManager.open(fileName);
            is.close();
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogWriter.log("COM-AppLuncherDay", fileName + "");
        }
        return result;
    }

    /**
     * Returns seconds since the epoch. Game apps do not store the fallback, so each call returns
     * the current time until a value is stored. Other apps store it on first use, after the same
     * oldVersion.txt migration as getPlayTimes.
     */
    public static int getFirstPlayTime(Context context) {
        if (context != null) {
            if (AppType.C_GAME_APP.equals(AppContext.getAppType())) {
                int result = PrefsHelper.getInstance(context).get("user_firstPlayTime", 0);
                if (result == 0)
                    result = (int) ((System.currentTimeMillis()) / 1000);
                return result;
            } else {
                long result = AppContext.getInt("user_firstPlayTime", 0);
                if (result == 0 && hasAssetFile("oldVersion.txt")) {
                    result = PrefsHelper.getInstance(context).get("user_firstPlayTime", 0);
                    AppContext.putInt("user_firstPlayTime", (int) result);
                }
                if (result == 0) {
                    result = (System.currentTimeMillis()) / 1000;
                    AppContext.putInt("user_firstPlayTime", (int) result);
                }
                return (int) result;
            }
        }
        return 0;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * Returns the launch count only when ConfigProvider reports a non-install version; otherwise
     * it returns 0.
     */
    public int getNonInstallLaunchCount() {
        boolean installVersion = ConfigProvider.isInstallVersion(AppContext.getContext());

        if (!installVersion)
            return launchCount;

        return 0;
    }

    public int getDayCount(int currentLevel) {

        if (!isLevelValid(currentLevel))
            return 0;

        int currentDay = 1;

        if (firstPlayMillis != 0) {
            // Counts whole 24-hour periods since first play, plus one: 50 hours gives
            // 50*3600000/86400/1000 = 2, which is day 3. A clock set before first play gives zero
            // or less, and the result is clamped to 1.
            currentDay = (int) ((System.currentTimeMillis() - firstPlayMillis) / 86400 / 1000) + 1;
            if (currentDay <= 0)
                currentDay = 1;
        }

        if (lastDay == null) {
            String localIndexKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});

            int localDay = SharedPreferencesUtil.getInstance().getInt(localIndexKey, -1);
            if (localDay == -1) {
                SharedPreferencesUtil.getInstance().setInt(ByteStringDecoder.decode(new byte[]{}, new byte[]{}), currentDay);

                lastDay = currentDay;
            } else {
                lastDay = localDay;
            }
        }

        if (dayRunCount == null) {
            String localIndexKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});

            int storedRunCount = SharedPreferencesUtil.getInstance().getInt(localIndexKey, -1);
            if (storedRunCount == -1) {
                SharedPreferencesUtil.getInstance().setInt(ByteStringDecoder.decode(new byte[]{}, new byte[]{}), 1);
                storedRunCount = 1;
            }

            dayRunCount = storedRunCount;
        }

        // Adds one per call that sees a later day, however many days have passed: with lastDay 2
        // and a count of 2, a call on day 5 stores day 5 and a count of 3.
        if (currentDay > lastDay) {
            lastDay = currentDay;
            SharedPreferencesUtil.getInstance().setInt(ByteStringDecoder.decode(new byte[]{}, new byte[]{}), currentDay);

            dayRunCount = dayRunCount + 1;
            SharedPreferencesUtil.getInstance().setInt(ByteStringDecoder.decode(new byte[]{}, new byte[]{}), dayRunCount);
        }

        return dayRunCount;
    }

    /**
     * The field keeps the time stored by the previous launch while storage gets the current time,
     * so getLastLaunchTime reports the earlier launch. The write is skipped when the clock is not
     * later, so a clock set back cannot lower the stored value.
     */
    public void saveLastLaunchTime() {
        String lastLaunchTimeKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});

        lastLaunchTime = SharedPreferencesUtil.getInstance().getLong(lastLaunchTimeKey, 0L);

        long currentTime = System.currentTimeMillis();

        if (currentTime > lastLaunchTime)
            SharedPreferencesUtil.getInstance().setLong(lastLaunchTimeKey, currentTime);

        LogWriter.log("COM-AppLuncherDay", "appLastLaunchTime.>" + lastLaunchTime + "<.."
                + ("curTime..>") + currentTime);
    }

    /**
     * With nothing stored, only level 1 is accepted and saved as the starting level; any other
     * first level switches the tracker off for this process. Once a level is stored, every level
     * passes.
     */
    public boolean isLevelValid(int currentLevel) {

        if (!valid)
            return false;

        if (lastLevel == null) {
            String localIndexKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});

            int localLevel = SharedPreferencesUtil.getInstance().getInt(localIndexKey, -1);
            if (localLevel == -1) {

                if (currentLevel != 1) {
                    valid = false;
                    return false;
                }

                SharedPreferencesUtil.getInstance().setInt(ByteStringDecoder.decode(new byte[]{}, new byte[]{}), currentLevel);

                lastLevel = currentLevel;
            } else {
                lastLevel = localLevel;
            }
        }

        return true;
    }

    public boolean isEligible() {
        // both checks are always evaluated
        boolean consent = PolicyChecker.getInstance().checkConsent(AppContext.getContext());
        boolean age = PolicyChecker.getInstance().checkAge(AppContext.getContext());
        return consent && age;
    }

    public long getLastLaunchTime() {
        return lastLaunchTime;
    }

    /**
     * A null context falls back to AppContext. The method also caches the first-play time in
     * firstPlayMillis, which getDayCount needs in order to advance its day.
     */
    public int getDaysSinceFirstPlay(Context context) {
        if (context == null) {
            context = AppContext.getContext();
        }

        if (context == null) {
            return 0;
        }

        long firstPlay = 0;
        if (AppType.C_GAME_APP.equals(AppContext.getAppType())) {
            // 1000L makes the product a long; multiplying the int seconds by 1000 in int
            // arithmetic would overflow.
            firstPlay = PrefsHelper.getInstance(context).get("user_firstPlayTime", 0) * 1000L;
        } else {
            long firstPlaySeconds = AppContext.getInt("user_firstPlayTime", 0);
            if (firstPlaySeconds == 0 && hasAssetFile("oldVersion.txt")) {
                firstPlaySeconds = PrefsHelper.getInstance(context).get("user_firstPlayTime", 0);
                AppContext.putInt("user_firstPlayTime", (int) firstPlaySeconds);
            }
            if (firstPlaySeconds == 0) {
                firstPlaySeconds = (System.currentTimeMillis()) / 1000;
                AppContext.putInt("user_firstPlayTime", (int) firstPlaySeconds);
            }
            firstPlay = firstPlaySeconds * 1000;
        }
        firstPlayMillis = firstPlay;

        long currentMillis = System.currentTimeMillis();
        // The time zone only shapes the logged dates; daysBetween is not given it.
        TimeZone  tz = TimeZone.getTimeZone("Asia/Shanghai");

        // Reached only for game apps with no stored first-play time, since the other branch always
        // ends with a nonzero value; that first day is reported as 1.
        if (firstPlay == 0) {
            String datedStr = DateUtil.format(currentMillis, "yyyy-MM-dd HH:mm:ss", tz);
            AppContext.log("COM-AppLuncherDay", String.format(Locale.ENGLISH, "首次运行，记录时间:%s", datedStr));
            return 1;
        }

        if (firstPlay > 0) {
            int days = DateUtil.daysBetween(firstPlay, currentMillis) + 1;

            String firstPlayStr = DateUtil.format(firstPlay, "yyyy-MM-dd HH:mm:ss", tz);
            String currentStr = DateUtil.format(currentMillis, "yyyy-MM-dd HH:mm:ss", tz);

            AppContext.log("COM-AppLuncherDay", String.format(Locale.ENGLISH, "获取启动日期，首次运行时间:%s, 当前时间:%s", firstPlayStr, currentStr));

            return days;
        }

        return 0;

    }

}
