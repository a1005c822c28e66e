/*
 * Times the stages of a payment flow and reports each elapsed time to
 * PayStatisticUtil.payPerformanceEvent. Begin methods store a start timestamp under an action name
 * in one shared map, and the matching end or report method computes the duration, adds a result
 * and other parameters, and removes the timestamp. Several end methods only report when the pay
 * kind they receive equals the one stored by their begin method. The all_scene timer closes only
 * after onCreateOrderResult has succeeded and stored the key that endCreateOrder must match.
 */
package pay.performance;

import android.text.TextUtils;

import app.common.ConfigIntParser;

import com.common.common.ConfigProvider;
import com.common.pay.PayStatisticUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PayPerformanceTracker {
    /**
     * One start time per action name, so a second begin for the same action overwrites the first;
     * reportDuration removes the entry after each report.
     */
    private static ConcurrentHashMap<String, Long> startTimes = new ConcurrentHashMap<>();

    private static String enablePayPerformance = "enable_pay_performance";

    /**
     * Read once when the class loads: the online config value is parsed as an int with default 1,
     * and only 1 enables tracking, so any other value turns recordStart and reportDuration into
     * no-ops.
     */
    private static boolean enabled = ConfigIntParser.parseInt(ConfigProvider.getOnlineConfigParams(enablePayPerformance), 1) == 1;
    /**
     * Set by onCreateOrderResult on success; endCreateOrder reports only when its extra equals
     * this value, then resets it.
     */
    private static String pendingCreateOrderKey = "";

    /*------------------------------------------------------------------------------*/
    //🚢 支付流程行为
    /*------------------------------------------------------------------------------*/
    //下单
    public static String createOrderAction = "create_order";

    //支付之前
    public static String beforePay = "before_pay";

    //支付
    public static String callPaySdkApi = "call_pay_sdk_api";

    //支付之后
    public static String afterPay = "after_pay";

    /*------------------------------------------------------------------------------*/
    //🚢 自造的耗时场景
    /*------------------------------------------------------------------------------*/
    //接口发货
    public static String sendProperty = "send_property";

    //下单前准备
    public static String createOrderPre = "create_order_pre";

    //全场景
    public static String allScene = "all_scene";

    //验单流程
    public static String orderVerify = "order_verify";

    //支付结果回调
    public static String payResult = "pay_result";

    /**
     * Each holds the pay kind passed to its begin method; the matching end method compares against
     * it and resets it after reporting, so only one pending flow per stage is tracked and a later
     * begin replaces an earlier one.
     */
    private static String pendingPayResultKey = "";
    private static String pendingOrderVerifyKey = "";
    private static String pendingSendPropertyKey = "";
    private static String pendingAfterPayKey = "";

    private static void recordStart(String action) {
        if (enabled) {
            startTimes.put(action, System.currentTimeMillis());
        }
    }

    public static void beginSendProperty(String payKind) {
        pendingSendPropertyKey = payKind;
        recordStart(sendProperty);
    }

    public static void endSendProperty(boolean success, String payKind) {
        // A null payKind never reports; on a mismatch both the timer and the pending key stay as
        // they are.
        if (payKind != null && TextUtils.equals(payKind, pendingSendPropertyKey)) {
            Map<String, Object> params = new HashMap<>();
            if (success) {
                params.put("result", "success");
            } else {
                params.put("result", "failed");
            }
            // The pay kind is stored under the key name returned by ByteStringDecoder.decode; the
            // other end methods use the same call.
            params.put(ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{}), payKind);
            reportDuration(sendProperty, params);
            pendingSendPropertyKey = "";
        }
    }

    public static void beginAfterPay(String payKind) {
        pendingAfterPayKey = payKind;
        recordStart(afterPay);
    }

    public static void endOrderVerify(boolean success, String payKind) {
        if (payKind != null && TextUtils.equals(payKind, pendingOrderVerifyKey)) {
            Map<String, Object> params = new HashMap<>();
            if (success) {
                params.put("result", "success");
            } else {
                params.put("result", "failed");
            }
            params.put(ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{}), payKind);
            reportDuration(orderVerify, params);
            pendingOrderVerifyKey = "";
        }
    }

    public static void beginCreateOrder() {
        recordStart(createOrderAction);
    }

    /**
     * Example: start 1000 and now 1350 give _duration_ms 350. With no start entry, because there
     * was no begin or it was already reported, nothing happens.
     */
    private static void reportDuration(String action, Map<String, Object> params) {
        if (enabled && startTimes.containsKey(action)) {
            long start = startTimes.get(action);
            long cost = System.currentTimeMillis() - start;
            // A cost of zero or less, such as an end in the same millisecond, is not reported, but
            // the start is still removed below.
            if (cost > 0) {
                HashMap<String, Object> report = new HashMap<>();
                report.put("action", action);
                report.put("_duration_ms", cost);
                // Copied after action and _duration_ms, so a params entry with the same key
                // replaces those values.
                report.putAll(params);
                PayStatisticUtil.payPerformanceEvent(report);
            }

            startTimes.remove(action);
        }
    }

    /**
     * Closes the create_order_pre timer that beginPayFlow starts, with no extra parameters.
     */
    public static void reportCreateOrderPre() {
        HashMap<String, Object> params = new HashMap<>();
        reportDuration(createOrderPre, params);
    }

    public static void beginPayResult(String payKind) {
        pendingPayResultKey = payKind;
        recordStart(payResult);
    }

    public static void beginOrderVerify(String payKind) {
        pendingOrderVerifyKey = payKind;
        recordStart(orderVerify);
    }

    /**
     * All three timers share nearly the same start; endCreateOrder closes allScene, endBeforePay
     * closes beforePay, and reportCreateOrderPre closes createOrderPre.
     */
    public static void beginPayFlow() {
        recordStart(allScene);
        recordStart(beforePay);
        recordStart(createOrderPre);
    }

    public static void endPayResult(boolean success, String kind) {
        if (kind != null && TextUtils.equals(kind, pendingPayResultKey)) {
            Map<String, Object> params = new HashMap<>();
            if (success) {
                params.put("result", "success");
            } else {
                params.put("result", "failed");
            }
            params.put(ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{}), kind);
            reportDuration(payResult, params);
            pendingPayResultKey = "";
        }
    }

    /**
     * Unlike most end methods there is no pending key check, so any call reports if a start
     * exists.
     */
    public static void endCallPaySdkApi(boolean success, String payKind) {
        Map<String, Object> params = new HashMap<>();
        if (success) {
            params.put("result", "success");
        } else {
            params.put("result", "failed");
        }
        params.put(ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{}), payKind);
        reportDuration(callPaySdkApi, params);
    }

    public static void endCreateOrder(boolean success, String extra, String failScene) {
        // Only the flow whose key was stored by onCreateOrderResult is finished here
        if (TextUtils.equals(extra, pendingCreateOrderKey)) {
            Map<String, Object> params = new HashMap<>();
            if (success) {
                params.put("result", "success");
            } else {
                params.put("result", "failed");
                // fail_scene is only added for failures; on success it is absent from the report.
                params.put("fail_scene", failScene);
            }
            if (!TextUtils.isEmpty(extra)) {
                params.put(ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{}), extra);
            }
            // Reports the allScene timer from beginPayFlow, not the create_order timer, which
            // onCreateOrderResult reports.
            reportDuration(allScene, params);
            pendingCreateOrderKey = "";
        }
    }

    public static void endAfterPay(boolean success, String payKind) {
        if (payKind != null && TextUtils.equals(payKind, pendingAfterPayKey)) {
            Map<String, Object> params = new HashMap<>();
            if (success) {
                params.put("result", "success");
            } else {
                params.put("result", "failed");
            }
            params.put(ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{}), payKind);
            reportDuration(afterPay, params);
            pendingAfterPayKey = "";
        }
    }

    /**
     * On success, extra becomes the pending key, so a later endCreateOrder with the same extra
     * closes all_scene. On failure, extra is not reported and the pending key keeps its previous
     * value.
     */
    public static void onCreateOrderResult(boolean success, String extra) {
        Map<String, Object> params = new HashMap<>();
        if (success) {
            params.put("result", "success");
            params.put(ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{}), extra);
            pendingCreateOrderKey = extra;
        } else {
            params.put("result", "failed");
        }
        // Closes the timer started by beginCreateOrder.
        reportDuration(createOrderAction, params);
    }

    public static void beginCallPaySdkApi() {
        recordStart(callPaySdkApi);
    }

    /**
     * No pending key is checked; any call reports the beforePay timer if it has a start.
     */
    public static void endBeforePay(boolean success, String extra, String failScene) {
        Map<String, Object> params = new HashMap<>();
        if (success) {
            params.put("result", "success");
        } else {
            params.put("result", "failed");
            params.put("fail_scene", failScene);
        }
        if (!TextUtils.isEmpty(extra)) {
            params.put(ObfuscatedKeys.ByteStringDecoder.decode(new byte[]{}, new byte[]{}), extra);
        }
        reportDuration(beforePay, params);
    }
}
