/*
 * Fetches and stores remote configuration. parseConfig reads the server's JSON answer and records
 * the cache duration and server version. When the cache is not in effect, it first downloads every
 * OSS file the answer names, then stores the new parameters, the AB config and the request hash.
 * downloadOssFiles turns each listed parameter into a URL and downloads it through
 * RemoteConfigClient.downloadText, trying the whole batch up to five times. It saves each file
 * encrypted under a signed name and writes the key-to-file-name map to RCFOSSConfigMapper, which
 * parseOssConfig later reads back and decrypts.
 */
package online.torranor;

import app.common.AesCipherUtil;
import app.common.SecureUtil;
import app.statistic.EventFilter;

import android.content.Context;
import android.text.TextUtils;

import core.AppContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 从 OSS 下载并解析配置文件。
 */
public class OssConfigLoader {

    private final RemoteConfigClient remoteClient;
    private final OnlineConfigTracker reporter;
    /**
     * Set only by the three-argument constructor; parseConfig uses it without a check, so the
     * loader must be built with a cache store before parsing.
     */
    private OnlineParamCache cacheStore;
    /**
     * Put before every OSS parameter value to form the download URL; signing prefix plus value
     * also yields the local file name.
     */
    private static final String secretPrefix = ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{});

    public OssConfigLoader(RemoteConfigClient remoteClient, OnlineConfigTracker reporter) {
        this.remoteClient = remoteClient;
        this.reporter = reporter;
    }

    public OssConfigLoader(RemoteConfigClient remoteClient, OnlineParamCache cacheStore, OnlineConfigTracker reporter) {
        this(remoteClient, reporter);
        this.cacheStore = cacheStore;
    }

    /**
     * Takes the configuration that the server answered: new parameters (their OSS files
     * downloaded first) with the AB configuration, or, when the server says the cache holds, the
     * cached parameters under the current version. Then the AB callbacks are sent.
     */
    public ConfigResult parseConfig(Context context, String configJson) {
        JsonObject root = JsonParser.parseString(configJson).getAsJsonObject();
        JsonObject abObject = root.has("abConfig") ? root.getAsJsonObject("abConfig") : null;
        // A missing or false cacheEffect counts as remote, meaning fresh parameters and OSS files
        // must be taken from this answer.
        boolean remote = !(root.has("cacheEffect") && root.get("cacheEffect").getAsBoolean());
        // Duration and version are stored in both branches and passed as raw elements, which are
        // null when the keys are absent.
        cacheStore.saveCacheTime(root.get("cacheDuration"));
        cacheStore.setServerVersion(root.get("serverVersion"));
        if (remote) {
            // OSS files are fetched before paramValueMap is stored, so a failed download throws
            // here and the cache keeps its previous parameters; the exception fails the caller's
            // fetch.
            if (!downloadOssFiles(context, root)) {
                throw new IllegalStateException("OSS download failed");
            }
            cacheStore.updateCacheNoEffect(context, abObject, root.getAsJsonObject("paramValueMap"));
            // A remote answer must carry requestHash; without it this line throws after the
            // parameters were already stored.
            cacheStore.setRequestHash(root.get("requestHash").getAsString());
        } else {
            cacheStore.updateCacheWithVersion(context, abObject);
        }
        // Pending AB callbacks are flushed only after the cache update, so dispatchEvent works on
        // the AB config just stored.
        remoteClient.flushPendingEvents();
        // The remote flag later chooses load state 2 (fresh data) or 1 (cached data).
        return new ConfigResult(remote);
    }

    // 文件是否已下载
    private boolean isFileDownloaded(Context context, String fileName) {
        // A file counts as downloaded only if it exists in the app's files directory and is
        // non-empty, so a zero-length file is fetched again.
        File file = new File(context.getFilesDir(), fileName);
        return file.exists() && file.length() > 0;
    }

    /**
     * Reads the key-to-file-name map written by downloadOssFiles, decrypts each named file and
     * puts the plain text into ossConfig under its key. Nothing happens when the mapper is absent.
     * Any exception ends the loop, but entries already put stay in the map.
     */
    public static void parseOssConfig(ConcurrentHashMap<String, String> ossConfig) {
        if (OnlineConfigUtils.fileExists(AppContext.getContext(), "RCFOSSConfigMapper")) {
            String jsonContent = OnlineConfigUtils.readFile(AppContext.getContext(), "RCFOSSConfigMapper");
            try {
                if (!TextUtils.isEmpty(jsonContent)) {
                    OnlineConfigUtils.logInfo("OSS配置文件内容 = " + jsonContent);
                }
                JsonObject config = (JsonObject) new JsonParser().parse(jsonContent);
                for (String key : config.keySet()) {
                    String fileName = config.get(key).getAsString();
                    String ossConfigResult = OnlineConfigUtils.decryptPrefixed(OnlineConfigUtils.readFile(AppContext.getContext(), fileName));
                    OnlineConfigUtils.logInfo(key + " value:" + ossConfigResult);

                    ossConfig.put(key, ossConfigResult);
                    if ("nds_event_filter".equals(key)){
                        // The nds_event_filter text is handed to EventFilter wrapped as a JSON
                        // string primitive, not parsed into an object.
                        JsonElement eventSwitchElement = new JsonPrimitive(ossConfigResult);
                        EventFilter.getInstance().updateFilter(eventSwitchElement);
                    }
                }
            } catch (Exception e) {
                OnlineConfigUtils.logInfo("解析OSS配置文件出现异常");
            }
        }
    }

    // 下载单个文件
    private boolean downloadFile(Context context, boolean ossUrlEncryption,String remoteOssSecretKey,String urlParamValue, String fileName) throws Exception {
        // An encrypted file without a key fails before any network call, while an unencrypted file
        // ignores the key.
        if (ossUrlEncryption) {
            if (TextUtils.isEmpty(remoteOssSecretKey)) {
                OnlineConfigUtils.logInfo("【OSS】文件加密 但密钥为空，失败");
                return false;
            }
        }
        // Since the file name is the signature of the URL, a non-empty file already on disk for
        // the same URL is reused without downloading.
        if (isFileDownloaded(context, fileName)) {
            OnlineConfigUtils.logInfo("【OSS】文件已经下载过, fileName:" + fileName);
            return true;
        }
        // Blocks for up to 10 s and throws on timeout or HTTP error, which ends the current
        // attempt in downloadOssFiles.
        String ossJsonResult = remoteClient.downloadText(urlParamValue);
        OnlineConfigUtils.logInfo("【OSS】下载文件内容 = " + urlParamValue);

        // Empty text skips decryption and is still written below, because only null counts as a
        // failed download.
        if (!TextUtils.isEmpty(ossJsonResult)) {
            if(ossUrlEncryption) {
                ossJsonResult = AesCipherUtil.decryptString(ossJsonResult, remoteOssSecretKey, "0000000000000000");
            }
        }

        if(ossJsonResult!=null){
            // Content is stored through encryptPrefixed, which parseOssConfig undoes with
            // decryptPrefixed.
            OnlineConfigUtils.writeFile(context, fileName, OnlineConfigUtils.encryptPrefixed(ossJsonResult));
        }else{
            OnlineConfigUtils.logInfo("【OSS】下载文件内容出现异常");
            return false;
        }
        return true;
    }

    /**
     * Returns false on any failure. It returns true on success and also when the answer lists no
     * OSS parameters.
     */
    public boolean downloadOssFiles(Context context, JsonObject completeConfig) {
        if (completeConfig.has("ossUrlParam")) {
            try {
                JsonArray ossUrlParam = completeConfig.getAsJsonArray("ossUrlParam");
                JsonObject ossUrlEncryption = completeConfig.getAsJsonObject("ossUrlEncryption");
                JsonElement remoteOssSecretKeyElement = completeConfig.get("remoteOssSecretKey");
                String remoteOssSecretKey = remoteOssSecretKeyElement==null?null:remoteOssSecretKeyElement.getAsString();

                Map<String, String> ossUrlParamMap = new HashMap<>();
                JsonObject paramValueMap = completeConfig.getAsJsonObject("paramValueMap");
                // Only names listed in ossUrlParam that also have a value in paramValueMap are
                // downloaded; listed names without a value are skipped, and duplicate names
                // collapse into one map entry.
                for (JsonElement element : ossUrlParam) {
                    String name = element.getAsString();
                    if (paramValueMap.has(name)) {
                        ossUrlParamMap.put(name, paramValueMap.get(name).getAsString());
                    }
                }
                OnlineConfigUtils.logInfo("【OSS】ossUrlParamMap = " + ossUrlParamMap.toString());

                boolean downloadSuccess = false;
                int maxRetryCount = 5;
                int attempt = 0;
                JsonObject resultMap = new JsonObject();
                String urlParamValue = "";
                // Each attempt walks all files again and reports its 1-based attempt number and
                // elapsed milliseconds. Files finished in an earlier attempt are skipped by the
                // on-disk check in downloadFile, so a retry mostly repeats the failed file and
                // those after it.
                while (attempt < maxRetryCount) {
                    String requestUuid = UUID.randomUUID().toString();
                    long beginTime = System.currentTimeMillis();
                    try {
                        for (String key : ossUrlParamMap.keySet()) {
                            boolean ossUrlEncryptionNew = false;
                            // A missing ossUrlEncryption object or a missing key for this file
                            // means the file is downloaded as plain text.
                            JsonElement ossUrlEncryptionElement = ossUrlEncryption==null?null:ossUrlEncryption.get(key);
                            if(ossUrlEncryptionElement!=null){
                                ossUrlEncryptionNew = ossUrlEncryptionElement.getAsBoolean();
                            }
                            String paramUrl = secretPrefix + ossUrlParamMap.get(key);
                            String fileName = SecureUtil.sign(paramUrl);
                            // Keeps the last URL tried, so both the success report and the failure
                            // report name the most recent file.
                            urlParamValue = paramUrl;
                            if (!downloadFile(context, ossUrlEncryptionNew, remoteOssSecretKey, urlParamValue, fileName)) {
                                OnlineConfigUtils.logInfo("" + urlParamValue);
                                throw new RuntimeException("文件下载失败");
                            }
                            // Re-adding a key in a later attempt writes the same file name again,
                            // since the name depends only on the URL.
                            resultMap.add(key, new JsonPrimitive(fileName));
                        }
                        downloadSuccess = true;
                        long endTime = System.currentTimeMillis();
                        int totalTime = (int) (endTime - beginTime);
                        reporter.reportOssRequest(true, urlParamValue, requestUuid, attempt + 1, totalTime);
                        break;
                    } catch (Exception e) {
                        OnlineConfigUtils.logInfo("【OSS】下载文件内容出现异常" + urlParamValue);
                        long endTime = System.currentTimeMillis();
                        int totalTime = (int) (endTime - beginTime);
                        reporter.reportOssRequest(false, urlParamValue, requestUuid, attempt + 1, totalTime);
                    }
                    attempt++;
                }
                if (!downloadSuccess) {
                    OnlineConfigUtils.logInfo("");
                    throw new RuntimeException("文件下载失败");
                }
                // The mapper is written only after every file succeeded, so parseOssConfig never
                // reads a partial set from this download.
                OnlineConfigUtils.writeFile(context, "RCFOSSConfigMapper", resultMap.toString());
                OnlineConfigUtils.logInfo("");
            } catch (Exception e) {
                OnlineConfigUtils.logInfo("");
                return false;
            }
        } else {
            // With no ossUrlParam in the answer, only the mapper is deleted; this stops
            // parseOssConfig from loading old files, while the files themselves stay on disk.
            if (OnlineConfigUtils.fileExists(context, "RCFOSSConfigMapper")) {
                OnlineConfigUtils.logInfo("【OSS】OSS_LOCAL_FILE_NAME delete success:" + OnlineConfigUtils.deleteFile(context, "RCFOSSConfigMapper"));
            }
            OnlineConfigUtils.logInfo("");
        }

        return true;
    }
}
