/*
 * Plugs a Vungle full-screen interstitial into the splash adapter flow by server-side bidding.
 * preLoadBid builds a BidRequest that carries the SDK bidding token. The server's answer arrives
 * in onBidResult, which keeps the payload as markup and reports the price. startRequestAd then
 * creates the ad and loads that markup, and startShowAd plays it on the UI thread once it can
 * play. The listener maps SDK events to adapter notifications, and receiveBidResult forwards the
 * win or loss with the URLs stored from the bid result.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

import java.util.Map;

import adz.AdSplashConfig;
import app.ContextHolder;
import bid.BidRequest;
import bid.BidResult;
import app.common.ConfigIntParser;
import config.AdAdapterListener;
import config.AdPlatListener;
import util.LogUtil;

public class VungleS2SInterstitialAdapter extends SplashAdapter {
    /**
     * Filled by onBidResult and passed to load, so the bid result must arrive before
     * startRequestAd.
     */
    private String adMarkup;
    private static final String TAG = "------Vungle S2S HotSplashAdapter ";
    /** 平台标识 */
    public static final int ADPLAT_S2S_ID = 790;

    private InterstitialAd mInterstitialAd;

    private String placementId = null;
    /**
     * Kept for its nurl and lurl; while it is null, receiveBidResult does nothing beyond the base
     * call.
     */
    private BidResult resultBidder;

    public VungleS2SInterstitialAdapter(ViewGroup viewGroup, Context context, AdPlatListener platListener, AdAdapterListener wrapperListener, AdSplashConfig splashConfig) {
        super(viewGroup, context, platListener, wrapperListener, splashConfig);
    }
    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Vungle S2S HotSplashAdapter " + msg);
    }

    @Override
    public boolean isLoaded() {

        // A created ad that has not finished loading still reads as not loaded, because canPlayAd
        // must also be true.
        return  mInterstitialAd != null && mInterstitialAd.canPlayAd();
    }

    @Override
    public void onBidResult(BidResult bidResult) {
        log(" onBidResult");
        resultBidder = bidResult;
        adMarkup = bidResult.getPayLoad();
        notifyBidPrice(bidResult.getPrice());
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
    }

    @Override
    public BidRequest preLoadBid() {
        log(" preLoadBid:" + adPlatConfig.adIdVals);

        String appId = adPlatConfig.adIdVals;
        String[] appIdArray = appId.split(",");
        // At least two comma-separated entries are required. The first is the app id, used for SDK
        // init and the request, and the second is the placement: for "x,y", placementId becomes
        // "y".
        if(appIdArray.length < 2){
            return null;
        }
        placementId = appIdArray[1];
        // If the SDK is not initialised, this only starts init and returns null, so no bid is
        // requested this round.
        if(!VungleInitManager.getInstance().isInit()){
            VungleInitManager.getInstance().initSDK(ctx,appIdArray[0],null);
            log(" vungle s2s not init");
            return null;
        }

        // The token comes from the application context held by ContextHolder, not from ctx.
        String token = VungleAds.getBiddingToken(ContextHolder.getContext().getApplicationContext());
        BidRequest bidRequest = new BidRequest()
                .setAppId(appIdArray[0])
                .setPlacementId(placementId)
                .setPlatId(ConfigIntParser.convert(7))
                .setAdzTag(ConfigIntParser.convert(adPlatConfig.platId))
                .setInstl(1)//全屏，固定参数
                .setToken(token)//token
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);//广告类型


        return bidRequest;
    }

    @Override
    public void receiveBidResult(boolean isWinner, double loss, String lurl, Map<String, Object> extraInfo) {
        super.receiveBidResult(isWinner, loss, lurl, extraInfo);
        if (null == resultBidder)
            return;
        // Passes the stored result's nurl and lurl together with the loss value and lurl given by
        // the caller.
        notifyDisplayWinner(isWinner,resultBidder.getNurl(),resultBidder.getLurl(),loss,lurl);
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
    }

    @Override
    public boolean startRequestAd() {
        log("广告开始"+"  placementId:"+placementId);
        AdConfig overrideConfig = new AdConfig();
        // Each request creates a new ad object, which replaces any earlier one.
        mInterstitialAd = new InterstitialAd(ctx, placementId, overrideConfig);
        mInterstitialAd.setAdListener(mInterstitialAdListener);
        // Loads from the bid markup; the outcome arrives in onAdLoaded or onAdFailedToLoad.
        mInterstitialAd.load(adMarkup);//bidding模式
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (null == ctx || ((Activity) ctx).isFinishing())
            return;
        ((Activity) ctx).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The UI-thread task checks isLoaded again, so a show call without a playable ad
                // does nothing.
                if(isLoaded()){
                    mInterstitialAd.play(ctx);
                }
            }
        });
    }

    private InterstitialAdListener mInterstitialAdListener =new InterstitialAdListener() {
        @Override
        public void onAdClicked(@NonNull BaseAd baseAd) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdEnd(@NonNull BaseAd baseAd) {
            log("onAdEnd ");
            notifyCloseAd();
        }

        @Override
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            log("onAdFailedToLoad " + vungleError.getErrorMessage());
            notifyRequestAdFail(vungleError.getErrorMessage());
        }

        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            log("onAdFailedToPlay:" + vungleError.getErrorMessage());
            notifyShowAdError(vungleError.getCode(),vungleError.getErrorMessage());
            // A play failure is reported and also treated as a close.
            notifyCloseAd();
        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log("onAdImpression ");
            // The impression callback, not onAdStart, is what counts as the ad being shown.
            notifyShowAd();
        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {

        }

        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            log("onAdLoaded");
            String creativeId = "";
            // If the ad is null, the creative id stays the empty string.
            if (null != baseAd)
                creativeId = baseAd.getCreativeId();

            setCreativeId(creativeId);
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {

        }
    };
    
}
