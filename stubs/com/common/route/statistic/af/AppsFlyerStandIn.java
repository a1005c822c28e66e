/*
 * Stand-in for the AppsFlyer attribution SDK: keeps, in order, what it was told.
 */
package com.common.route.statistic.af;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Nothing reaches AppsFlyer: each call only adds a line to told.
 */
public class AppsFlyerStandIn implements AppsFlyerProvider {

    public final List<String> told = new ArrayList<>();

    @Override
    public void initSDK(Application application, boolean delayReport) {
        told.add("initSDK delay=" + delayReport);
    }

    @Override
    public void onEvent(Context context, String eventName) {
        told.add("event " + eventName);
    }

    @Override
    public void onEvent(Context context, String eventName, Map<String, Object> params) {
        told.add("event " + eventName + " " + params);
    }

    @Override
    public void onEventNextDayStart(Context context) {
        told.add("next day start");
    }

    @Override
    public void onEventOnLineTimeNum(int level) {
        told.add("online time level " + level);
    }

    @Override
    public void manualStartLogSession() {
        told.add("session start");
    }
}
