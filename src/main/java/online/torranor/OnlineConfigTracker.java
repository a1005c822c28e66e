/*
 * Reports online-parameter load events to analytics and passes the load-state code to the game
 * route, holding the code back until the game side is marked loaded. reportStart,
 * reportLoadSuccess and reportLoadFailed each send an event only when isEnabled returns true.
 * reportOssRequest is instead gated by the statistic manager's permission for "remotecfg" and
 * carries the stored relation id. notifyLoadState and markLoaded share the loaded flag and
 * pendingState under the instance lock, so a code that arrives before markLoaded is forwarded when
 * markLoaded runs.
 */
package online.torranor;

import app.statistic.StatisticHelper;
import appstatistic.StatisticManager;

import com.common.route.UserGameHelperRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import listener.ConfigListener;
import core.LocalConfig;
import ObfuscatedKeys.ByteStringDecoder;

/**
 * 在线参数 事件上报管理
 */
public class OnlineConfigTracker {
    /**
     * Set only by markLoaded. It decides whether notifyLoadState forwards a code at once or stores
     * it.
     */
    private boolean loaded = false;
    private String relationId = "";
    /**
     * -1 means no code is waiting. Otherwise it holds the latest code received before markLoaded,
     * because each early call overwrites it.
     */
    private int pendingState = -1;
    /**
     * Stays null until the first listener is added. Every access happens inside synchronized
     * methods.
     */
    private List<ConfigListener> configListeners;

    public boolean isEnabled() {
        return LocalConfig.getFlag(ByteStringDecoder.decode(new byte[]{},
                new byte[]{}), false);
    }

    /**
     * The id is stored as given and attached as relation_id to each later OSS request event. It
     * starts as an empty string.
     */
    public void setRelationId(String id) {
        relationId = id;
    }

    /**
     * Null listeners are ignored. Duplicates are kept, so the same listener can be called more
     * than once per notification.
     */
    public synchronized void addConfigSuccessListener(ConfigListener configListener) {
        if (configListener == null) {
            return;
        }
        if (configListeners == null) {
            configListeners = new ArrayList<>(2);
        }
        configListeners.add(configListener);
    }

    public void reportLoadSuccess(int count) {
        if (!isEnabled()) {
            return;
        }
        OnlineConfigUtils.logGameCallback("\u5728\u7ebf\u53c2\u6570\u62c9\u53d6\u6210\u529f\uff0c\u4e0a\u62a5\u6253\u70b9OnlineConfig2");
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("result", "success");
        paramMap.put("count", count);
        StatisticHelper.sendEvent(ByteStringDecoder.decode(new byte[]{},
                new byte[]{}), paramMap, 1);
    }

    public void reportLoadFailed() {
        if (!isEnabled()) {
            return;
        }
        OnlineConfigUtils.logGameCallback("\u5728\u7ebf\u53c2\u6570\u62c9\u53d6\u5931\u8d25\uff0c\u4e0a\u62a5\u6253\u70b9OnlineConfig2");
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("result", "failed");
        StatisticHelper.sendEvent(ByteStringDecoder.decode(new byte[]{},
                new byte[]{}), hashMap, 1);
    }

    /**
     * The business id travels inside the map itself, and the event goes through sendEventMap
     * rather than StatisticHelper.
     */
    public void reportOssRequest(boolean success, String host, String uuid, int count, int durationMs) {
        if (!StatisticManager.getInstance().isAllowed("remotecfg")) {
            OnlineConfigUtils.logInfo("OSS EVENT BLOCKED");
            return;
        }
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("host", host);
        paramMap.put("bizid", "remotecfg_oss");
        paramMap.put("uuid", uuid);
        paramMap.put("count", count);
        paramMap.put("relation_id", relationId);
        paramMap.put("request_status", (success) ? "success" : "fail");
        paramMap.put("_duration_ms", durationMs);
        StatisticManager.getInstance().sendEventMap(paramMap);
    }

    /**
     * The code is forwarded now if loaded, otherwise kept for markLoaded. Afterwards the listeners
     * are called, but only for a nonzero code.
     */
    public synchronized void notifyLoadState(int code) {

        if (loaded) {
            OnlineConfigUtils.logGameCallback("\u6e38\u620f\u5df2\u521d\u59cb\u5316\uff0c\u76f4\u63a5\u4e0a\u62a5\u4e8b\u4ef6\uff0ccode = " + code);
            UserGameHelperRoute.getInstance().onlineParamLoadStateCallBack(code);
        } else {
            OnlineConfigUtils.logGameCallback("\u6e38\u620f\u8fd8\u672a\u521d\u59cb\u5316\uff0c\u6dfb\u52a0\u4e8b\u4ef6\uff0ccode = " + code);
            pendingState = code;
        }

        if (configListeners == null || configListeners.isEmpty()) {
            return;
        }
        if (code != 0) {
            // The loop runs over a copy because the lock is reentrant. A listener that removes
            // itself during the callback would otherwise change the list while it is being
            // iterated.
            List<ConfigListener> copyListeners = new ArrayList<>(configListeners);
            for (ConfigListener listener : copyListeners) {
                listener.onConfigSuccess();
            }
        }
    }

    /**
     * Removes one occurrence. Null input or a never-created list makes this a no-op.
     */
    public synchronized void removeConfigSuccessListener(ConfigListener configListener) {
        if (configListener == null) {
            return;
        }
        if (configListeners == null) {
            return;
        }
        configListeners.remove(configListener);
    }

    public void reportStart() {
        if (!isEnabled()) {
            return;
        }
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("name", "start");
        StatisticHelper.sendEvent(ByteStringDecoder.decode(new byte[]{}, new byte[]{}), hashMap, 1);
    }

    /**
     * A code stored by an earlier notifyLoadState is forwarded here. If none arrived, nothing is
     * sent now, and the next notifyLoadState forwards directly.
     */
    public synchronized void markLoaded() {
        loaded = true;
        if (pendingState != -1) {
            OnlineConfigUtils.logGameCallback("" + pendingState);
            UserGameHelperRoute.getInstance().onlineParamLoadStateCallBack(pendingState);
        }
    }
}
