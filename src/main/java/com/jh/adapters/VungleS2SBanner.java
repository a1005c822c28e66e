/*
 * Shows a Vungle banner won in a server-side auction. preLoadBid reads the app key and placement
 * from adIdVals, starts SDK initialisation if needed, and otherwise sends a bidding token in the
 * request. onBidResult keeps the payload and reports the price. startRequestAd creates the banner
 * for the kept placement and loads it from that payload, and its listener maps Vungle events to
 * load, show, click and close notices. onFinishClearCache tears the view down, so the call order
 * is preLoadBid, onBidResult, startRequestAd, then startShowAd.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import bidding.BidRequest;
import bidding.BidResult;

import app.common.ConfigIntParser;

import com.vungle.ads.BannerAdListener;
import com.vungle.ads.BaseAd;
import com.vungle.ads.VungleAdSize;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleBannerView;
import com.vungle.ads.VungleError;

import java.util.Map;

public class VungleS2SBanner extends BaseBannerAdapter {


    private VungleBannerView mBannerAd;

    /**
     * Set by preLoadBid from field 1 of adIdVals and used to build the banner view.
     */
    private String placementId = null;
    /**
     * Payload from the bid result; startRequestAd loads the banner with it.
     */
    private String adMarkup;
    private BidResult resultBidder;

    public static final int ADPLAT_S2S_ID = 790;

    public VungleS2SBanner(ViewGroup viewGroup, Context context, AdConfigs.AdPlatConfig adPlatConfig, AdConfigs.AdLoadListener adLoadListener, adparams.AdRequestParams rewardAdParams) {
        super(viewGroup, context, adPlatConfig, adLoadListener, rewardAdParams);
    }

    private void log(String msg) {
        utils.LogUtil.LogDByDebug(adPlatConfig.platId + "------Vungle S2S Banner " + msg);
    }

    @Override
    public void onBidResult(BidResult resultBidder) {
        log(" onBidResult");
        this.resultBidder = resultBidder;
        this.adMarkup = resultBidder.getPayLoad();
        // The bid price is forwarded as received, with no sharePercent adjustment.
        notifyBidPrice(resultBidder.getPrice());
    }

    /**
     * 清理缓存
     */
    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        log(" rootView:" + rootView);

        // Order of teardown: detach from rootView, finish the ad, drop the listener, then null the
        // field so a later startShowAd adds nothing.
        if (this.mBannerAd != null) {
            if (rootView != null) {
                rootView.removeView(this.mBannerAd);
            }
            this.mBannerAd.finishAd();
            this.mBannerAd.setAdListener(null);
            this.mBannerAd = null;
        }
    }

    /**
     * 竞价预请求
     */
    @Override
    public BidRequest preLoadBid() {
        log(" preLoadBid:" + adPlatConfig.adIdVals);
        String mConfig = adPlatConfig.adIdVals;
        String[] configParmasArrays = mConfig.split(",");

        // Field 0 is the app key and field 1 the placement id; with fewer than two fields there is
        // no bid.
        if (configParmasArrays.length < 2) {
            return null;
        }
        placementId = configParmasArrays[1];
        // When the SDK is not ready, initialisation is started and this round returns null with no
        // bid; a later preLoadBid can go ahead.
        if (!VungleInitManager.getInstance().isInit()) {
            //未初始化
            String appKey = configParmasArrays[0];
            VungleInitManager.getInstance().initSDK(ctx, appKey, null);
            log(" vungle s2s not init");
            return null;
        }
        // The bidding token is read with the application context, not ctx.
        String token = VungleAds.getBiddingToken(app.AppContext.getContext().getApplicationContext());
        return new BidRequest().setAppId(configParmasArrays[0]).setPlacementId(placementId).setPlatId(ConfigIntParser.intToString(7))
                .setAdzTag(ConfigIntParser.intToString(adPlatConfig.platId)).setInstl(0).setToken(token).setzKey(adzConfig.adzCode).
                        setAdzType(adzConfig.adzType);
    }

    /**
     * 接收竞价结果函数
     */
    @Override
    public void receiveBidResult(boolean isWinBid, double price, String reason, Map<String, Object> bidMap) {
        super.receiveBidResult(isWinBid, price, reason, bidMap);
        if (resultBidder == null) {
            return;
        }
        // The win and loss URLs come from the bid, and the price is the one the auction passed in.
        notifyDisplayWinner(isWinBid, resultBidder.getNurl(), resultBidder.getLurl(), price, reason);
    }

    /**
     * 开始请求广告
     */
    @Override
    public boolean startRequestAd() {


        log(" 广告开始");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // Uses the placementId and adMarkup saved during bidding. Unlike startShowAd, it is
        // created on the calling thread.
        mBannerAd = new VungleBannerView(ctx, placementId, VungleAdSize.BANNER);

        mBannerAd.setAdListener(new BannerAdListener() {

            @Override
            public void onAdEnd(@NonNull BaseAd baseAd) {
                log("onAdEnd ");
                notifyCloseAd();

            }

            @Override
            public void onAdStart(@NonNull BaseAd baseAd) {

            }

            @Override
            public void onAdLoaded(@NonNull BaseAd baseAd) {
                log("onAdLoaded ");
                notifyRequestAdSuccess();
                String creativeId = baseAd != null ? baseAd.getCreativeId() : "";
                setCreativeId(creativeId);
            }

            @Override
            public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
                log("onAdFailedToLoad " + adError.getErrorMessage());
                notifyRequestAdFail(adError.getErrorMessage());
            }

            @Override
            public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
                // A play failure is reported as a show error and then as a close.
                log("onAdFailedToPlay " + adError.getErrorMessage());
                notifyShowAdError(adError.getCode(), adError.getErrorMessage());
                notifyCloseAd();
            }

            @Override
            public void onAdClicked(@NonNull BaseAd baseAd) {
                log("onAdClicked ");
                notifyClickAd();
            }

            @Override
            public void onAdLeftApplication(@NonNull BaseAd baseAd) {

            }

            @Override
            public void onAdImpression(@NonNull BaseAd baseAd) {
                log("onAdImpression ");
                notifyShowAd();
            }
        });
        // The banner loads from the bid payload rather than by placement alone.
        mBannerAd.load(adMarkup);
        return true;
    }


    /**
     * 开始展示广告
     */
    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view is attached only if it still exists, meaning startRequestAd ran and
                    // no cache clear has nulled it since.
                    if (mBannerAd != null) {
                        addAdView(mBannerAd);
                    }
                }
            });
        }
    }


}
