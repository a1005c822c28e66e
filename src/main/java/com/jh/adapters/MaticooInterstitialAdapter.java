/*
 * Loads and shows an interstitial through the Maticoo SDK, whose static InterstitialAd calls are
 * keyed by the placement id held in mPid. startRequestAd parses appkey and pid from adIdVals and
 * initialises the SDK; on success it binds the listener and starts the load. The listener maps SDK
 * events to the base class notify calls, and startShowAd shows on the UI thread only when the
 * placement reports ready.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;

import config.AdAdapterListener;
import config.InterstitialAdConfig;
import params.InterstitialAdParams;
import utils.LogUtil;

import com.maticoo.sdk.ad.interstitial.InterstitialAd;
import com.maticoo.sdk.ad.interstitial.InterstitialAdListener;

public class MaticooInterstitialAdapter extends InterstitialAdapter {
    public static final int ADPLAT_ID = 258;
    private static final String TAG = "------ZMaticoo Interstitial ";
    private String mPid;
    /**
     * Keeps a display failure from being reported more than once per load; loadInter resets it.
     */
    private boolean isReportShowError;

    public MaticooInterstitialAdapter(Context context, InterstitialAdConfig cfg, AdAdapterListener adapterListener, InterstitialAdParams interstitialAdParams) {
        super(context, cfg, adapterListener, interstitialAdParams);
    }

    // 打印日志
    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    @Override
    public boolean isLoaded() {
        // Readiness is asked of the SDK by placement id rather than tracked in this adapter.
        return InterstitialAd.isReady(mPid);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        InterstitialAd.destroy(mPid);
        mInterstitialAdListener = null;
    }

    @Override
    public boolean startRequestAd() {
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        log("startRequestAd ");

        String[] tempArray = adPlatConfig.adIdVals.split(",");
        // For example, "key,pid" gives appkey key and placement pid, while a single value is
        // rejected; empty parts are not checked.
        if (tempArray.length < 2) {
            log("参数配置错误 ");
            return false;
        }

        String appkey = tempArray[0];
        mPid = tempArray[1];

        // The load starts only in the init callback, and an init failure is reported as a failed
        // request.
        ZMaticooSdkManager.getInstance().initSDK(ctx, appkey, new SdkInitManager.InitListener() {
            @Override
            public void onInitSucceed(Object o) {
                loadInter();
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail("init fail");
            }
        });
        return true;
    }

    private void loadInter() {
        InterstitialAd.setAdListener(mPid, mInterstitialAdListener);
        InterstitialAd.loadAd(mPid);
        // The flag is reset after loadAd is called, so each new load allows one failure report
        // again.
        isReportShowError = false;
    }

    private InterstitialAdListener mInterstitialAdListener = new InterstitialAdListener() {
        @Override
        public void onAdLoadSuccess(String placementId) {
            log("onAdLoadSuccess ");
            notifyRequestAdSuccess();

        }

        @Override
        public void onAdLoadFailed(String placementId, com.maticoo.sdk.ad.utils.error.Error error) {
            String msg = "";
            if (error != null) {
                msg = "errcode: " + error.getCode() + " errMsg: " + error.getMessage();
            }
            log("onAdLoadFailed " + msg);
            notifyRequestAdFail(msg);

        }

        @Override
        public void onAdDisplayed(String placementId) {
            log("onAdDisplayed ");
            notifyShowAd();

        }

        @Override
        public void onAdDisplayFailed(String placementId, com.maticoo.sdk.ad.utils.error.Error error) {

            String msg = "";
            if (error != null) {
                msg = "errcode: " + error.getCode() + " errMsg: " + error.getMessage();
            }
            log("onAdDisplayFailed " + msg);

            // Only the first display failure after a load becomes a show error plus a close; later
            // ones are only logged.
            if (isReportShowError) {
                return;
            }
            isReportShowError = true;
            notifyShowAdError(0, msg);
            notifyCloseAd();

        }

        @Override
        public void onAdClicked(String placementId) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdClosed(String placementId) {
            log("onAdClosed ");
            notifyCloseAd();
        }
    };

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // isLoaded is checked again on the UI thread; when the ad is not ready the show is
               // skipped and no error is notified.
               if(isLoaded()){
                   InterstitialAd.showAd(mPid);
               }
            }
        });
    }


}
