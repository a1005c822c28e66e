/*
 * Reads and writes user identifiers (union id, token, user id) in shared preferences under keys
 * built once by ByteStringDecoder at class load. It also lazily caches a company name, an app key
 * from manifest meta-data and an id from preferences in static fields. The union id, token and
 * user id accessors catch and log exceptions, so failures never reach callers, and those getters
 * then return an empty string.
 */
package app.common;

import app.statistic.ErrorReporter;

import ObfuscatedKeys.ByteStringDecoder;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.common.common.utils.SharedPreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

import core.AppContext;

/**
 * 用于存储/获取全局UnionId，用于区分用户
 */
public class UnionIdStore {

    private static final String unionIdKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});
    private static final String tokenKey  = ByteStringDecoder.decode(new byte[]{}, new byte[]{});
    private static final String appKeyC        = ByteStringDecoder.decode(new byte[]{}, new byte[]{});
    private static final String uidKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});
    private static String company;
    private static final String keyE= ByteStringDecoder.decode(new byte[]{}, new byte[]{});
    private static final String keyF = ByteStringDecoder.decode(new byte[]{}, new byte[]{});
    private static String appsFlyerId;
    private static final String userIdKey =  ByteStringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Only getUmengAppKey needs an instance; every other member is static.
     */
    private static UnionIdStore instance;

    private UnionIdStore() {

    }

    /**
     * Unionid 存储在 sharedPreferences中
     */
    public static void setUnionId(Context context, String unionId) {
        // A failed write is logged and dropped, so the caller cannot tell it apart from success.
        try {
            SharedPreferencesUtil.getInstance().setString(context, unionIdKey, unionId);
        } catch (Exception e) {
            LogWriter.logError("COM-UnionIdUtils", e.getMessage());
        }
    }

    public static void setToken(Context context, String token) {
        try {
            SharedPreferencesUtil.getInstance().setString(context, tokenKey, token);
        } catch (Exception e) {
            LogWriter.logError("COM-UnionIdUtils", e.getMessage());
        }
    }

    /**
     * 存储用户ID
     */
    public static void setUserId(Context context, String userId) {
        try {
            SharedPreferencesUtil.getInstance().setString(context, userIdKey, userId);
        } catch (Exception e) {
            LogWriter.logError("COM-UnionIdUtils", e.getMessage());
        }
    }

    public static UnionIdStore getInstance() {
        if (instance == null) {
            instance = new UnionIdStore();
        }

        return instance;
    }

    public static String getUserId(Context context) {
        try {
            // Returns an empty string both when nothing is stored and when reading throws.
            return SharedPreferencesUtil.getInstance().getString(context, userIdKey, "");
        } catch (Exception e) {
            LogWriter.logError("COM-UnionIdUtils", e.getMessage());
        }
        return "";
    }

    /**
     * 获取UnionId
     */
    public static String getUnionId(Context context) {
        try {
            return SharedPreferencesUtil.getInstance().getString(context, unionIdKey, "");
        } catch (Exception e) {
            LogWriter.logError("COM-UnionIdUtils", e.getMessage());
        }
        return "";
    }

    public static String getToken(Context context) {
        try {
            return SharedPreferencesUtil.getInstance().getString(context, tokenKey, "");
        } catch (Exception e) {
            LogWriter.logError("COM-UnionIdUtils", e.getMessage());
        }
        return "";
    }

    public static String getCompany() {
        // company is set to "" before reading, so a missing config, bad JSON or an absent key is
        // cached as empty and not retried in this process.
        if (company == null) {
            company = "";
            String encrypted = ConfigReader.read(AppContext.getContext(), "PrjBuild");
            if (encrypted == null){
                return company;
            }
            // The PrjBuild config value is decrypted with AesCipherUtil and parsed as JSON; its
            // "company" field becomes the cached value.
            String content = AesCipherUtil.decryptString(encrypted, ByteStringDecoder.decode(new byte[]{}, new byte[]{}), null);

            try {
                JSONObject json = new JSONObject(content);

                company = (String) json.get("company");
            } catch (JSONException e) {
                LogWriter.logMessage("Company配置文件未检测到");
            }
        }

        return company;
    }

    private static String cachedAppKey = "";

    /**
     * 获取UMengKey
     */
    public String getUmengAppKey() {
        // Only a non-empty key is cached, so a failed or empty lookup is repeated on the next
        // call. Any Throwable, such as from missing meta-data, is reported and leaves the cache
        // unchanged.
        if (TextUtils.isEmpty(cachedAppKey)) {
            try {
                Context context = AppContext.getContext();
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                cachedAppKey = ConfigIntParser.parse(info.metaData.get("UMENG_APPKEY"));
            } catch (Throwable e) {
                ErrorReporter.report(e);
            }

        }

        return cachedAppKey;
    }

    /**
     * 精简的取AF的ID
     */
    public static String getAppsFlyerId(Context context){
        // Reads the APPSFLY_ID preference until it yields a non-empty value, then keeps that value
        // in memory; unlike the accessors above, exceptions here are not caught.
        if(TextUtils.isEmpty(appsFlyerId)) {
            appsFlyerId = SharedPreferencesUtil.getInstance().getString(context, "APPSFLY_ID", "");
        }

        return appsFlyerId;
    }
}
