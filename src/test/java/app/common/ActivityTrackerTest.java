/*
 * Robolectric tests for ActivityTracker and DurationTimer, each run against a new Backend that
 * setUp makes and tearDown stops. The tracker test takes two activities through starting, going to
 * the background, a short return and a long return. It checks the activity stack, the ConfigStore
 * listener, the uploads read through flushAndAwait and the attribution session start. The timer
 * test checks stored timestamps, intervals and elapsed times, and that stopping a timer uploads
 * it.
 */
package app.common;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.statistic.AppsFlyerReporter;
import app.statistic.Backend;
import app.statistic.Services;
import com.common.route.statistic.af.AppsFlyerProvider;
import com.common.route.statistic.af.AppsFlyerStandIn;
import app.statistic.StatisticHelper;
import core.AppContext;
import core.ConfigStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void tracksActivitiesAndForegroundSwitches() throws Exception {
        ActivityTracker tracker = ActivityTracker.getInstance(backend.app);
        AppsFlyerStandIn appsFlyer = (AppsFlyerStandIn) Services.Registry.getInstance().get(AppsFlyerProvider.class);
        AppsFlyerReporter.initSdk(backend.app, false);
        appsFlyer.told.clear();
        final List<String> heard = new ArrayList<>();
        tracker.addListener(new ConfigStore() {
            @Override public void onForeground() { heard.add("foreground"); }
            @Override public void onBackground() { heard.add("background"); }
        });

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), tracker.getTopActivity());
        assertSame(second.get(), AppContext.getCurrentActivity());
        // getActivityList orders the activities newest first.
        assertEquals(Arrays.asList(second.get(), first.get()), tracker.getActivityList());
        // The listener hears foreground only once, though two activities started.
        assertEquals(Arrays.asList("foreground"), heard);
        assertFalse(tracker.isBackground());

        // This event is sent before the app goes to the background, so the app_background upload
        // checked below carries it as last_event together with its level 4.
        StatisticHelper.sendEvent("level_end", new java.util.HashMap<>(java.util.Collections.singletonMap("level", (Object) 4)));
        first.pause().stop();
        second.pause().stop();
        assertEquals(Arrays.asList("foreground", "background"), heard);
        assertTrue(tracker.isBackground());
        List<String> items = backend.flushAndAwait("upload app_background");
        assertTrue(items.contains("upload app_background {\"level\":4,\"last_event\":\"level_end\"}"));
        assertTrue(items.contains("recorder app {\"label\":\"app_background\",\"type\":\"event\"}"));

        // Three seconds of main-looper time pass in the background, which getBackgroundDuration
        // reports as 3000 ms. That is under SessionManager's 30 second timeout, so this return
        // starts no new session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        second.restart();
        assertEquals(3000, tracker.getBackgroundDuration());
        assertEquals(Arrays.asList("foreground", "background", "foreground"), heard);
        items = backend.flushAndAwait("upload app_foreground {\"background_duration\":");
        assertTrue(items.contains("apm app_foreground_apm {}"));
        assertFalse(appsFlyer.told.contains("session start"));

        second.stop();
        // 31 seconds is past the 30 second timeout, so the next return starts a new attribution
        // session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        second.restart();
        assertTrue(appsFlyer.told.contains("session start"));

        // Destroying the top activity uncovers first; once first is destroyed too, the tracker has
        // no top activity.
        second.stop().destroy();
        assertSame(first.get(), tracker.getTopActivity());
        first.destroy();
        assertNull(tracker.getTopActivity());
    }

    @Test
    public void durationTimerMeasuresAndReports() throws Exception {
        DurationTimer timer = DurationTimer.getInstance();
        timer.setTimestamp("a", 1000L);
        timer.setTimestamp("b", 400L);
        // getInterval subtracts the second timestamp from the first: 1000 − 400 = 600.
        assertEquals(Long.valueOf(600L), timer.getInterval("a", "b"));
        assertNull(timer.getInterval("a", "missing"));
        assertNull(timer.getElapsed("missing"));
        // A timestamp one minute ahead of now gives a null elapsed time, the same as an unknown
        // name.
        timer.setTimestamp("future", System.currentTimeMillis() + 60000);
        assertNull(timer.getElapsed("future"));

        timer.startTimer("loading");
        Thread.sleep(5);
        assertTrue(timer.getElapsed("loading") > 0);
        // Stopping the timer drops it, so getElapsed returns null, and it queues an upload that
        // carries the timer's name.
        timer.stopTimer("loading");
        assertNull(timer.getElapsed("loading"));
        List<String> items = backend.flushAndAwait("upload  {");
        assertTrue(items.toString().contains("\"name\":\"loading\""));
    }
}
