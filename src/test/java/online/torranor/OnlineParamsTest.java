/*
 * Robolectric tests of the online-parameter loading against a local HTTP back end whose data
 * folder each test fills first. They cover the encoded configuration request, the encrypted cache
 * and its confirmation by hash, AB key reports and their retries, and OSS downloads. They also
 * cover load-state delivery to late listeners and the pay and timing switches. Each test builds a
 * folder with dataDir, starts the app on it through Backend and waits for a load-state code
 * collected in gameStates. It then checks parameters through ConfigProvider and the requests the
 * back end logged.
 */
package online.torranor;

import android.content.Context;
import android.os.Looper;

import com.common.common.ConfigProvider;
import com.common.route.UserGameHelperRoute;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.common.TestHost;
import app.statistic.Backend;
import app.common.DurationTimer;
import app.logging.LogGate;
import app.platform.ParamsFetcher;
import app.statistic.EventFilter;
import pay.api.PayApiProvider;
import pay.performance.PayPerformanceTracker;
import paylegacy.OssLoader;
import payv3.PayApiV3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnlineParamsTest {

    /**
     * Shared answer: two parameters, one AB key whose report the tests follow, a 3600 cache
     * duration and server version 7, which the cache tests read back.
     */
    static final String CONFIG = "{\"paramValueMap\":{\"coins\":\"100\",\"enable_pay_api_v3\":\"1\"},"
            + "\"abConfig\":{\"ab_color\":\"blue\"},\"cacheDuration\":3600,\"serverVersion\":\"7\"}";

    private Backend backend;
    /**
     * Every load-state code passed to the callback, in arrival order; restart() clears it so
     * awaitState sees only codes of the new start.
     */
    private final List<Integer> gameStates = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Stops only the Backend now held in the field, so a test that swaps in a new one must
        // assign it here, as startWithoutGame does.
        backend.stop();
    }

    static File dataDir(String config, String... files) throws Exception {
        File dir = Files.createTempDirectory("backend").toFile();
        // Null leaves out config.json, so the back end answers the configuration request with HTTP
        // 500 and the load fails.
        if (config != null) {
            write(new File(dir, "config.json"), config);
        }
        // Takes files as name/text pairs, and the i + 1 bound ignores a trailing name without
        // text; (CONFIG, "callback_code", "9999") writes config.json and callback_code.
        for (int i = 0; i + 1 < files.length; i += 2) {
            write(new File(dir, files[i]), files[i + 1]);
        }
        return dir;
    }

    static void write(File file, String text) throws Exception {
        // Creating parent folders lets names such as oss/levels.json work; an existing file is
        // overwritten, which the OSS test uses to change config.json in place.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app against a back end of that data folder, with the load events turned on. */
    private void start(File dataDir) throws Exception {
        startWithoutGame(dataDir);
        UserGameHelperRoute.getInstance().addLoadStateCallback(gameStates::add);
    }

    private void startWithoutGame(File dataDir) throws Exception {
        backend = new Backend(dataDir, "", "true", "CHANNEL_COUNTRY", "DE");
    }

    private void restart() throws Exception {
        // The same data folder is reused, and app storage from the first start stays, which the
        // cache-confirmation test relies on.
        File dir = backend.dataDir;
        backend.stop();
        gameStates.clear();
        start(dir);
    }

    private void awaitState(int code) throws InterruptedException {
        // Tests wait for 2 after a full answer, 1 after the back end confirms the cached hash, and
        // 0 when loading fails.
        Backend.await("load state " + code, () -> gameStates.contains(code));
    }

    @Test
    public void startFetchesEncodedSignedRequestAndCachesTheAnswer() throws Exception {
        start(dataDir(CONFIG));
        awaitState(2);
        assertEquals("100", ConfigProvider.getOnlineConfigParams("coins"));

        // The first request to / is the configuration request; its data field is the decoded
        // ENCODE_DATA, parsed as the JSON the library sent.
        JsonObject request = JsonParser.parseString(backend.requests("/").get(0).get("data").getAsString()).getAsJsonObject();
        assertEquals("com.common.common", request.get("_pkg").getAsString());
        assertEquals("1.0.0", request.get("_app_version").getAsString());
        assertEquals("DE", request.get("_chnl_country").getAsString());
        assertEquals(35, request.get("_os_version").getAsInt());
        assertTrue(request.has("_dev_model") && request.has("_manufacturer") && request.has("lang"));

        String stored = backend.app.getSharedPreferences("onlineSp2", Context.MODE_PRIVATE).getString("onlineJson2", "");
        // The stored cache is kept in encoded form behind the enc: prefix, so the parameter name
        // must not appear in plain text.
        assertTrue(stored.startsWith("enc:"));
        assertFalse(stored.contains("coins"));

        backend.stop();
        // This back end has no config.json and answers with HTTP 500, so the value can only come
        // from the cache the first start saved.
        backend = new Backend(dataDir(null));
        assertEquals("100", ConfigProvider.getOnlineConfigParams("coins"));
    }

    @Test
    public void confirmedCacheKeepsParametersUnderTheCurrentVersion() throws Exception {
        start(dataDir(CONFIG));
        awaitState(2);
        String hash = ConfigProvider.getOnlineParamCache().getRequestHash();
        restart();
        awaitState(1);
        JsonObject second = JsonParser.parseString(backend.requests("/").get(0).get("data").getAsString()).getAsJsonObject();
        // The second start sends the stored hash as cache_code, and the back end, matching it,
        // answers only cacheEffect with abConfig, cacheDuration and serverVersion; coins comes
        // from the cache, while 7 and 3600 come from that short answer.
        assertEquals(hash, second.get("cache_code").getAsString());
        assertEquals("100", ConfigProvider.getOnlineConfigParams("coins"));
        assertEquals("1.0000", ConfigProvider.getOnlineConfigParams("_cur_req_ver"));
        assertEquals("7", ConfigProvider.getOnlineParamCache().getServerVersion());
        assertEquals(3600, ConfigProvider.getOnlineParamCache().getCacheDuration());
    }

    @Test
    public void abKeysAreReportedAndRemovedOnSuccess() throws Exception {
        start(dataDir(CONFIG));
        awaitState(2);
        OnlineParamCache cache = ConfigProvider.getOnlineParamCache();
        // With no callback_code file the back end answers the report with code 0000, after which
        // the key leaves both the AB map and the key list.
        Backend.await("AB callback", () -> !cache.getAbConfigMap().containsKey("ab_color"));
        List<JsonObject> reports = callbacks();
        assertEquals(1, reports.size());
        assertEquals("blue", reports.get(0).get("data").getAsString());
        assertTrue(cache.getKeyList().isEmpty());
    }

    @Test
    public void failedAbReportIsRetriedThreeTimesThenDropped() throws Exception {
        start(dataDir(CONFIG, "callback_code", "9999"));
        awaitState(2);
        OnlineParamCache cache = ConfigProvider.getOnlineParamCache();
        // callback_code 9999 makes every report fail. Each round waits for retry count 1, 2, then
        // 3, and idles the main looper 10 seconds so the delayed next report runs. After the third
        // retry the key is dropped, giving 4 reports: the first plus three retries.
        for (int retry = 1; retry <= 3; retry++) {
            final int expected = retry;
            Backend.await("retry " + retry, () -> cache.getRetryCount("ab_color") == expected);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        Backend.await("drop", () -> !cache.getAbConfigMap().containsKey("ab_color"));
        assertEquals(4, callbacks().size());
    }

    private List<JsonObject> callbacks() {
        List<JsonObject> found = new CopyOnWriteArrayList<>();
        for (JsonObject request : backend.requests("/")) {
            // Configuration requests carry scVer in their query and AB reports don't, so this
            // keeps only the reports.
            if (!request.get("query").getAsString().contains("scVer")) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void ossFilesAreDownloadedOnceAndMerged() throws Exception {
        // The back end replaces {base} with its own URL, so the three URL parameters point at its
        // /oss/ files; ossUrlParam names what to download, and ossUrlEncryption makes it encrypt
        // shop with remoteOssSecretKey.
        String config = "{\"paramValueMap\":{\"coins\":\"5\",\"levels\":\"{base}/oss/levels.json\","
                + "\"shop\":\"{base}/oss/shop.json\",\"nds_event_filter\":\"{base}/oss/filter.json\"},"
                + "\"ossUrlParam\":[\"levels\",\"shop\",\"nds_event_filter\"],\"ossUrlEncryption\":{\"shop\":true},"
                + "\"remoteOssSecretKey\":\"s3cret\",\"cacheDuration\":60,\"serverVersion\":\"8\"}";
        start(dataDir(config, "oss/levels.json", "{\"max\":30}", "oss/shop.json", "{\"sale\":true}",
                "oss/filter.json", "{\"skip\":[\"oss_skipped\"]}"));
        awaitState(2);
        assertEquals("5", ConfigProvider.getOnlineConfigParams("coins"));
        assertEquals("{\"max\":30}", ConfigProvider.getOnlineConfigParams("levels"));
        assertEquals("{\"sale\":true}", ConfigProvider.getOnlineConfigParams("shop"));
        // The skip list in the downloaded filter file reaches EventFilter.
        assertTrue(EventFilter.shouldSkipEvent("oss_skipped", null));
        assertEquals(3, backend.server.received().stream().filter(r -> r.get("path").getAsString().startsWith("/oss/")).count());

        // Only coins changes. TestHost.start loads again against the same running server, so its
        // log spans both loads. The OSS count staying 3 shows the files were not fetched again,
        // yet levels keeps its content.
        write(new File(backend.dataDir, "config.json"), config.replace("\"coins\":\"5\"", "\"coins\":\"6\""));
        gameStates.clear();
        TestHost.start("BACKEND_URL", backend.server.url());
        UserGameHelperRoute.getInstance().addLoadStateCallback(gameStates::add);
        awaitState(2);
        assertEquals("6", ConfigProvider.getOnlineConfigParams("coins"));
        assertEquals("{\"max\":30}", ConfigProvider.getOnlineConfigParams("levels"));
        assertEquals(3, backend.server.received().stream().filter(r -> r.get("path").getAsString().startsWith("/oss/")).count());
    }

    @Test
    public void versionWithThreeDotsWarnsOnTheMainThreadAndTheSyncSaves() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A three-dot version name must still load and save; the warning toast is posted to the
        // main looper, which idle() runs before the toast is read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0.1";
        start(dataDir(CONFIG));
        awaitState(2);
        assertEquals("100", ConfigProvider.getOnlineConfigParams("coins"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("版本号最多只能有两个点"));
    }

    @Test
    public void failedSaveKeepsNoRequestHash() throws Exception {
        // an answer without paramValueMap can't be saved
        start(dataDir("{\"abConfig\":{\"ab_color\":\"blue\"},\"cacheDuration\":60}"));
        // Saving this answer fails, so no hash is stored and no request sent in this test carries
        // cache_code.
        awaitState(0);
        assertEquals(null, ConfigProvider.getOnlineParamCache().getRequestHash());
        for (JsonObject request : backend.requests("/")) {
            assertFalse(request.get("data").getAsString().contains("cache_code"));
        }
    }

    @Test
    public void failedOssDownloadIsRetriedAndReported() throws Exception {
        String config = "{\"paramValueMap\":{\"levels\":\"{base}/oss/missing.json\"},\"ossUrlParam\":[\"levels\"]}";
        start(dataDir(config));
        awaitState(0);
        List<String> items = backend.flushAndAwait("upload  {\"result\":\"failed\"}");
        long failures = items.stream().filter(i -> i.startsWith("upload remotecfg_oss") && i.contains("\"request_status\":\"fail\"")).count();
        // The missing file gets 404 each time; the download requests and the uploaded
        // remotecfg_oss failure events both number 15.
        assertEquals(15, failures);
        assertEquals(15, backend.requests("/oss/missing.json").size());
    }

    @Test
    public void loadStateReachesEventsListenersAndTheGame() throws Exception {
        startWithoutGame(dataDir(CONFIG));
        final boolean[] heard = {false};
        ConfigProvider.getOnlineConfigTracker().addConfigSuccessListener(() -> heard[0] = true);
        Backend.await("listener", () -> heard[0]);
        UserGameHelperRoute.getInstance().addLoadStateCallback(gameStates::add);
        List<Integer> later = new CopyOnWriteArrayList<>();
        UserGameHelperRoute.getInstance().addLoadStateCallback(later::add);
        // Both callbacks were added after loading, and each already holds [2] right after
        // registration, so a late callback gets the last state at once.
        assertEquals("[2]", gameStates.toString());
        assertEquals("[2]", later.toString());
        List<String> items = backend.flushAndAwait("upload  {\"result\":\"success\"");
        assertTrue(items.contains("upload  {\"name\":\"start\"}"));
    }

    @Test
    public void failedSyncRetriesThenReportsFailure() throws Exception {
        start(dataDir(null));
        awaitState(0);
        assertEquals("", ConfigProvider.getOnlineConfigParams("coins"));
        backend.flushAndAwait("upload  {\"result\":\"failed\"}");

        List<String> heard = new CopyOnWriteArrayList<>();
        SyncTask task = new SyncTask(() -> {
            heard.add("run");
            throw new IllegalStateException("down");
        });
        task.setListener(new SyncTask.SyncListener() {
            @Override public void onStart() { heard.add("start"); }
            @Override public void onRetry(int runCount) { heard.add("retry " + runCount); }
            @Override public void onFailure() { heard.add("failure"); }
            @Override public void onSuccess(ConfigResult configResult) { heard.add("success"); }
        });
        task.start();
        Backend.await("failure", () -> heard.contains("failure"));
        // The work always throws: onStart comes once, a run precedes each retry notice, and
        // onFailure follows the third run without a third retry, so the run count is 3.
        assertEquals("[start, run, retry 1, run, retry 2, run, failure]", heard.toString());
        assertEquals(3, task.getRunCount());
    }

    @Test
    public void cacheDurationVersionAndAbKeyRemoval() throws Exception {
        // The failing report keeps ab_color in the AB map, so removeAbKey below has a key to
        // remove.
        start(dataDir(CONFIG, "callback_code", "9999"));
        awaitState(2);
        OnlineParamCache cache = ConfigProvider.getOnlineParamCache();
        assertEquals(3600, cache.getCacheDuration());
        long remaining = cache.getRemainingTime();
        assertTrue(remaining > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One second of idling lowers the remaining time by exactly 1000, so it counts
        // milliseconds on the Robolectric clock.
        assertEquals(remaining - 1000, cache.getRemainingTime());
        assertEquals("7", cache.getServerVersion());
        cache.clearCache();
        assertEquals(0, cache.getRemainingTime());
        assertEquals(0, cache.getCacheDuration());

        assertTrue(cache.getAbConfigMap().containsKey("ab_color"));
        cache.removeAbKey("ab_color", true);
        assertFalse(cache.getKeyList().contains("ab_color"));
        // A new cache reads the stored data: coins is still there and ab_color is gone, so
        // removeAbKey(key, true) also changed the saved AB configuration.
        OnlineParamCache fresh = new OnlineParamCache();
        assertEquals("100", fresh.getConfigValue("coins"));
        assertFalse(fresh.getAbConfigMap().containsKey("ab_color"));
    }

    @Test
    public void logGateTimesItsKeyOnlyWhenOn() throws Exception {
        start(dataDir(CONFIG));
        // With the static timingEnabled flag off, startTimer leaves no entry in DurationTimer.
        TestHost.set(LogGate.class, "timingEnabled", false);
        LogGate.startTimer("gate_off");
        assertEquals(null, DurationTimer.getInstance().getElapsed("gate_off"));
        TestHost.set(LogGate.class, "timingEnabled", true);
        LogGate.startTimer("gate_on");
        Thread.sleep(5);
        LogGate.stopTimer("gate_on");
        List<String> items = backend.flushAndAwait("upload  {\"name\":\"gate_on\"");
        assertTrue(items.toString().contains("\"name\":\"gate_on\""));
        assertFalse(items.toString().contains("gate_off"));
    }

    @Test
    public void payApiAndPayTimingsFollowTheOnlineSwitches() throws Exception {
        start(dataDir(CONFIG));
        awaitState(2);
        // enable_pay_api_v3 is 1 in CONFIG, so the V3 API is chosen; clearing the static flag
        // makes the provider return OssLoader.
        assertTrue(PayApiProvider.createPayApi() instanceof PayApiV3);
        PayApiProvider.enablePayApiV3 = false;
        assertTrue(PayApiProvider.createPayApi() instanceof OssLoader);

        PayPerformanceTracker.beginPayResult("google");
        Thread.sleep(5);
        // The end naming apple has no matching begin and adds no event; the failed google end
        // closes the google begin.
        PayPerformanceTracker.endPayResult(true, "apple");
        PayPerformanceTracker.endPayResult(false, "google");
        // With the tracker off, the order-verify pair records nothing, so exactly one
        // pay_performance upload is expected: a failed pay_result with a duration.
        TestHost.set(PayPerformanceTracker.class, "enabled", false);
        PayPerformanceTracker.beginOrderVerify("google");
        Thread.sleep(5);
        PayPerformanceTracker.endOrderVerify(true, "google");
        TestHost.set(PayPerformanceTracker.class, "enabled", true);
        List<String> items = backend.flushAndAwait("upload pay_performance");
        List<String> pay = new CopyOnWriteArrayList<>();
        items.stream().filter(i -> i.startsWith("upload pay_performance")).forEach(pay::add);
        assertEquals(1, pay.size());
        assertTrue(pay.get(0).contains("\"action\":\"pay_result\"") && pay.get(0).contains("\"result\":\"failed\"")
                && pay.get(0).contains("_duration_ms"));
    }

    @Test
    public void paramsFetcherHandsOnSuccessOrFailure() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        ParamsFetcher.ResultCallback callback = new ParamsFetcher.ResultCallback() {
            @Override public void onSuccess(String str) { answers.add("success " + str); }
            @Override public void onFail(String str) { answers.add("fail"); }
        };
        startWithoutGame(dataDir(null));
        ParamsFetcher.getInstance().fetchParams(callback);
        Backend.await("failure", () -> answers.contains("fail"));
        // after the load: the game that registers now and a later request hear the failure too
        UserGameHelperRoute.getInstance().addLoadStateCallback(gameStates::add);
        ParamsFetcher.getInstance().fetchParams(callback);
        assertEquals("[0]", gameStates.toString());
        assertEquals("[fail, fail]", answers.toString());

        backend.stop();
        // With CONFIG the first fetch must be awaited, while the next one answers at once with the
        // same JSON.
        startWithoutGame(dataDir(CONFIG));
        ParamsFetcher.getInstance().fetchParams(callback);
        Backend.await("success", () -> answers.size() == 3);
        assertTrue(answers.get(2).startsWith("success ") && answers.get(2).contains("\"coins\":\"100\""));
        ParamsFetcher.getInstance().fetchParams(callback);
        assertTrue(answers.get(3).contains("\"coins\":\"100\""));
    }
}
