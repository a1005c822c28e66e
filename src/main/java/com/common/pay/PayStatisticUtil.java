package com.common.pay;

import java.util.HashMap;

import app.statistic.StatisticHelper;

/**
 * Uploads the timings of the pay flow as statistic events.
 */
public class PayStatisticUtil {

    public static void payPerformanceEvent(HashMap<String, Object> report) {
        StatisticHelper.sendEvent("pay_performance", report, 1);
    }
}
