/*
 * Sends events through each EventLogger method to a local back end and reads back what arrived.
 * setUp starts a fresh Backend, and tearDown stops the current one. Backend.flushAndAwait flushes
 * the uploads and returns the arrived items as "kind name data" strings, with the kind telling
 * which sink an item went through.
 */
package app.statistic;

import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import app.common.EventLogger;
import core.AppContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

    /**
     * One test replaces this field with new back ends, so tearDown stops whichever one is current.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static HashMap<String, Object> map(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void everyMethodReachesThePipeline() throws Exception {
        // A single-thread executor runs the logger's work one task at a time.
        EventLogger.setExecutor(backend.app, Executors.newSingleThreadExecutor());
        EventLogger.logEvent("a1", 1);
        EventLogger.logEventContext(backend.app, "a2");
        EventLogger.logEventLabel(backend.app, "a3", "L");
        EventLogger.logEventWithLabelValue(backend.app, "a4", "L", 2);
        EventLogger.logEventCount(backend.app, "a5", 3);
        EventLogger.logEventAmount(backend.app, "a6", 4);
        EventLogger.logEventAmount("a7", 5);
        EventLogger.logEventValue("a8", 6);
        EventLogger.logEventSimple("a9");
        EventLogger.logEventWithLabelAndValue("b1", "L", 5);
        EventLogger.logEventLabelSimple("b3", "L");
        EventLogger.logEventWithParams("b4", map("k", 1));
        EventLogger.logSimpleEvent("b5");
        EventLogger.logEventWithMap(backend.app, "b6", map("k", 2));
        EventLogger.logNewEventWithValues("c3", "{\"q\":3}", 1);
        EventLogger.logNewEventSimple("c4");
        EventLogger.logNewEventLabel("c5", "{\"q\":5}");
        EventLogger.logPurchase("sword", "id-1");
        EventLogger.logEventDouble("shield", 2, 0.99);
        // The wait ends once "upload c5" has arrived. The assertions below count on the earlier
        // events having arrived no later.
        List<String> items = backend.flushAndAwait("upload c5");

        // An int value alone gives an upload with empty data. The overloads that take a context or
        // a label go to the recorder with a type field: for example, logEventCount gives
        // duration_count and logEventAmount gives event_count.
        assertTrue(items.contains("upload a1 {}"));
        assertTrue(items.contains("recorder a2 {\"type\":\"simple\"}"));
        assertTrue(items.contains("recorder a3 {\"label\":\"L\",\"type\":\"event\"}"));
        assertTrue(items.contains("recorder a4 {\"count\":2,\"label\":\"L\",\"type\":\"label_count\"}"));
        assertTrue(items.contains("recorder a5 {\"count\":3,\"type\":\"duration_count\"}"));
        assertTrue(items.contains("recorder a6 {\"count\":4,\"type\":\"event_count\"}"));
        assertTrue(items.contains("recorder a7 {\"count\":5,\"type\":\"event_count\"}"));
        assertTrue(items.contains("recorder a8 {\"count\":6,\"type\":\"duration_count\"}"));
        assertTrue(items.contains("recorder a9 {\"type\":\"simple\"}"));
        // logEventWithLabelAndValue records the value as duration, with seconds 1.
        assertTrue(items.contains("recorder b1 {\"duration\":5,\"seconds\":1,\"label\":\"L\",\"type\":\"duration\"}"));
        assertTrue(items.contains("recorder b3 {\"label\":\"L\",\"type\":\"event\"}"));
        assertTrue(items.contains("upload b4 {\"k\":1}"));
        assertTrue(items.contains("upload b5 {}"));
        assertTrue(items.contains("upload b6 {\"k\":2}"));
        assertTrue(items.contains("upload c3 {\"q\":3}"));
        assertTrue(items.contains("upload c4 {}"));
        // The purchase and double-value events are checked only through this log tag, where the
        // purchase shows as "sword:id-1".
        String log = ShadowLog.getLogsForTag("COM-StatisticHelper").toString();
        assertTrue(log.contains("sword:id-1"));
        assertTrue(log.contains("shield"));
    }

    @Test
    public void onceOnlyVariantsReportOnceAcrossRestarts() throws Exception {
        // The loop runs every once-only call twice with a back end restarted in between. The flags
        // live in AppContext preferences, so they survive the restart.
        for (int run = 0; run < 2; run++) {
            EventLogger.logEventOnce("o1");
            EventLogger.logEventWithLabelOnce("o2", "L");
            // This call shares the o2/L key with the call above, so it is skipped even on the
            // first run. The second o3 and o5 calls are skipped the same way.
            EventLogger.logEventLabelOnceValue("o2", "L", 9);
            EventLogger.logNewEventParams("o3", map("k", 1));
            EventLogger.logNewEventWithParams("o3", map("k", 2), 1);
            EventLogger.logNewEventSimpleValue("o4");
            EventLogger.logNewEventLabelSimple("o5", "{\"q\":1}");
            EventLogger.logNewEventValues("o5", 1);
            backend.stop();
            backend = new Backend();
        }
        // The keys are app_event_<name>, app_event_<name>_label_<label> and app_new_event_<name>.
        assertTrue(AppContext.getBoolean("app_event_o1", false));
        assertTrue(AppContext.getBoolean("app_event_o2_label_L", false));
        assertTrue(AppContext.getBoolean("app_new_event_o3", false));
        // The o1 to o5 items logged while earlier back ends ran reach this final one, which shows
        // that queued items go out only when flushed.
        EventLogger.logEvent("marker");
        List<String> items = backend.flushAndAwait("upload marker");
        assertEquals(Collections.singletonList("recorder o1 {\"type\":\"simple\"}"), matching(items, " o1 "));
        assertEquals(Collections.singletonList("recorder o2 {\"label\":\"L\",\"type\":\"event\"}"), matching(items, " o2 "));
        assertEquals(Collections.singletonList("upload o3 {\"k\":1}"), matching(items, " o3 "));
        assertEquals(Collections.singletonList("upload o4 {}"), matching(items, " o4 "));
        assertEquals(Collections.singletonList("upload o5 {\"q\":1}"), matching(items, " o5 "));
    }

    /**
     * A space is put before each item so that " o1 " matches a whole name between the kind and the
     * data, and not, for example, "o10".
     */
    private static List<String> matching(List<String> items, String part) {
        List<String> found = new java.util.ArrayList<>();
        for (String item : items) {
            if ((" " + item).contains(part)) {
                found.add(item);
            }
        }
        return found;
    }

    @Test
    public void bundleEventsReachAnalytics() throws Exception {
        // These go to the analytics kind under their own parameter names, for example value and
        // virtual_currency_name for a spend.
        EventLogger.logSpendCurrency("gold", 10);
        EventLogger.logEarnCurrency("gems", 3);
        EventLogger.logUnlockAchievement("ach-1");
        EventLogger.logPostScore("hero", "4", "900");
        EventLogger.logTutorialBegin("intro");
        EventLogger.logTutorialComplete("intro");
        EventLogger.logShare("image", "it-1");
        EventLogger.logSelectContent("level", "it-2");
        List<String> items = backend.flushAndAwait("analytics select_content");
        assertTrue(items.contains("analytics spend_virtual_currency {\"value\":10,\"virtual_currency_name\":\"gold\"}"));
        assertTrue(items.contains("analytics earn_virtual_currency {\"value\":3,\"virtual_currency_name\":\"gems\"}"));
        assertTrue(items.contains("analytics unlock_achievement {\"achievement_id\":\"ach-1\"}"));
        assertTrue(items.contains("analytics post_score {\"character\":\"hero\",\"level\":\"4\",\"score\":\"900\"}"));
        assertTrue(items.contains("analytics tutorial_begin {}"));
        assertTrue(items.contains("analytics tutorial_complete {}"));
        assertTrue(items.contains("analytics share {\"content_type\":\"image\",\"item_id\":\"it-1\"}"));
        assertTrue(items.contains("analytics select_content {\"content_type\":\"level\",\"item_id\":\"it-2\"}"));
    }

    @Test
    public void errorsAreReported() throws Exception {
        // initAppInfo installs a default uncaught-exception handler. The old handler is put back
        // in finally so later tests keep theirs.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        EventLogger.initAppInfo(backend.app);
        try {
            // The handler is called directly, so the crash is reported without ending the test
            // thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The awaited prefix is this manually reported error, and the crash item has to be among
        // the items that arrived with it.
        ErrorReporter.report(new IllegalArgumentException("bad arg"));
        List<String> items = backend.flushAndAwait("error java.lang.IllegalArgumentException");
        assertTrue(items.toString().contains("java.lang.IllegalStateException: crash"));
        assertTrue(items.toString().contains("bad arg"));
    }

    @Test
    public void deviceInfoTakesSerialThenMacThenAndroidId() throws Exception {
        // device_id takes the serial when there is one, otherwise the Wi-Fi MAC, otherwise
        // ANDROID_ID. The mac field always carries the MAC.
        ShadowBuild.setSerial("SER-1");
        WifiManager wifi = (WifiManager) backend.app.getSystemService(android.content.Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:ff");
        JSONObject info = new JSONObject(EventLogger.buildDeviceInfoJson(backend.app));
        assertEquals("SER-1", info.getString("device_id"));
        assertEquals("aa:bb:cc:dd:ee:ff", info.getString("mac"));

        // An empty serial counts as missing.
        ShadowBuild.setSerial("");
        assertEquals("aa:bb:cc:dd:ee:ff", new JSONObject(EventLogger.buildDeviceInfoJson(backend.app)).getString("device_id"));

        shadowOf(wifi.getConnectionInfo()).setMacAddress("");
        Settings.Secure.putString(backend.app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        assertEquals("android-7", new JSONObject(EventLogger.buildDeviceInfoJson(backend.app)).getString("device_id"));
    }
}
