/*
 * Declares what the reporter asks of the attribution SDK: start it with a delayReport switch, send
 * named events with or without parameters, and start a session by hand.
 */
package com.common.route.statistic.af;

import android.app.Application;
import android.content.Context;

import java.util.Map;

/**
 * The attribution service that AppsFlyerReporter reports to.
 */
public interface AppsFlyerProvider {
    void initSDK(Application application, boolean delayReport);

    void onEvent(Context context, String eventName);

    void onEvent(Context context, String eventName, Map<String, Object> params);

    void onEventNextDayStart(Context context);

    void onEventOnLineTimeNum(int level);

    void manualStartLogSession();
}
