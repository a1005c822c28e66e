/*
 * Holds the online parameter configuration and its AB part in memory and in tagged shared
 * preferences, where each JSON blob is stored encrypted with a prefix. Raw JSON goes through
 * applyConfig, which flattens the main object into configMap as strings, updates the event filter,
 * rebuilds abConfigMap and keyList, and hands configMap to the OSS loader. getConfigMap and
 * getConfigValue load from preferences on first use. Cache lifetime is a duration plus an
 * elapsedRealtime timestamp, both mirrored to preferences and combined by getRemainingTime.
 */
package online.torranor;

import app.common.AppVersion;
import app.statistic.EventFilter;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.common.common.utils.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import core.AppContext;
import ObfuscatedKeys.ByteStringDecoder;

/**
 * 在线参数缓存
 */
public class OnlineParamCache {
    private static final String timestampKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});

    private static final String versionKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});

    private static final String durationKey = ByteStringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Null until parseAbConfig parses a non-empty AB object, so removeAbKey, getRetryCount and
     * setRetryCount need a config applied first. It also holds retry counters under key +
     * "_RETRY_COUNT".
     */
    private ConcurrentHashMap<String, String> abConfigMap;
    /**
     * Volatile, so a markReady on one thread is seen by isReady on others. Nothing here resets it.
     */
    private volatile boolean ready = false;
    /**
     * 转换后的配置信息
     */
    private ConcurrentHashMap<String, String> configMap;
    /**
     * Filled only by setRequestHash or loadRequestHash. getRequestHash returns null before either
     * runs.
     */
    private String requestHash;
    /**
     * Boxed so that null can mean not yet read from preferences. getCacheDuration loads it lazily,
     * and loadTimestamp does the same for cacheTimestamp.
     */
    private Long cacheDuration;
    private String serverVersion;
    private Long cacheTimestamp;
    /**
     * ab下发的key列表
     */
    private List<String> keyList = new ArrayList<>(4);

    /**
     * 从本地获取配置
     */
    public HashMap<String, String> getConfigMap() {
        // The first call loads both cached blobs. The returned copy keeps callers from changing
        // the live map.
        if (configMap == null) {
            applyConfig(readCachedJson("onlineJson2"), readCachedJson("onlineJsonAb"));
        }
        return new HashMap<>(configMap);
    }

    /**
     * 保存请求hash值
     */
    public void setRequestHash(String hash) {
        requestHash = hash;
        // Unlike the JSON blobs, the hash is written through setStringWithTag directly, without
        // encryptPrefixed.
        SharedPreferencesUtil.getInstance().setStringWithTag("onlineSp2", "REQUEST_HASH_KEY", requestHash);
    }

    /**
     * 移除key
     */
    public void removeAbKey(String abKey, boolean toLocal) {
        // Drops the key from the map and list, plus its retry counter. With toLocal, the remaining
        // AB map, counters included, is written back as JSON and replaces the stored AB blob.
        abConfigMap.remove(abKey);
        keyList.remove(abKey);
        abConfigMap.remove(abKey + "_RETRY_COUNT");
        if (toLocal) {
            Gson gson = new Gson();
            JsonElement jsonElement = gson.toJsonTree(abConfigMap);
            JsonObject abObject = jsonElement.getAsJsonObject();
            saveTagged("onlineJsonAb", abObject.toString());
        }
    }

    /**
     * Reuses the stored main JSON, stamps the current app version into it under _cur_req_ver, and
     * saves it with the new AB object. If the stored text does not parse to an object, the
     * exception is logged before anything is saved.
     */
    public void updateCacheWithVersion(Context context, JsonObject abObject) {
        String rootJson = readCachedJson("onlineJson2");
        try {
            JsonParser rootParser = new JsonParser();
            JsonObject root = (JsonObject) rootParser.parse(rootJson);
            String currentVersion = AppVersion.getInstance().getFormattedVersion(context);
            root.addProperty("_cur_req_ver", currentVersion);
            String jsonString = root.toString();
            saveAbConfig(abObject);
            saveTagged("onlineJson2", jsonString);
            String abJsonString = abObject == null ? "" : abObject.toString();
            applyConfig(jsonString, abJsonString);
            OnlineConfigUtils.logInfo("\u8bf7\u6c42\u7f13\u5b58\u751f\u6548\u4e2d\uff0c\u7f13\u5b58\u53c2\u6570\u914d\u7f6e = " + jsonString);
        } catch (Exception e) {
            OnlineConfigUtils.logInfo("\u8bf7\u6c42\u7f13\u5b58\u751f\u6548\u4e2d\uff0c\u672c\u5730\u914d\u7f6e\u5408\u5e76\u7248\u672c\u53f7\u5931\u8d25, exception:" + e.getMessage());
        }
    }

    /**
     * ab配置map
     */
    public Map<String, String> getAbConfigMap() {
        // Returns the live map, not a copy, and null before any AB config is parsed.
        return abConfigMap;
    }

    /**
     * A null element leaves the stored values alone. Otherwise the duration starts counting from
     * the elapsedRealtime reading taken here.
     */
    public void saveCacheTime(JsonElement durationElement) {
        if (durationElement != null) {
            cacheDuration = durationElement.getAsLong();
            cacheTimestamp = SystemClock.elapsedRealtime();
            SharedPreferencesUtil.getInstance().setLong(AppContext.getContext(), durationKey, cacheDuration);
            SharedPreferencesUtil.getInstance().setLong(AppContext.getContext(), timestampKey, cacheTimestamp);
        }
    }

    /**
     * Zeroing both values makes getRemainingTime report no cache.
     */
    public void clearCache() {
        cacheTimestamp = 0L;
        cacheDuration = 0L;
        SharedPreferencesUtil.getInstance().setLong(AppContext.getContext(), durationKey, 0);
        SharedPreferencesUtil.getInstance().setLong(AppContext.getContext(), timestampKey, 0);
    }

    /**
     * A missing counter counts as 0. A stored counter that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    public int getRetryCount(String abKey) {
        String retryCountKey = abKey + "_RETRY_COUNT";
        String retryCount = abConfigMap.get(retryCountKey);
        if (retryCount != null) {
            return Integer.parseInt(retryCount);
        }
        return 0;
    }

    public long getCacheDuration() {
        if (cacheDuration == null) {
            cacheDuration = SharedPreferencesUtil.getInstance().getLong(AppContext.getContext(), durationKey, 0);
        }
        return cacheDuration;
    }

    /**
     * Does the same save as updateCacheWithVersion, but stamps the root object passed in instead
     * of the stored one, so root must not be null.
     */
    public void updateCacheNoEffect(Context context, JsonObject abObject, JsonObject root) {
        String currentVersion = AppVersion.getInstance().getFormattedVersion(context);
        root.addProperty("_cur_req_ver", currentVersion);
        String jsonString = root.toString();
        saveAbConfig(abObject);
        saveTagged("onlineJson2", jsonString);
        String abJsonString = abObject == null ? "" : abObject.toString();
        applyConfig(jsonString, abJsonString);
        OnlineConfigUtils.logInfo("\u8bf7\u6c42\u7f13\u5b58\u4e0d\u751f\u6548\uff0c\u4fdd\u5b58\u4e0b\u53d1\u7684\u53c2\u6570\u914d\u7f6e");
    }

    /**
     * A null object overwrites the stored AB blob with an encrypted empty value.
     */
    public void saveAbConfig(JsonObject abObject) {
        if (abObject != null) {
            OnlineConfigUtils.logInfo("" + abObject);
            saveTagged("onlineJsonAb", abObject.toString());
        } else {
            saveTagged("onlineJsonAb", "");
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The counter lives only in abConfigMap. It reaches preferences only when removeAbKey later
     * saves with toLocal.
     */
    public void setRetryCount(String abKey, String retryCount) {
        String retryCountKey = abKey + "_RETRY_COUNT";
        abConfigMap.put(retryCountKey, retryCount);
    }

    public void markReady() {
        ready = true;
        OnlineConfigUtils.logInfo("\u901a\u77e5\u5728\u7ebf\u53c2\u6570\u5df2\u7ecf\u62ff\u5230, \u7ed3\u679c:true");
    }

    /**
     * An empty stored value leaves any in-memory hash untouched.
     */
    public void loadRequestHash() {
        String hashValue = SharedPreferencesUtil.getInstance().getStringWithTag("onlineSp2", "REQUEST_HASH_KEY", "");
        if (!TextUtils.isEmpty(hashValue)) {
            requestHash = hashValue;
            OnlineConfigUtils.logInfo("getCachedRequestHash hashValue:" + hashValue);
        }
    }

    /**
     * A null element or value changes nothing. Otherwise memory and preferences are updated
     * together.
     */
    public void setServerVersion(JsonElement serverVersionElement) {
        if (serverVersionElement != null) {
            String version = serverVersionElement.getAsString();
            if (version != null) {
                serverVersion = version;
                SharedPreferencesUtil.getInstance().setString(AppContext.getContext(), versionKey, version);
            }
        }
    }

    /**
     * 保存的值减去保存后经过的时间；记录无效时清除并返回0
     */
    public long getRemainingTime() {
        // Example: a duration of 60000 saved at elapsedRealtime 1000, read at 31000, gives 60000 -
        // 30000 = 30000, and the result turns negative once the cache has expired. A zero
        // timestamp, or one later than now (as after a reboot resets elapsedRealtime), clears the
        // cache instead.
        long duration = getCacheDuration();
        if (duration == 0) {
            return 0;
        }
        long currentTime = SystemClock.elapsedRealtime();
        long timestamp = loadTimestamp();
        if (timestamp != 0 && timestamp <= currentTime) {
            return duration - (currentTime - timestamp);
        }
        clearCache();
        return 0L;
    }

    private long loadTimestamp() {
        if (cacheTimestamp == null) {
            cacheTimestamp = SharedPreferencesUtil.getInstance().getLong(AppContext.getContext(), timestampKey, 0L);
        }
        return cacheTimestamp;
    }

    /**
     * Every blob passes through encryptPrefixed, which matches the decryptPrefixed step in
     * readCachedJson.
     */
    private void saveTagged(String key, String value) {
        String encryptedValue = OnlineConfigUtils.encryptPrefixed(value);
        SharedPreferencesUtil.getInstance().setStringWithTag("onlineSp2", key, encryptedValue);
    }

    private void applyConfig(String json, String abJsonString) {
        if (configMap == null) {
            configMap = new ConcurrentHashMap<>();
        }
        // Empty or "{}" JSON keeps the current entries rather than clearing them, so a blank cache
        // does not wipe values already loaded.
        if (!TextUtils.isEmpty(json) && !"{}".equals(json)) {
            try {
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObject = (JsonObject) jsonParser.parse(json);
                configMap.clear();
                for (String key : jsonObject.keySet()) {
                    String value = "";
                    JsonElement jsonElement = jsonObject.get(key);
                    // Primitives keep their plain text, so a JSON string "abc" is stored as abc
                    // without quotes. Objects, arrays and JSON null are stored as their JSON text.
                    if (jsonElement != null && jsonElement.isJsonPrimitive()) {
                        value = jsonElement.getAsString();
                    } else if (jsonElement != null) {
                        value = jsonElement.toString();
                    }

                    if (value != null && key != null) {
                        configMap.put(key, value);
                    }

                }
                // The filter receives the nds_event_filter element, which is null when the key is
                // absent.
                EventFilter.getInstance().updateFilter(jsonObject.get("nds_event_filter"));
            } catch (Exception e) {
                // Any exception from parsing, the cast or the loop leaves the main map empty.
                configMap.clear();
            }
        }

        // AB parsing and the OSS pass run even when the main JSON was empty or failed.
        parseAbConfig(abJsonString);

        OssConfigLoader.parseOssConfig(configMap);
    }

    private static String readCachedJson(String key) {
        String cachedJson = SharedPreferencesUtil.getInstance().getStringWithTag("onlineSp2", key, "");
        return OnlineConfigUtils.decryptPrefixed(cachedJson);
    }

    /**
     * 解析ab配置
     */
    private void parseAbConfig(String abJsonString) {
        try {
            if (!TextUtils.isEmpty(abJsonString)) {
                JsonParser jsonParser = new JsonParser();
                JsonObject config = jsonParser.parse(abJsonString).getAsJsonObject();
                if (config != null) {
                    // A fresh map replaces the old one rather than clearing it, so a reference
                    // obtained earlier from getAbConfigMap keeps the old entries.
                    abConfigMap = new ConcurrentHashMap<>(4);
                    keyList.clear();
                    Set<String> nameSet = config.keySet();
                    for (String tag : nameSet) {
                        keyList.add(tag);
                        // A value that getAsString cannot convert throws here, which falls through
                        // to clearing both collections.
                        abConfigMap.put(tag, config.get(tag).getAsString());
                    }
                    OnlineConfigUtils.logInfo(abConfigMap.toString());
                    return;
                }
            }
        } catch (Exception e) {
            OnlineConfigUtils.logInfo("\u89e3\u6790AB\u914d\u7f6e\u51fa\u73b0\u5f02\u5e38");
        }
        // Empty, unparsable or failing AB text empties the existing map and list. abConfigMap
        // stays null if it was never created.
        if (abConfigMap != null) {
            abConfigMap.clear();
        }
        if (keyList != null) {
            keyList.clear();
        }
    }

    /**
     * ab下发的key列表
     */
    public List<String> getKeyList() {
        // Returns the live list, which parseAbConfig and removeAbKey modify in place.
        return keyList;
    }

    /**
     * 返回保存的服务器版本号
     *
     * @return 如果不存在，返回null
     */
    public String getServerVersion() {
        // The value is cached after the first read. An empty stored value is cached too and
        // reported as null.
        if (serverVersion == null) {
            serverVersion = SharedPreferencesUtil.getInstance().getString(AppContext.getContext(), versionKey, "");
        }
        return TextUtils.isEmpty(serverVersion) ? null : serverVersion;
    }

    public String getRequestHash() {
        return requestHash;
    }

    /**
     * key对应的在线参数
     */
    public String getConfigValue(String key) {
        String value = "";
        try {
            // Any failure, including a null key rejected by ConcurrentHashMap, is printed, and the
            // empty string is returned.
            if (configMap == null) {
                applyConfig(readCachedJson("onlineJson2"), readCachedJson("onlineJsonAb"));
            }

            if (configMap.containsKey(key)) {
                value = configMap.get(key);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }
}
