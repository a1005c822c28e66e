/*
 * Robolectric tests for the app.common helpers: AES text round trips, version formatting and
 * saving, GlobalParams storage and launch intents, string resources found by name, toasts and
 * UnionIdStore. setUp starts a TestHost whose meta-data holds an app key, which the UnionIdStore
 * test reads back. setVersion clears the AppVersion singleton through TestHost.reset and then
 * edits the package info, so the next instance sees the new version.
 */
package app.common;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.common.common.R;
import com.common.common.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppCommonTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestHost.start("UMENG_APPKEY", "5f1a2b3c");
    }

    @Test
    public void aesRoundTripAndWrongKey() {
        String secret = AesCipherUtil.encryptString("hello 世界", "key-1", "iv-1");
        assertEquals("hello 世界", AesCipherUtil.decryptString(secret, "key-1", "iv-1"));
        // Decrypting with the wrong key gives null instead of throwing.
        assertNull(AesCipherUtil.decryptString(secret, "key-2", "iv-1"));
    }

    @Test
    public void appVersionPadsAndSaves() throws Exception {
        setVersion("1.2.3", 7);
        assertEquals(7, AppVersion.getInstance().getVersionCode(app));
        assertEquals("1.2.3", AppVersion.getInstance().getVersionName(app));
        // The formatted version keeps the major number and pads minor and patch to two digits
        // each: 1.2.3 gives 1.0203, and 1.12.5 later gives 1.1205.
        assertEquals("1.0203", AppVersion.getInstance().getFormattedVersion(app));
        AppVersion.getInstance().saveLastUseVersion(app);
        // saveLastUseVersion stores the formatted form, not the version name, under
        // LAST_USE_VERSION in the default store.
        assertEquals("1.0203", SharedPreferencesUtil.getInstance().getString(app, "LAST_USE_VERSION", ""));

        setVersion("1.12.5", 8);
        assertEquals("1.1205", AppVersion.getInstance().getFormattedVersion(app));
    }

    private void setVersion(String name, int code) throws Exception {
        // Clearing the singleton makes the next getInstance build a new AppVersion, which then
        // reads the package info as changed below.
        TestHost.reset(AppVersion.class, "instance");
        android.content.pm.PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = name;
        info.versionCode = code;
    }

    @Test
    public void globalParamsStoreAndIntents() {
        GlobalParams params = GlobalParams.getInstance();
        params.clear();
        params.put("level", 12);
        params.put("name", "ann");
        // A number put in comes back as text from getString.
        assertEquals("12", params.getString("level"));
        params.remove("name");
        assertNull(params.get("name"));
        params.saveToPrefs(app);
        params.clear();
        assertNull(params.get("level"));
        params.loadFromPrefs(app);
        // After the save and the clear, loadFromPrefs restores level as the text "12", not the
        // number that was put in.
        assertEquals("12", params.get("level"));

        // A comopen link gives its msg parameter, an intent with the OpenAppInfo extra gives that
        // extra, and an intent with neither sets the info to "".
        params.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("comopen://x?msg=hi")));
        assertEquals("hi", params.getOpenAppInfo());
        params.handleIntent(new Intent().putExtra("OpenAppInfo", "from push"));
        assertEquals("from push", params.getOpenAppInfo());
        params.handleIntent(new Intent());
        assertEquals("", params.getOpenAppInfo());
    }

    @Test
    public void localeResourceByName() {
        assertEquals(R.string.no_market_hint, LocaleResources.getLocalizedResource("no_market_hint"));
        // An unknown name gives 0, which is never a valid resource id.
        assertEquals(0, LocaleResources.getLocalizedResource("no_such_string"));
    }

    @Test
    public void toastsShowAndNullContextShowsNone() {
        ToastUtils toasts = ToastUtils.getInstance();
        // A null context shows nothing, so the later count of 5 covers only the five calls below
        // that have a context.
        toasts.showToast(null, "none", false);
        assertEquals(0, ShadowToast.shownToastCount());
        toasts.showShortToast(app, "short");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        toasts.showLongToast(app, "long");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        toasts.showToastWithDuration(app, "timed", Toast.LENGTH_SHORT);
        toasts.showAppToast("app");
        assertEquals("app", ShadowToast.getTextOfLatestToast());
        toasts.showCurrentToast("current");
        // Idling the main looper runs whatever the last call posted, so the count and the latest
        // text include its toast.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(5, ShadowToast.shownToastCount());
        assertEquals("current", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unionIdStoreKeepsIdsAndReadsAppData() {
        // the keys are hidden strings that the build leaves empty, so they share one entry
        UnionIdStore.setUnionId(app, "u-1");
        assertEquals("u-1", UnionIdStore.getUnionId(app));
        UnionIdStore.setToken(app, "t-1");
        assertEquals("t-1", UnionIdStore.getToken(app));
        UnionIdStore.setUserId(app, "42");
        assertEquals("42", UnionIdStore.getUserId(app));

        assertEquals("Example Studio", UnionIdStore.getCompany());
        // The key matches the value given for the app key in setUp.
        assertEquals("5f1a2b3c", UnionIdStore.getInstance().getUmengAppKey());
        // The AppsFlyer id is read from APPSFLY_ID in the default preferences store.
        SharedPreferencesUtil.getInstance().setString(app, "APPSFLY_ID", "af-9");
        assertEquals("af-9", UnionIdStore.getAppsFlyerId(app));
    }
}
