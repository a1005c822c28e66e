/*
 * Interstitial adapter for the myTarget SDK. startRequestAd reads a numeric id from the second
 * comma-separated field of adIdVals, creates a fresh InterstitialAd and loads it. The shared
 * listener field reports load, failure, click, display and dismiss to the base class. isLoad is
 * set only in onLoad and gates both isLoaded and the actual show in startShowAd.
 * onFinishClearCache destroys the ad and sets the listener field to null.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jh.listener.AdStatListener;
import com.jh.utils.FullScreenManager;
import com.jh.utils.LogUtil;
import com.jh.config.AdPlatConfig;
import com.jh.config.PlatListener;
import com.my.target.ads.InterstitialAd;

public class MyTargetInterstitialAdapter extends AdapterBase {

    public static final int ADPLAT_ID = 726;

    private InterstitialAd interstitialAd;

    /**
     * Reset to false at the start of each request and set true only by onLoad.
     */
    private boolean isLoad;

    public MyTargetInterstitialAdapter(Context ctx, AdPlatConfig adPlatConfig, PlatListener listener
            , AdStatListener statListener) {
        super(ctx, adPlatConfig, listener, statListener);

    }

    @Override
    public boolean startRequestAd() {
        log("广告开始");

        // Devices below Android 6 never request this ad.
        if (VersionChecker.getInstance().isUnderAndroid6()) {
            return false;
        }

        isLoad = false;

        // The id is the second field: "x,12345" gives zoneId "12345", while "12345" alone or "x,"
        // is rejected.
        String[] splits = adPlatConfig.adIdVals.split(",");
        String zoneId;
        if (splits.length >= 2) {
            zoneId = splits[1];

            if (TextUtils.isEmpty(zoneId)) {
                return false;
            }
        } else {
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // Any earlier ad is destroyed before a new one replaces it.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        // parseInt throws NumberFormatException if zoneId is not a whole number.
        interstitialAd = new InterstitialAd(Integer.parseInt(zoneId), ctx);
        interstitialAd.setListener(listener);
        interstitialAd.load();

        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd");

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        // The full-screen overlay's touch-close goes through customCloseAd, the same path as the
        // SDK's onDismiss.
        isInterClose = false;

        FullScreenManager.getInstance(ctx).addFullScreenView(new FullScreenManager.FullScreenListener() {
            @Override
            public void onTouchCloseAd() {
                customCloseAd();
            }
        });
        // The overlay is added even when no ad is loaded; show itself only runs after onLoad has
        // set isLoad.
        if (interstitialAd != null && isLoad) {
            interstitialAd.show();
        }
    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut");
        finish();
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null && isLoad;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");

        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        if (listener != null) {
            listener = null;
        }
    }

    InterstitialAd.InterstitialAdListener listener = new InterstitialAd.InterstitialAdListener() {
        @Override
        public void onLoad(@NonNull InterstitialAd ad) {
            log("onLoad");
            // Success is reported before isLoad becomes true, so an isLoaded call made during
            // notifyRequestAdSuccess still returns false.
            notifyRequestAdSuccess();
            isLoad = true;
        }

        @Override
        public void onNoAd(@NonNull String reason, @NonNull InterstitialAd ad) {
            log("onNoAd:" + reason);
            notifyRequestAdFail("onNoAd:" + reason);
        }

        @Override
        public void onClick(@NonNull InterstitialAd ad) {
            log("onClick");
            notifyClickAd();
        }

        @Override
        public void onDismiss(@NonNull InterstitialAd ad) {
            log("onDismiss");
            customCloseAd();
        }

        @Override
        public void onVideoCompleted(@NonNull InterstitialAd ad) {
            // Video completion is only logged; nothing is reported to the base.
            log("onVideoCompleted");
        }

        @Override
        public void onDisplay(@NonNull InterstitialAd ad) {
            log("onDisplay");
            notifyShowAd();
        }

    };

    private void log(String message) {
        // Messages carry the platId so output from several myTarget slots can be told apart.
        String head = adPlatConfig.platId + "------Mytarget Inter ";
        LogUtil.LogDByDebug(head + message);
    }
}
