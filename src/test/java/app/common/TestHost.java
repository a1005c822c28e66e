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
        for (int i = 0; i + 1 < metaData.length; i += 2) {
            bundle.putString(metaData[i], metaData[i + 1]);
        }
        info.applicationInfo.metaData = bundle;
        try {
            reset(ActivityTracker.class, "instance");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        AppContext.init(app);
        return app;
    }

    /**
     * Clears a singleton that an earlier test left behind.
     */
    public static void reset(Class<?> type, String field) throws Exception {
        set(type, field, null);
    }

    public static void set(Class<?> type, String field, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
