/*
 * Robolectric tests for LaunchDayTracker: launch counting, play data from the legacy store, day
 * and level counts, and eligibility. start builds a TestHost with APP_KEY set to key-7 and the
 * given APP_TYPE, and clears the tracker singleton, so each test begins with a new tracker.
 * putLegacy writes ints straight into the legacy_prefs file with commit, so the value is saved
 * before the next line runs.
 */
package app.common;

import android.app.Application;
import android.content.Context;

import com.common.common.AppType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.AppContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchDayTrackerTest {

    private Application app;

    private void start(String appType) throws Exception {
        app = TestHost.start("APP_KEY", "key-7", "APP_TYPE", appType);
        TestHost.reset(LaunchDayTracker.class, "instance");
    }

    private void putLegacy(String key, int value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("legacy_prefs", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    @Test
    public void countLaunchCounts() throws Exception {
        start(AppType.SDK);
        LaunchDayTracker tracker = LaunchDayTracker.getInstance();
        assertEquals(0, tracker.getLaunchCount());
        tracker.countLaunch(app);
        tracker.countLaunch(app);
        assertEquals(2, tracker.getLaunchCount());
        // The launch count is kept in the default store under the app key read from meta-data,
        // here key-7.
        assertEquals(2, AppContext.getInt("key-7", 0));
        assertTrue(tracker.getLastLaunchTime() == 0);
    }

    @Test
    public void playDataOfGameAppComesFromLegacyStore() throws Exception {
        start(AppType.C_GAME_APP);
        // For a game app with no legacy data, play times start at 1. After putLegacy, the values
        // come from the legacy file, and a null context gives 0.
        assertEquals(1, LaunchDayTracker.getPlayTimes(app));
        putLegacy("user_playTimes", 9);
        putLegacy("user_firstPlayTime", 1000);
        assertEquals(9, LaunchDayTracker.getPlayTimes(app));
        assertEquals(1000, LaunchDayTracker.getFirstPlayTime(app));
        assertEquals(0, LaunchDayTracker.getPlayTimes(null));
    }

    @Test
    public void otherAppsMigrateFromLegacyStoreOnce() throws Exception {
        // the earlier version's data is there before the start
        putLegacy("user_playTimes", 5);
        putLegacy("user_firstPlayTime", 1234);
        start(AppType.SDK);
        assertEquals(5, LaunchDayTracker.getPlayTimes(app));
        assertEquals(1234, LaunchDayTracker.getFirstPlayTime(app));
        // For other apps the legacy values are copied into the default store at start, so later
        // legacy writes are not seen: 6 is written, but 5 is still read.
        putLegacy("user_playTimes", 6);
        assertEquals(5, LaunchDayTracker.getPlayTimes(app));
        assertEquals(5, AppContext.getInt("user_playTimes", 0));
    }

    @Test
    public void daysSinceFirstPlayAndDayCount() throws Exception {
        start(AppType.SDK);
        // First play is stored as seconds since the epoch, three days back; getDaysSinceFirstPlay
        // counts the first day as well, which gives 4.
        int threeDaysAgo = (int) (System.currentTimeMillis() / 1000 - 3 * 86400);
        AppContext.putInt("user_firstPlayTime", threeDaysAgo);
        LaunchDayTracker tracker = LaunchDayTracker.getInstance();
        assertEquals(4, tracker.getDaysSinceFirstPlay(app));
        assertEquals(2, tracker.getDayCount(1));
        assertEquals(2, tracker.getDayCount(1));
    }

    @Test
    public void levelsCountFromTheFirstLevel() throws Exception {
        start(AppType.SDK);
        LaunchDayTracker tracker = LaunchDayTracker.getInstance();
        assertTrue(tracker.isLevelValid(1));
        // A repeated level does not count again, and the jump from 2 to 5 adds just one, giving 3.
        assertEquals(1, tracker.getLevelCount(1));
        assertEquals(2, tracker.getLevelCount(2));
        assertEquals(2, tracker.getLevelCount(2));
        assertEquals(3, tracker.getLevelCount(5));

        // A new tracker over the same stored data rejects level 1, which the first tracker
        // accepted, and counts 0 for both levels and days.
        TestHost.reset(LaunchDayTracker.class, "instance");
        LaunchDayTracker late = LaunchDayTracker.getInstance();
        assertFalse(late.isLevelValid(3));
        assertFalse(late.isLevelValid(1));
        assertEquals(0, late.getLevelCount(1));
        assertEquals(0, late.getDayCount(1));
    }

    @Test
    public void eligibleWithConsentAndAge() throws Exception {
        start(AppType.SDK);
        LaunchDayTracker tracker = LaunchDayTracker.getInstance();
        // isEligible needs both POLICY_CONSENT and POLICY_AGE stored as true; consent alone is not
        // enough.
        assertFalse(tracker.isEligible());
        AppContext.putBoolean("POLICY_CONSENT", true);
        assertFalse(tracker.isEligible());
        AppContext.putBoolean("POLICY_AGE", true);
        assertTrue(tracker.isEligible());
    }
}
