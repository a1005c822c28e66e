/*
 * Holds the application context as static state and gives the library one place for preferences,
 * device ids, app metadata, logging and the current activity. init must run first. It stores the
 * application context, shares it with ContextHolder, registers the activity tracker's lifecycle
 * callbacks so getCurrentActivity can answer, and starts loading the online parameters. The
 * preference helpers here all go through the SharedPreferencesUtil singleton and its default
 * store, and the meta-data lookups go through DateUtil.getValue.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;

import com.common.common.utils.SharedPreferencesUtil;

import com.common.common.ConfigProvider;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.TimeZone;
import java.util.UUID;

import app.common.ActivityTracker;
import app.common.AppVersion;
import app.common.ChannelInfo;
import app.common.ContextHolder;
import app.common.DateUtil;
import app.common.LogWriter;
import app.common.SecureUtil;
import app.device.DeviceIds;

/**
 * The library's application-wide state. The app starts the library with {@link #init(Application)}.
 */
public class AppContext {

    private static Context context;
    private static boolean flag = true;

    /**
     * The start: the app calls this once with its Application.
     */
    public static void init(Application application) {
        // Until this line runs, getContext and every method that reads the static context see
        // null.
        context = application.getApplicationContext();
        ContextHolder.setContext(context);
        // The tracker only sees activities created after this registration, so getCurrentActivity
        // depends on init running before the first activity starts.
        application.registerActivityLifecycleCallbacks(ActivityTracker.getInstance(context).getLifecycleCallbacks());
        ConfigProvider.startOnlineParams(context);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Reads the meta-data entry named by AppInfo.current.name, which is APP_KEY.
     */
    public static String getAppKey(Context ctx) {
        return DateUtil.getValue(AppInfo.current.name, ctx);
    }

    public static String getAppType() {
        return DateUtil.getValue("APP_TYPE", context);
    }

    public static String getPackageName(Context ctx) {
        return ctx.getPackageName();
    }

    public static int getInt(String key, int defValue) {
        return SharedPreferencesUtil.getInstance().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        SharedPreferencesUtil.getInstance().setInt(key, value);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return SharedPreferencesUtil.getInstance().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferencesUtil.getInstance().setBoolean(key, value);
    }

    public static String getPreference(String key, String defValue) {
        return SharedPreferencesUtil.getInstance().getString(context, key, defValue);
    }

    public static void setPreference(String key, String value) {
        SharedPreferencesUtil.getInstance().setString(context, key, value);
    }

    /**
     * Set before the app leaves for another app (such as the store).
     */
    public static void setFlag(boolean value) {
        flag = value;
    }

    public static Activity getCurrentActivity() {
        return ActivityTracker.getInstance(context).getTopActivity();
    }

    /**
     * The back end's base URL: the app's manifest meta-data BACKEND_URL, else the default below.
     */
    public static String getBackendUrl() {
        String url = DateUtil.getValue("BACKEND_URL", context);
        // url must not be null here; an empty string selects the default.
        return url.isEmpty() ? "https://api.example:8608" : url;
    }

    /**
     * ctx must be an activity context for the dialog window to show; the OK button has no
     * listener, so it only closes the dialog.
     */
    public static void showDialog(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Marks a stored value as encrypted.
     */
    public static String getEncryptPrefix() {
        return "enc:";
    }

    /**
     * The id of this install, made on its first use.
     */
    public static String getDeviceId() {
        // A random UUID is made on the first call and saved under DEVICE_GUID in the default
        // store, so later calls return the same text until the app's data is cleared.
        String id = getPreference("DEVICE_GUID", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            setPreference("DEVICE_GUID", id);
        }
        return id;
    }

    /**
     * The device's Android id, or its SHA-256 digest.
     */
    public static String getDeviceIdentifier(boolean hashed) {
        String androidId = DeviceIds.getAndroidId();
        // A null Android id is returned as null even when hashed is true, because it never reaches
        // SecureUtil.sign.
        return hashed && androidId != null ? SecureUtil.sign(androidId) : androidId;
    }

    /**
     * The device's advertising id, "" when the device has none.
     */
    public static String getDeviceOaid() {
        try {
            // getAdvertisingIdInfo blocks and throws when called on the main thread. The catch
            // turns that, and any other failure such as missing Play services, into "".
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppVersion(Context ctx) {
        return AppVersion.getInstance().getVersionName(ctx);
    }

    public static String getAppChannel() {
        return ChannelInfo.getInstance().getChannel();
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getZone(Context ctx) {
        return TimeZone.getDefault().getID();
    }

    public static void log(String msg) {
        LogWriter.logMessage(msg);
    }

    public static void log(String tag, String msg) {
        LogWriter.log(tag, msg);
    }

    public static void logDebug(String msg) {
        LogWriter.debug("COM-AppContext", msg);
    }
}
