/*
 * Covers small platform helpers in Robolectric. These are the key-value store over a SQLite file,
 * the meta-data-gated provider hook, gesture-exclusion rects, the advertising-id lookup, the cache
 * key, list and callback helpers, safe runnables and the logcat recorder's marker file. Tests that
 * need the library call TestHost.start, and singletons under test are reset through reflection so
 * that getInstance runs its checks again.
 */
package app.platform;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;

import com.bytedance.sdk.component.image.DelegatingCallback;
import com.maticoo.sdk.video.exo.upstream.q_2;
import com.moloco.sdk.internal.services.AdvertisingIdProvider;
import com.moloco.sdk.internal.services.AdvertisingIdResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import ads.cache.CacheKeyUtil;
import app.common.ContextHolder;
import app.common.TestHost;
import app.evsavan.BidRunnableHelper;
import app.statistic.IntPair;
import core.AppContext;
import io.bidmachine.internal.utils.LogSafeRunnable;
import net.pubnative.lite.sdk.vpaid.VpaidUtils;
import util.logcat.LogcatRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Test
    public void keyValueStoreReadsTheDataTable() {
        Application app = TestHost.start();
        // KeyValueStore reads this database name and its data(key, value) table. A missing key and
        // an empty key both give null.
        SQLiteDatabase db = app.openOrCreateDatabase("jsb.sqlite", 0, null);
        db.execSQL("CREATE TABLE data(key TEXT PRIMARY KEY,value TEXT)");
        db.execSQL("INSERT INTO data(key, value) VALUES (?, ?)", new Object[]{"coins", "250"});
        db.close();
        assertEquals("250", KeyValueStore.getItemValue(app, "coins"));
        assertNull(KeyValueStore.getItemValue(app, "gems"));
        assertNull(KeyValueStore.getItemValue(app, ""));
    }

    @Test
    public void providerHookRunsOnlyWhenEnabled() throws Exception {
        TestHost.start();
        // The instance is cleared so init runs fresh. Without ENABLE_PROVIDER_HOOK in the
        // meta-data, init leaves initialized false.
        TestHost.reset(ProviderHook.class, "instance");
        ProviderHook.getInstance().init();
        assertFalse(ProviderHook.getInstance().initialized);

        // from attachBaseContext, before the start
        Application app = TestHost.start("ENABLE_PROVIDER_HOOK", "true");
        // With AppContext's context cleared, init can only find the flag through the context given
        // to ContextHolder.
        TestHost.reset(AppContext.class, "context");
        ContextHolder.setContext(app.getBaseContext());
        ProviderHook.getInstance().init();
        assertTrue(ProviderHook.getInstance().initialized);
    }

    @Test
    public void gestureExclusionRects() {
        TestHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        GestureExclusionHelper.applyGestureExclusion(activity, view, false);
        // With false, the exclusion is one empty Rect.
        assertEquals(Collections.singletonList(new Rect()), view.getSystemGestureExclusionRects());

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        GestureExclusionHelper.applyGestureExclusion(activity, view, true);
        // With true, the rect covers the full width and the height minus 16 dp. For example,
        // density 2.0 on a 1080×1920 screen gives (0, 0, 1080, 1888).
        Rect expected = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels - (int) (metrics.density * 16));
        assertEquals(Collections.singletonList(expected), view.getSystemGestureExclusionRects());
    }

    @Test
    public void advertisingIdDependsOnTracking() {
        Application app = TestHost.start();
        AdvertisingIdProvider provider = new AdvertisingIdProvider(app);
        // With no advertising_id in the secure settings, the provider reports limited tracking.
        assertEquals(AdvertisingIdResult.LimitedAdTracking.INSTANCE, provider.fetchAdvertisingId());
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");
        assertEquals(new AdvertisingIdResult.AdvertisingIdValue("38400000-8cf0-11bd-b23e-10b96e40000d"), provider.fetchAdvertisingId());
        // limit_ad_tracking set to 1 wins over a stored id.
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        assertEquals(AdvertisingIdResult.LimitedAdTracking.INSTANCE, provider.fetchAdvertisingId());
    }

    @Test
    public void smallHelpers() {
        Uri uri = Uri.parse("https://cdn.example/v.mp4");
        // The second constructor argument is the key when it is non-null; otherwise the URI string
        // is used.
        assertEquals("custom", CacheKeyUtil.buildCacheKey(new q_2(uri, "custom")));
        assertEquals("https://cdn.example/v.mp4", CacheKeyUtil.buildCacheKey(new q_2(uri, null)));
        // listOf keeps mixed types and nulls in their order.
        assertEquals(Arrays.asList("a", 2, null, "d"), VpaidUtils.listOf("a", 2, null, "d"));
        final String[] forwarded = {null};
        // The callback hands the result string on unchanged.
        new DelegatingCallback(json -> forwarded[0] = json).onResult("{\"ok\":1}");
        assertEquals("{\"ok\":1}", forwarded[0]);
        IntPair pair = new IntPair(3, 9);
        assertEquals(3, pair.getFirst());
        assertEquals(9, pair.getSecond());
    }

    @Test
    public void bidRunnableRunsAndLogsWhatThrows() {
        final int[] runs = {0};
        BidRunnableHelper.runSafely(new LogSafeRunnable() {
            @Override public void run() { runs[0]++; }
        });
        // The thrown exception is caught by runSafely rather than escaping the test, and it is
        // logged together with its throwable.
        BidRunnableHelper.runSafely(new LogSafeRunnable() {
            @Override public void run() { throw new IllegalStateException("boom"); }
        });
        assertEquals(1, runs[0]);
        assertEquals("boom", ShadowLog.getLogsForTag("BidMachine").get(0).throwable.getMessage());
    }

    @Test
    public void logcatRecorderStartsOnlyWithItsMarker() throws Exception {
        // APP_KEY names the marker file APP_TOOLS/<key>_RecodeLogFile in external storage. Without
        // that file, startRecord writes no log line.
        Application app = TestHost.start("APP_KEY", "key-7");
        TestHost.reset(LogcatRecorder.class, "instance");
        LogcatRecorder.getInstance(app).startRecord(null);
        assertTrue(ShadowLog.getLogsForTag("LogcatFile").isEmpty());

        File marker = new File(Environment.getExternalStorageDirectory(), "APP_TOOLS/key-7_RecodeLogFile");
        assertTrue(marker.getParentFile().mkdirs() && marker.createNewFile());
        // The instance is cleared again, because the marker is checked when a new recorder starts.
        TestHost.reset(LogcatRecorder.class, "instance");
        LogcatRecorder.getInstance(app).startRecord(null);
        assertTrue(ShadowLog.getLogsForTag("LogcatFile").get(0).msg.startsWith("startRecord"));
    }
}
