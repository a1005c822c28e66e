package app.common;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import core.AppContext;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the library in the test's application, with the given manifest meta-data.
 */
public class TestHost {

    public static Application start(String... metaData) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle bundle = new Bundle();
        // no back end unless the test gives one: a closed port on this machine, and the sync
        // that the start begins is ended before the test goes on
        bundle.putString("BACKEND_URL", "http://127.0.0.1:1");
        for (int i = 0; i + 1 < metaData.length; i += 2) {
            bundle.putString(metaData[i], metaData[i + 1]);
        }
        info.applicationInfo.metaData = bundle;
        try {
            endEarlierSyncs();
            reset(ActivityTracker.class, "instance");
            reset(com.common.common.ConfigProvider.class, "remoteConfigClient");
            reset(AppVersion.class, "instance");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        AppContext.init(app);
        if (!java.util.Arrays.asList(metaData).contains("BACKEND_URL")) {
            try {
                endEarlierSyncs();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return app;
    }

    /**
     * Ends the online-parameter syncs that earlier tests started, so that none of them reaches this
     * test's back end or game callback.
     */
    private static void endEarlierSyncs() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("OnlineConfigSync".equals(thread.getName())) {
                thread.interrupt();
                thread.join(10000);
            }
        }
        com.common.route.UserGameHelperRoute route = com.common.route.UserGameHelperRoute.getInstance();
        ((java.util.List<?>) field(route.getClass(), "callbacks").get(route)).clear();
        field(route.getClass(), "lastCode").setInt(route, -1);
        field(route.getClass(), "trackerMarked").setBoolean(route, false);
    }

    /**
     * Clears a singleton that an earlier test left behind.
     */
    public static void reset(Class<?> type, String field) throws Exception {
        set(type, field, null);
    }

    public static void set(Class<?> type, String field, Object value) throws Exception {
        field(type, field).set(null, value);
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
