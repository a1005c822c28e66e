/*
 * Loads and shows Fyber banners for one ad slot. startRequestAd checks the config, the activity
 * and the SDK state, replaces any previous ad spot and requests a new ad through requestListener.
 * On success that listener binds the selected view controller to a new RelativeLayout and wires up
 * mAdListener. mAdListener turns clicks, impressions, browser closes and display errors into base
 * adapter notifications. startShowAd adds the layout only once the controller reports a real
 * content size, and onFinishClearCache detaches the listeners and destroys the spot.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fyber.inneractive.sdk.external.ImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveMediationName;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

import com.jh.adapters.AdLoadListener;
import com.jh.adapters.AdPlatConfig;
import report.LogUtil;
import request.AdRequestParams;

/***
 * Fyber 横幅
 */
public class FyberBannerAdapter extends BaseBannerAdapter {
    public static final int ADPLAT_ID = 678;//平台id

    /**
     * Placement id taken from the second config field; it stays empty until a request parses it.
     */
    private String mPid = "";//代码位id
    /**
     * Container that the ad view is bound to on load success; startShowAd adds this container to
     * the banner area.
     */
    private ViewGroup layout;
    private InneractiveAdSpot mBannerSpot;
    /**
     * Taken from the spot's selected unit controller on load success; startShowAd checks its
     * content size.
     */
    private InneractiveAdViewUnitController controller;

    public FyberBannerAdapter(ViewGroup viewGroup, Context context, AdPlatConfig adPlatConfig, AdLoadListener adzConfig, AdRequestParams adRequestParams) {
        super(viewGroup, context, adPlatConfig, adzConfig, adRequestParams);
    }

    @Override
    public void onFinishClearCache() {
        if (requestListener != null) {
            requestListener = null;
        }
        if (mAdListener != null) {
            mAdListener = null;
        }
        if (mBannerSpot != null) {
            // The request listener is detached before destroy, so a late result from the old spot
            // finds no listener.
            mBannerSpot.setRequestListener(null);
            mBannerSpot.destroy();
            mBannerSpot = null;
        }
        if (controller != null) {
            controller = null;
        }
        if (layout != null) {
            layout = null;
        }
    }

    @Override
    public boolean startRequestAd() {
        // adIdVals holds the app key and the placement id separated by a comma, and both parts are
        // required.
        String[] adIds = this.adPlatConfig.adIdVals.split(",");
        if (adIds.length < 2) {
            return false;
        }
        String appkey = adIds[0];
        mPid = adIds[1];
        log("pid : " + mPid);

        if (TextUtils.isEmpty(appkey) || mPid == null) {
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // If the SDK is not ready, initialization starts and this attempt fails; a later call that
        // finds it initialized makes the request.
        if (!FyberSdkManager.getInstance().isInit()) {
            FyberSdkManager.getInstance().initSDK(ctx, appkey, null);
            return false;
        }

        // Any earlier spot is destroyed first so that only one spot is live, and the success
        // callback ignores spots other than the current one.
        if (mBannerSpot != null) {
            mBannerSpot.destroy();
        }
        mBannerSpot = InneractiveAdSpotManager.get().createSpot();
        mBannerSpot.setMediationName(InneractiveMediationName.OTHER);
        InneractiveAdViewUnitController controller = new InneractiveAdViewUnitController();
        mBannerSpot.addUnitController(controller);
        InneractiveAdRequest mAdRequest = new InneractiveAdRequest(mPid);
        mBannerSpot.setRequestListener(requestListener);
        mBannerSpot.requestAd(mAdRequest);
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout is added only when the controller reports a positive width and
                // height; otherwise nothing is shown and no error is raised.
                if (controller != null && controller.getAdContentWidth() > 0 && controller.getAdContentHeight() > 0) {
                    if (layout != null) {
                        addAdView(layout);
                    }
                }
            }
        });
    }

    private InneractiveAdSpot.RequestListener requestListener = new InneractiveAdSpot.RequestListener() {
        @Override
        public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
            log("onInneractiveFailedAdRequest errorCode : " + inneractiveErrorCode);

            // 检查请求状态
            if (inneractiveErrorCode == InneractiveErrorCode.CONNECTION_ERROR ||
                    inneractiveErrorCode == InneractiveErrorCode.CONNECTION_TIMEOUT) {
                notifyRequestAdFail(" net error 网络错误");
            } else if (inneractiveErrorCode == InneractiveErrorCode.NO_FILL) {
                notifyRequestAdFail(" InneractiveErrorCode.NO_FILL");
            } else {
                notifyRequestAdFail(" error：" + inneractiveErrorCode);
            }
        }

        @Override
        public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
            // Results from a spot that is no longer current, such as one replaced by a newer
            // request, are dropped.
            if (mBannerSpot == null || inneractiveAdSpot != mBannerSpot) {
                return;
            }
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            log("onInneractiveSuccessfulAdRequest");

            // A fresh RelativeLayout is made for each successful load and the controller renders
            // into it, so startShowAd always adds the latest ad.
            layout = new RelativeLayout(ctx);
            controller = (InneractiveAdViewUnitController) mBannerSpot.getSelectedUnitController();
            controller.setEventsListener(mAdListener);
            controller.bindView(layout);
            notifyRequestAdSuccess();
        }
    };


    public InneractiveAdViewEventsListenerWithImpressionData mAdListener = new InneractiveAdViewEventsListenerWithImpressionData() {
        @Override
        public void onAdExpanded(InneractiveAdSpot adSpot) {

        }

        @Override
        public void onAdResized(InneractiveAdSpot adSpot) {

        }

        // Closing the in-app browser is reported as the ad closing.
        @Override
        public void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) {
            log("onAdWillCloseInternalBrowser");
            notifyCloseAd();
        }

        @Override
        public void onAdClicked(InneractiveAdSpot adSpot) {
            log("onAdClicked");
            notifyClickAd();
        }

        @Override
        public void onAdCollapsed(InneractiveAdSpot adSpot) {

        }

        @Override
        public void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) {

        }

        // Left empty; impressions are reported by the overload that carries ImpressionData.
        @Override
        public void onAdImpression(InneractiveAdSpot adSpot) {
        }

        @Override
        public void onAdImpression(InneractiveAdSpot adSpot, ImpressionData data) {
            log("onAdImpression");
            if (data != null) {
                String creativeId = data.getCreativeId();
                log("creativeId:" + creativeId);
                // The creative id is recorded before notifyShowAd, so it is already set when the
                // show is reported.
                setCreativeId(creativeId);
            }
            notifyShowAd();
        }

        @Override
        public void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError error) {
            log(" onAdEnteredErrorState");
            // A fixed code of 0 is sent together with the error's message.
            notifyShowAdError(0, error.getMessage());
        }
    };


    private void log(String text) {
        String tag = adPlatConfig.platId + "------Fyber Banner ";
        LogUtil.LogDByDebug(tag + text);
    }

}
