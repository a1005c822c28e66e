/*
 * Uses reflection on android.app.ActivityThread to take every provider whose description contains
 * MobileAdsInitializeProvider out of the bound application's provider list, holding them so
 * installYandexProvider can install them later through installContentProviders. init must run
 * first and reach its end, since it fills the static activityThread and installProvidersMethod
 * that installYandexProvider uses. Shared state lives in static fields, and the initialized flag
 * belongs to the single instance from getInstance.
 */
package app.platform;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.util.Log;

import com.common.common.utils.CommonUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ProviderHook {
    public static Class<?> activityThreadClass;
    public static Object activityThread;
    public static Method installProvidersMethod;
    /**
     * Providers removed by init and held for installYandexProvider.
     */
    public static List<ProviderInfo> yandexProviders = new ArrayList<>();
    public static List<ProviderInfo> otherProviders = new ArrayList<>();
    /**
     * Every provider init keeps, in their original order; it becomes the bound application's
     * provider list.
     */
    public static List<ProviderInfo> filteredProviders = new ArrayList<>();
    public boolean initialized = false;
    private static volatile ProviderHook instance;

    public static ProviderHook getInstance() {
        if (instance == null) {
            synchronized (ProviderHook.class) {
                if (instance == null) {
                    instance = new ProviderHook();
                }
            }
        }
        return instance;
    }

    private void log(String msg) {
        Log.d("ProviderHookUtils -- ", msg);
    }

    // Removes the Yandex ads provider from the bound application so it can be installed later.
    public void init() {
        // When disabled it returns before setting initialized, so a later call can still do the
        // work once enabled.
        if (!CommonUtils.isEnabled()) return;
        log("ProviderHookUtils: init");
        // Only the first enabled call proceeds, even if that attempt fails partway through.
        if (initialized) return;
        initialized = true;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
            Method m = activityThreadClass.getDeclaredMethod("currentActivityThread");
            m.setAccessible(true);
            activityThread = m.invoke(null);

            Field mBoundApplicationField =
                    activityThreadClass.getDeclaredField("mBoundApplication");
            mBoundApplicationField.setAccessible(true);
            Object mBoundApplication = mBoundApplicationField.get(activityThread);

            Field providersField =
                    mBoundApplication.getClass().getDeclaredField("providers");
            providersField.setAccessible(true);

            @SuppressWarnings("unchecked")
            List<ProviderInfo> providers =
                    (List<ProviderInfo>) providersField.get(mBoundApplication);

            // With an empty list nothing is filtered and installProvidersMethod stays unset.
            if (providers.size() == 0) return;
            log("initProvider providers:" + providers);
            for (ProviderInfo p : providers) {
                // Matching is a substring test on the ProviderInfo's string form.
                if (p.toString().contains("MobileAdsInitializeProvider")) {
                    yandexProviders.add(p);
                    log("find yandex provider");
                } else {
                    filteredProviders.add(p);
                }
            }
            log("set providers:" + filteredProviders);
            // Swaps in the filtered list object, so the framework reads only the kept providers
            // from this field from now on.
            providersField.set(mBoundApplication, filteredProviders);

            installProvidersMethod = activityThreadClass.getDeclaredMethod(
                    "installContentProviders", Context.class, List.class);
            installProvidersMethod.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
            log(" Exception" + e.toString());
        }
    }

    public void installYandexProvider(Context context) throws Exception {
        log(" init Yandex Provider");
        // Installs the held providers on the stored ActivityThread with the given context;
        // reflection errors reach the caller.
        installProvidersMethod.invoke(activityThread, context, yandexProviders);
    }
}
