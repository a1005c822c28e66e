/*
 * Keeps named start times, in milliseconds since the epoch, in a concurrent map and measures the
 * elapsed time for a name or the gap between two names. startTimer or setTimestamp records a
 * start. stopTimer reports the elapsed time as a statistics event and then forgets the name.
 */
package app.common;

import ObfuscatedKeys.ByteStringDecoder;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.statistic.StatisticHelper;

/**
 * 用于纪录时间段的工具类，各参与方必须生成唯一key进行管理
 *
 */
public class DurationTimer {
    public ConcurrentHashMap<String, Long> timestamps;

    private static DurationTimer instance;

    private DurationTimer() {

    }

    /**
     * init runs right after construction, so timestamps is never null for callers that go through
     * getInstance.
     */
    public static DurationTimer getInstance(){
        if(instance == null){
            instance = new DurationTimer();
            instance.init();
        }

        return instance;

    }

    /**
     * 取得经过的时间段
     */
    public Long getElapsed(String sessionId) {
        // Returns null when the name is unknown or the clock has not advanced. Example: start 1000
        // and now 1500 gives 500; the same millisecond gives null.
        if(timestamps.containsKey(sessionId)){
            long start = timestamps.get(sessionId);
            long cur = System.currentTimeMillis();
            long len = cur - start;
            if(len > 0){
                return len;
            }
        }
        return null;
    }

    /**
     * 结束Timer，将Timer时间段保存为统计信息，并删除存储器
     */
    public void stopTimer(String sessionId) {
        if(!TextUtils.isEmpty(sessionId)) {
            if (timestamps.containsKey(sessionId)) {
                Long currentLen = this.getElapsed(sessionId);
                // When the elapsed time is not positive no event is sent, but the name is still
                // removed.
                if (currentLen != null && currentLen > 0) {
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("name", sessionId);
                    extras.put("_duration_ms", currentLen);
                    StatisticHelper.sendEvent(ByteStringDecoder.decode(new byte[]{}, new byte[]{}), extras, 1);
                }
                timestamps.remove(sessionId);
            }
        }
    }

    /**
     * 自定义启动时间
     */
    public void setTimestamp(String sessionId, long time) {
        if(!TextUtils.isEmpty(sessionId)) {
            timestamps.put(sessionId, time);
        }
    }

    /**
     * 时间差
     */
    public Long getInterval(String sessionId1, String sessionId2) {
        Long len = null;
        if (timestamps.containsKey(sessionId1) && timestamps.containsKey(sessionId2)) {
            long start = timestamps.get(sessionId1);
            long end = timestamps.get(sessionId2);
            len = end - start;
            // Gives the absolute difference whatever the order: 1000 and 3000 give 2000 either
            // way. Returns null if either name is missing.
            if (len <= 0) {
                len = -len;
            }
        }
        return len;
    }

    /**
     * 启动Timer
     */
    public void startTimer(String sessionId) {
        if(!TextUtils.isEmpty(sessionId)) {
            timestamps.put(sessionId, System.currentTimeMillis());
        }
    }

    /**
     * Calling this again discards all running timers.
     */
    public void init() {
        timestamps = new ConcurrentHashMap<>();
    }


}
