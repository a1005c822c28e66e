/*
 * LevelTracker is an eager singleton that writes the run level and the retention day into the
 * shared preferences.
 */
package app.statistic;

import android.content.Context;

import com.common.common.utils.SharedPreferencesUtil;

import app.common.LaunchDayTracker;

public class AppHub {

    /**
     * Keeps the app's usage level and the last day of retention that was reported.
     */
    public static class LevelTracker {

        private static final LevelTracker instance = new LevelTracker();

        public static LevelTracker getInstance() {
            return instance;
        }

        public void setRunLevel(int level) {
            SharedPreferencesUtil.getInstance().setInt("APP_RUN_LEVEL", level);
        }

        public void saveRetention(Context context) {
            // Stores the day count as it is at call time, so the saved value changes only when
            // this is called again.
            SharedPreferencesUtil.getInstance().setInt("RETENTION_DAY", LaunchDayTracker.getInstance().getDaysSinceFirstPlay(context));
        }
    }
}
