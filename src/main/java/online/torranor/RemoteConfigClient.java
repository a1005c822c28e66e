/*
 * Talks to the configuration backend through one Volley queue with a single worker thread.
 * startSync runs fetchOnlineConfig inside a SyncTask. That call posts the encoded and signed
 * request parameters, waits for the encrypted answer and passes it to OssConfigLoader.parseConfig.
 * The sync listener reports start, failure and success and marks the cache ready. After parsing,
 * flushPendingEvents sends each cached AB event through postCallback, which removes the event on
 * code 0000 and otherwise retries from the main looper, 10 s apart, at most three times.
 */
package online.torranor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.common.SecureUtil;
import app.logging.LogGate;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RequestQueueConfig;
import com.android.volley.Response;
import com.android.volley.ThreadPriorityEnum;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.common.common.HostConstants;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与远程服务器交互：发起配置请求、处理回调、轮询状态。
 */
public class RemoteConfigClient {
    /**
     * Both paths are appended to the backend base URL by getFullUrl.
     */
    private static final String reportPath = ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{});
    private static final String configPath = ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * With a pool size of one, config requests, callback posts and OSS downloads are handled one
     * at a time in queue order.
     */
    private final RequestQueue requestQueue;
    private final Context appContext;
    private final OnlineParamCache cacheStore;
    private final OnlineConfigTracker reporter;
    private final OssConfigLoader ossLoader;
    private SyncTask syncTask;
    private RequestParams paramsBuilder;

    public RemoteConfigClient(Context context, OnlineParamCache cacheStore, OnlineConfigTracker reporter) {
        this.appContext = context;
        this.cacheStore = cacheStore;
        this.reporter = reporter;
        this.paramsBuilder = new RequestParams();
        // The loader receives this client and the same cache and reporter, so downloads and
        // callback flushing in parseConfig run through this queue.
        this.ossLoader = new OssConfigLoader(this, cacheStore, reporter);
        RequestQueueConfig requestQueueConfig = new RequestQueueConfig();
        requestQueueConfig.setThreadPoolSize(1);
        requestQueue = Volley.newRequestQueue(context, requestQueueConfig);
        requestQueue.setThreadPriority(ThreadPriorityEnum.SLIGHT_HIGH);
    }

    private String getFullUrl(String path) {
        String apiUrl = core.AppContext.getBackendUrl() + path;
        OnlineConfigUtils.logInfo("getFullUrl  curBaseUrl:" + apiUrl);
        return apiUrl;
    }

    /**
     * cacheStore keeps the retry count for each event. At counts 0, 1 and 2 it raises the count
     * and posts again after 10 s, so an event gets at most three resends after its first post.
     * From count 3 on, the event is removed from the cache instead.
     */
    private void scheduleRetry(String eventName,String abConfig) {
        OnlineConfigUtils.logInfo("【callback】" + eventName + " 10s 后重试上报。");
        int retryCount = cacheStore.getRetryCount(eventName);
        if(retryCount < 3){
            cacheStore.setRetryCount(eventName,String.valueOf(retryCount+1));
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                resendCallback(eventName,abConfig);
            }, 10000L);
        }else {
            cacheStore.removeAbKey(eventName,false);
        }

    }

    // 获取在线配置
    private ConfigResult fetchOnlineConfig() throws Exception {
        String onlineConfigJson = requestOnlineConfig(requestQueue);// 从网络请求获取在线配置
        return ossLoader.parseConfig(appContext, onlineConfigJson);
    }

    /**
     * The cached request hash goes into the parameters so the server can answer with cacheEffect
     * instead of the full configuration.
     */
    private String requestOnlineConfig(RequestQueue queue) throws Exception {

        // 创建一个future对象返回结果。
        RequestFuture<String> future = RequestFuture.newFuture();

        Map<String, Object> params = paramsBuilder.buildParams(appContext, cacheStore.getRequestHash());

        String paramsJson = new Gson().toJson(params);
        OnlineConfigUtils.logInfo("" + paramsJson);
        String encodeString = SecureUtil.encode(paramsJson);
        // The same JSON is both encoded and signed, and both values travel in the query string
        // while the POST body stays empty.
        String sign = SecureUtil.sign(paramsJson);

        String url = String.format(Locale.ENGLISH, "?ENCODE_DATA=%s&sign=%s&scVer=%s",
                encodeString,
                sign,
                "1.1");

        // The future serves as both the success listener and the error listener, so future.get
        // below either returns the body or throws.
        Request<String> requestWithListener = new StringRequest(Request.Method.POST, getFullUrl(configPath + url), future, future) {
            @Override
            public String getBizName() {
                // 返回你的业务名称
                return HostConstants.REMOTECFG.getBizName();
            }

            @Override
            public boolean useFrameworkEncryption() {
                // 开启框架加解密
                return true;
            }
        };
        // Links the reporter's later events to this request's UUID.
        reporter.setRelationId(requestWithListener.getRequestUUID());
        requestWithListener.setTag("OnlineConfigNewThread");
        requestWithListener.setShouldCache(false);
        // 5 s timeout and no Volley retries; a failed request is left to SyncTask's own retry.
        requestWithListener.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0f));
        // 加入requestQueue从而发起网络请求。
        queue.add(requestWithListener);

        // Waits up to 10 s. A timeout or network error throws from here and fails this sync run;
        // the body is decrypted before parsing.
        String result = OnlineConfigUtils.decrypt(future.get(10000, TimeUnit.MILLISECONDS));// 等待网络请求结果

        OnlineConfigUtils.logInfo("" + result);
        // 返回网络请求结果
        return result;
    }

    // post上报在线参数到服务器进行统计
    private void postCallback(final String eventName,final String abConfig) {
        // A null abConfig sends nothing and schedules no retry, so the event stays in the cache.
        if (abConfig != null) {
            String url = getFullUrl(reportPath);

            String encodeData = SecureUtil.encode(abConfig);
            String signData = null;
            try {
                signData = SecureUtil.sign(abConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String eventUrl = url + String.format(Locale.ENGLISH, "?ENCODE_DATA=%s&sign=%s", encodeData, signData);
            OnlineConfigUtils.logInfo("【callback】上报事件名称 = " + eventName + "" + abConfig + "" + eventUrl);

            Request<String> request = new StringRequest(Request.Method.POST, eventUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String plainText = OnlineConfigUtils.decrypt(response);
                            OnlineConfigUtils.logInfo("【callback】json解密成功：" + plainText);
                            // Success requires a decrypted body whose code is exactly 0000. A null
                            // body, any other code, unparsable JSON or a network error each lead
                            // to scheduleRetry.
                            if (plainText != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(plainText);
                                    String code = jsonObject.getString("code");
                                    if ("0000".equals(code)) {
                                        cacheStore.removeAbKey(eventName, true);
                                        OnlineConfigUtils.logInfo("【callback】" + eventName + " 上报成功，移除缓存。");
                                    } else {
                                        scheduleRetry(eventName,abConfig);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    scheduleRetry(eventName,abConfig);
                                }
                            } else {
                                scheduleRetry(eventName,abConfig);
                            }
                    }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            scheduleRetry(eventName,abConfig);
                        }
                    }){
                @Override
                public String getBizName() {
                    // 返回你的业务名称
                    return HostConstants.REMOTECFG.getBizName();
                }

                @Override
                public boolean useFrameworkEncryption() {
                    // 开启框架加解密
                    return true;
                }
            };
            request.setTag("OnlineConfigNewCallbackThread");
            requestQueue.add(request);
        }
    }

    // 重试上报回调
    private void resendCallback(String eventName,String abConfig) {
        postCallback(eventName,abConfig);
    }

    /**
     * 刷新全部待上报回调。
     */
    public void flushPendingEvents() {
        // Each cached key is passed to dispatchEvent, which posts it only if it appears in the AB
        // config map and has no retry counter yet.
        List<String> keys = cacheStore.getKeyList();
        if (keys != null) {
            for (String key : keys){
                dispatchEvent(key);
            }
        }
    }

    /**
     * Blocking GET for OSS files with framework encryption off. It waits up to 10 s and throws on
     * timeout or error, which downloadFile passes on to the retry loop.
     */
    public String downloadText(String url) throws Exception {

        RequestFuture<String> future = RequestFuture.newFuture();

        Request<String> requestWithListener = new StringRequest(Request.Method.GET, url, future, future) {
            @Override
            public String getBizName() {
                // 返回你的业务名称
                return HostConstants.CDN.getBizName();
            }

            @Override
            public boolean useFrameworkEncryption() {
                // 不开启框架加解密
                return false;
            }
        };
        requestWithListener.setTag("OnlineConfigNewThread");
        requestWithListener.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0f));
        // 加入requestQueue从而发起网络请求。
        requestQueue.add(requestWithListener);

        // 等待网络请求结果
        return future.get(10000, TimeUnit.MILLISECONDS);
    }

    /**
     * 启动远程配置同步任务。
     */
    public void startSync() {

        // The timer is started on every call but stopped only in onSuccess.
        LogGate.startTimer(LogGate.cipherHolderA);

        // The task and its listener are created once; later calls only restart the same SyncTask.
        if (syncTask == null) {
            syncTask = new SyncTask(() -> fetchOnlineConfig());

            syncTask.setListener(new SyncTask.SyncListener() {
                @Override
                public void onStart() {
                    OnlineConfigUtils.logInfo("在线参数请求任务开始执行~");
                    reporter.reportStart();
                }

                @Override
                public void onRetry(int runCount) {
                    OnlineConfigUtils.logInfo("同步失败，重试runCount:" + runCount + ""
                            + System.currentTimeMillis());
                }

                @Override
                public void onFailure() {
                    OnlineConfigUtils.logInfo("同步失败，重复" + syncTask.getRunCount() + "");
                    // State 0 marks failure; success below sends 2 for remote data and 1 for
                    // cached data.
                    reporter.notifyLoadState(0);
                    reporter.reportLoadFailed();
                }

                @Override
                public void onSuccess(ConfigResult configResult) {
                    int runCount = syncTask.getRunCount();
                    OnlineConfigUtils.logInfo("" + runCount + "");
                    reporter.reportLoadSuccess(runCount);
                    reporter.notifyLoadState(configResult.remote ? 2 : 1);
                    LogGate.stopTimer(LogGate.cipherHolderA);
                    // The cache is marked ready only after the success report and the load state
                    // have been sent.
                    cacheStore.markReady();
                }
            });
        }
        syncTask.start();
    }

    /**
     * 触发事件回调。
     */
    public void dispatchEvent(String eventName) {
        // An eventName_RETRY_COUNT entry in the map marks an event that was already posted, so
        // repeated dispatches post it only once; later sends come only from scheduleRetry.
        Map<String, String> abConfigMap = cacheStore.getAbConfigMap();
        if (abConfigMap != null && abConfigMap.containsKey(eventName)) {
            OnlineConfigUtils.logInfo("【callback】匹配到事件名称 = " + eventName);
            String eventNameRetry = eventName + "_RETRY_COUNT";
            if (abConfigMap.containsKey(eventNameRetry)) {
                OnlineConfigUtils.logInfo("匹配到事件名称 = " + eventName+" 当前重试次数 = "+abConfigMap.get(eventNameRetry));
            }else {
                OnlineConfigUtils.logInfo("【callback】上报事件名称 = " + eventName);
                // The counter is set before posting so that a second dispatch during the request
                // does not post the event again.
                abConfigMap.put(eventNameRetry, "0");
                postCallback(eventName,abConfigMap.get(eventName));
            }
        }
    }
}
