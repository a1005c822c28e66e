/*
 * Loads and shows ZMaticoo banners for one ad slot. startRequestAd checks the activity and the
 * config and starts SDK initialization if needed. Otherwise it calls lodeBanner, whose shared
 * listener keeps the returned banner view and reports load, click, show and error events.
 * startShowAd later attaches that view on the UI thread, and onFinishClearCache detaches and
 * destroys the banner.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.maticoo.sdk.ad.banner.BannerAd;
import com.maticoo.sdk.ad.banner.BannerAdListener;
import com.maticoo.sdk.ad.banner.BannerAdOptions;

import com.jh.adapters.AdLoadListener;
import com.jh.adapters.AdPlatConfig;
import report.LogUtil;
import request.AdRequestParams;
import app.statistic.ErrorReporter;

/**
 * ZMaticoo 横幅
 ***/
public class ZMaticooBannerAdapter extends BaseBannerAdapter {
    // 平台id
    public static final int ADPLAT_ID = 258;
    private static final String TAG = "------ZMaticoo Banner ";



    private BannerAd mBannerAd;
    private View bannerView;
    /**
     * Set after the first show failure, so later failures from this adapter are only logged;
     * nothing here resets it.
     */
    private boolean isReportShowError = false;

    public ZMaticooBannerAdapter(ViewGroup viewGroup, Context context, AdPlatConfig adPlatConfig, AdLoadListener adzConfig, AdRequestParams adRequestParams) {
        super(viewGroup, context, adPlatConfig, adzConfig, adRequestParams);
    }

    @Override
    public boolean startRequestAd() {

        // The context is cast to Activity, so a missing or finishing activity ends the request
        // before any SDK call.
        if (ctx == null || ((Activity)ctx).isFinishing()) {
            return false;
        }

        log("startRequestAd ");

        // adIdVals holds the app key and the placement id separated by a comma; fewer than two
        // parts is logged as a config error.
        String[] adIds = adPlatConfig.adIdVals.split(",");
        if (adIds.length < 2) {
            log("参数配置错误 ");
            return false;
        }
        String appKey = adIds[0];
        String pid = adIds[1];

        // If the SDK is not ready, initialization starts and this attempt fails; a later call can
        // load once it is ready.
        if (!MaticooInitManager.getInstance().isInit()) {
            MaticooInitManager.getInstance().initSDK(ctx, appKey, null);
            return false;
        }

        lodeBanner(pid);

        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");

        if ( ctx == null || ((Activity)ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Nothing is added when onBannerAdReady has not supplied a view.
                if (bannerView != null) {
                    showBannerView(bannerView);
                }
            }
        });
    }


    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache ");
        // The banner leaves the container before destroy and is then dropped, so the next request
        // builds a new one.
        if (mBannerAd != null && rootView != null) {
            rootView.removeView(mBannerAd);
            mBannerAd.destroy();
            mBannerAd = null;
        }

        if(bannerView != null){
            bannerView = null;
        }
    }

    private void lodeBanner(String pid){
        // Auto refresh is off, so each new banner comes only from a fresh startRequestAd call.
        BannerAdOptions options = new BannerAdOptions.Builder(pid)
                .setAutoRefresh(false)
                .build();
        mBannerAd = new BannerAd(ctx, options);
        mBannerAd.setAdListener(mBannerAdListener);
        mBannerAd.loadAd();
    }

    private BannerAdListener mBannerAdListener = new BannerAdListener() {
        @Override
        public void onBannerAdClicked(String s) {
            log("onBannerAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onBannerAdClosed(String s) {
            log("onBannerAdClosed: " + s);
        }

        @Override
        public void onBannerAdFailed(String s, com.maticoo.sdk.ad.utils.error.Error error) {
            String msg = "";
            if (error != null) {
                msg = "errcode: " + error.getCode() + " errMsg: " + error.getMessage();
            }
            log("onBannerAdFailed " + msg);
            // The error details go only to the log; the failure itself is passed on with an empty
            // message.
            notifyRequestAdFail("");
        }

        @Override
        public void onBannerAdReady(String s, View view) {
            // A ready callback without a view counts as a failed load, since there would be
            // nothing to show.
            if (view != null) {
                log("onBannerAdReady ");
                bannerView = view;
                notifyRequestAdSuccess();

            } else {
                log("onBannerAdFailed ");
                notifyRequestAdFail("view is null");
            }
        }

        @Override
        public void onBannerAdShow(String s) {
            log("onBannerAdShow ");
            notifyShowAd();
        }

        @Override
        public void onBannerAdShowFailed(String s, com.maticoo.sdk.ad.utils.error.Error error) {
            log("onBannerAdShowFailed: " + error.getCode() + ", message: " + error.getMessage());
            if(isReportShowError) return;
            isReportShowError = true;
            notifyShowAdError(error.getCode(), error.getMessage());
        }
    };

    private void showBannerView(View view){
        try{
            // Detached from any previous parent first, because Android allows a View only one
            // parent.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addAdView(view);
        } catch (Exception e){
            log("showBannerView Exception " + e.getMessage());
            ErrorReporter.reportError(new Throwable("show zmaticoo banner error " + e.toString()));
        }
    }

    private void log(String text) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + text);
    }

}
