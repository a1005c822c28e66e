/*
 * Checks how StatisticHelper routes events to the back end, the AppsFlyer provider, the event
 * filter and the ad manager. setUp starts the back end with delayReportStatistic=true and clears
 * the provider's told list. It also resets the static AppsFlyerReporter.initialized and
 * EventRecorder.ready flags and empties the filter, so each test starts with no sink initialized.
 * Items sent to the back end are read through Backend.flushAndAwait.
 */
package app.statistic;

import com.common.common.helper.AdsManagerHelper;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.route.statistic.af.AppsFlyerStandIn;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import app.common.TestHost;
import core.AppContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StatisticHelperTest {

    private Backend backend;
    /**
     * This is the provider registered for AppsFlyerProvider, which records each call it gets as a
     * string in told.
     */
    private AppsFlyerStandIn appsFlyer;

    @Before
    public void setUp() throws Exception {
        backend = new Backend("delayReportStatistic", "true");
        appsFlyer = (AppsFlyerStandIn) Services.Registry.getInstance().get(com.common.route.statistic.af.AppsFlyerProvider.class);
        appsFlyer.told.clear();
        // These static flags outlive a test, so they are reset through reflection.
        TestHost.set(AppsFlyerReporter.class, "initialized", false);
        TestHost.set(EventRecorder.class, "ready", false);
        // An empty object clears the skip and rename rules left by an earlier test.
        EventFilter.getInstance().updateFilter(JsonParser.parseString("{}"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Arguments are key/value pairs. An odd count throws on the missing value, and the key "" is
     * used below as a routing flag.
     */
    private static HashMap<String, Object> params(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void sentEventsReachTheBackEnd() throws Exception {
        // Without initReporters, sendEvent still reaches the upload sink.
        StatisticHelper.sendEvent("level_won", params("level", 3));
        StatisticHelper.sendEventNoParams("menu_open", 0);
        List<String> items = backend.flushAndAwait("upload menu_open");
        assertTrue(items.contains("upload level_won {\"level\":3}"));
        assertTrue(items.contains("upload menu_open {}"));
    }

    @Test
    public void platformsChooseTheSinks() throws Exception {
        StatisticHelper.initReporters(backend.app, Executors.newSingleThreadExecutor());
        // Platform 3 with the "" flag reaches only AppsFlyer, and the flag is dropped from the
        // parameters. Without the flag, the event for 3 and 4 arrives nowhere. A "" of "1" with
        // platform 4 becomes a property item.
        StatisticHelper.sendEvent("only_af", params("", true, "k", "v"), 3);
        StatisticHelper.sendEvent("af_without_flag", params("k", "v"), 3, 4);
        StatisticHelper.sendEvent("only_props", params("", "1", "k", "v"), 4);
        StatisticHelper.sendEvent("only_upload", params("", true), 1);
        List<String> items = backend.flushAndAwait("upload only_upload");

        assertTrue(appsFlyer.told.contains("event only_af {k=v}"));
        assertFalse(appsFlyer.told.toString().contains("af_without_flag"));
        assertTrue(items.contains("property only_props {\"k\":\"v\"}"));
        assertFalse(items.toString().contains("upload only_af"));
        assertFalse(items.toString().contains("property only_af"));
        assertFalse(items.toString().contains("af_without_flag"));
        assertFalse(appsFlyer.told.toString().contains("only_upload"));
        // shouldReport accepts 4 alone but rejects 4 when it is given together with 1 and 3.
        assertTrue(StatisticHelper.shouldReport(4));
        assertFalse(StatisticHelper.shouldReport(4, 1, 3));
    }

    @Test
    public void filterSkipsAndRenames() throws Exception {
        // The filter comes as a JSON string that holds escaped JSON. updateFilter reads the skip
        // list and the rename map out of it.
        EventFilter.getInstance().updateFilter(JsonParser.parseString(
                "\"{\\\"skip\\\":[\\\"noisy\\\"],\\\"rename\\\":{\\\"old_name\\\":\\\"new_name\\\"}}\""));
        StatisticHelper.sendEventNoParams("noisy");
        StatisticHelper.sendEvent("old_name", params("a", 1));
        StatisticHelper.sendEventNoParams("marker");
        List<String> items = backend.flushAndAwait("upload marker");
        assertFalse(items.toString().contains("noisy"));
        assertTrue(items.contains("upload new_name {\"a\":1}"));
        assertFalse(items.toString().contains("old_name"));
        // The skipped and renamed events leave "marker" as the ad manager's last event.
        assertEquals("marker", AdsManagerHelper.getInstance().getLastEvent());
        // A null event name is rejected.
        assertFalse(EventTracker.getInstance().acceptEvent(null, params()));
    }

    @Test
    public void gameEventsReachTheAdManager() {
        // A "start" event sets the current game, and the game_start and game_continue events keep
        // their mode_level per event name.
        StatisticHelper.sendEvent("start", params("game_name", "Space Quest"));
        StatisticHelper.sendEvent("game_start", params("mode_level", "boss rush 2"));
        StatisticHelper.sendEvent("game_continue", params("mode_level", "8"));
        AdsManagerHelper ads = AdsManagerHelper.getInstance();
        assertEquals("Space Quest", ads.getCurrentGame());
        assertEquals("boss rush 2", ads.getModeLevel("game_start"));
        assertEquals("8", ads.getModeLevel("game_continue"));
    }

    @Test
    public void initReportersSetsUpEverySink() throws Exception {
        assertFalse(EventRecorder.isReady());
        StatisticHelper.initReporters(backend.app, Executors.newSingleThreadExecutor());
        assertTrue(EventRecorder.isReady());
        // AppsFlyer's delay flag comes from the delayReportStatistic meta-data. A session is
        // started right after init.
        assertEquals("[initSDK delay=true, session start]", appsFlyer.told.toString());
    }

    @Test
    public void reportMethodsReachTheirSinks() throws Exception {
        StatisticHelper.initReporters(backend.app, Executors.newSingleThreadExecutor());
        StatisticHelper.reportEvent(backend.app, "e1", "lbl");
        StatisticHelper.reportSimpleEvent(backend.app, "e2");
        StatisticHelper.reportEventCount(backend.app, "e3", 4);
        StatisticHelper.reportDurationCount(backend.app, "e4", 5);
        // The third argument becomes seconds and the fourth becomes duration.
        StatisticHelper.reportDuration(backend.app, "e5", "lbl", 6, 7);
        StatisticHelper.reportEventLabelCount(backend.app, "e6", "lbl", 8);
        StatisticHelper.reportEventWithParams(backend.app, "e7", params("x", "y"));
        StatisticHelper.reportEventJson("e8", "{\"z\":1}", 1);
        StatisticHelper.reportSequenceEvent("e9", "{\"step\":2}");
        // Level 3 gives four results: a recorder af_level_achieved with label time_level_3, a
        // property item, an AppsFlyer line, and APP_RUN_LEVEL stored as 3.
        StatisticHelper.reportAppRunLevel(3);
        List<String> items = backend.flushAndAwait("upload app_run_level");

        assertTrue(items.contains("recorder e1 {\"label\":\"lbl\",\"type\":\"event\"}"));
        assertTrue(items.contains("recorder e2 {\"type\":\"simple\"}"));
        assertTrue(items.contains("recorder e3 {\"count\":4,\"type\":\"event_count\"}"));
        assertTrue(items.contains("recorder e4 {\"count\":5,\"type\":\"duration_count\"}"));
        assertTrue(items.contains("recorder e5 {\"duration\":7,\"seconds\":6,\"label\":\"lbl\",\"type\":\"duration\"}"));
        assertTrue(items.contains("recorder e6 {\"count\":8,\"label\":\"lbl\",\"type\":\"label_count\"}"));
        assertTrue(items.contains("upload e7 {\"x\":\"y\"}"));
        assertTrue(items.contains("upload e8 {\"z\":1}"));
        assertTrue(items.contains("third_party e9 {\"step\":2}"));
        assertTrue(items.contains("recorder af_level_achieved {\"label\":\"time_level_3\",\"type\":\"event\"}"));
        assertTrue(items.contains("property app_run_level {\"level\":3}"));
        assertTrue(appsFlyer.told.contains("online time level 3"));
        assertEquals(3, SharedPreferencesUtil.getInstance().getInt("APP_RUN_LEVEL", 0));
    }

    @Test
    public void retentionIsReportedOncePerDayWhenReady() throws Exception {
        RetentionReporter.reportRetentionDays(backend.app);
        StatisticHelper.initReporters(backend.app, Executors.newSingleThreadExecutor());
        // The first-play time is stored in seconds. One day ago, that counts as day 2.
        AppContext.putInt("user_firstPlayTime", (int) (System.currentTimeMillis() / 1000 - 86400));
        StatisticHelper.reportRetention(backend.app);
        // Of the two reportRetentionDays calls and the reportRetention call, exactly one
        // day_2_start item results, and RETENTION_DAY is stored as 2.
        RetentionReporter.reportRetentionDays(backend.app);
        StatisticHelper.sendEventNoParams("marker");
        List<String> items = backend.flushAndAwait("upload marker");
        int reports = 0;
        for (String item : items) {
            if (item.equals("recorder user_days {\"label\":\"day_2_start\",\"type\":\"event\"}")) {
                reports++;
            }
        }
        assertEquals(1, reports);
        assertTrue(appsFlyer.told.contains("next day start"));
        assertEquals(2, SharedPreferencesUtil.getInstance().getInt("RETENTION_DAY", 0));
    }

    @Test
    public void appsFlyerHearsNothingBeforeInit() {
        // Every AppsFlyerReporter call before initSdk is dropped.
        AppsFlyerReporter.reportEventName("early");
        AppsFlyerReporter.reportOnlineTimeLevel(1);
        AppsFlyerReporter.reportNextDayStart(backend.app);
        AppsFlyerReporter.manualStartSession();
        AppsFlyerReporter.reportAdClickCount(backend.app, "ad_click", 2);
        assertTrue(appsFlyer.told.isEmpty());

        AppsFlyerReporter.initSdk(backend.app, false);
        AppsFlyerReporter.reportEventName("later");
        AppsFlyerReporter.reportAdClickCount(backend.app, "ad_click", 2);
        AppsFlyerReporter.manualStartSession();
        // After init the calls arrive in order, and the ad-click count is added to the event name
        // as ad_click_2.
        assertEquals("[initSDK delay=false, event later, event ad_click_2, session start]", appsFlyer.told.toString());
    }
}
