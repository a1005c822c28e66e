/*
 * Loads and shows an AppLovin MAX interstitial in a rewarded-video slot, competing on price inside
 * the client. startRequestAd takes the first configured id and initialises the SDK. It then either
 * adopts an ad already stored in MaxAdsCache under pid plus the adzone key, or starts a fresh
 * load. Both paths end in notifyAdLoad, which reports the ad's revenue as the bid price. If the
 * outer timeout fires after a load has started, requestC2STimeOut parks the in-flight ad in that
 * cache so a later request can take it over. The shared maxAdListener maps MAX load, display,
 * click and hide events onto the base adapter's notifications.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.jh.bean.MaxPriceBean;

import adconfig.AdAdapterListener;
import adconfig.RewardAdConfig;
import adparams.RewardAdParams;
import adutils.PriceManager;

import java.util.HashMap;

public class MaxC2SInterstitialAdapter extends BaseVideoAdapter {

    public static final int ADPLAT_C2S_ID = 242;
    public static final String TAG = "------Max C2S Inters To Video ";


    private String mIntersLoadName;
    private String mPid;

    //是否可以上报播放完成回调
    private volatile boolean canReportVideoComplete = false;
    /**
     * Revenue of the last loaded ad as MAX reports it. It is reset to 0 when a fresh load starts,
     * then reported both as the request price and through getSDKPrice.
     */
    private double ecpm = 0.0;
    private MaxInterstitialAd interstitialAd;

    /**
     * Extra report fields for the winning sub-platform. The map is cleared at the start of each
     * request and filled only by setBidPlatformId; getExtraReportParameter hands out this same
     * instance.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

    /**
     * Set once loadAd has created and started a MaxInterstitialAd. requestC2STimeOut caches an ad
     * only when this is true, because before that nothing is in flight.
     */
    private boolean isStartLoad;
    /**
     * Cache entry that should receive the creative id when it arrives after a timeout.
     * requestC2STimeOut sets it, and the review listener set in loadAd forwards the id to it.
     */
    private MaxAdReviewListener maxCreativeIdListener;



    public MaxC2SInterstitialAdapter(Context context, RewardAdConfig adzConfig, AdAdapterListener adListener,
                                     RewardAdParams params) {
        super(context, adzConfig, adListener, params);
    }

    @Override
    public boolean isLoaded() {
        if(interstitialAd != null && interstitialAd.isReady()){
            log(" isInterstitialReady true : ");
            return true;
        }
        return false;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public Integer getMaxExchangePlatId() {
        return 248;
    }

    /**
     * 提供给子类属于自己的SDK的竞价失败上报价格
     */
    @Override
    public double getSDKPrice() {
        // Negative revenue is clamped, e.g. an ecpm of -1.0 yields 0.0.
        return ecpm > 0.0 ? ecpm : 0.0;
    }

    @Override
    public boolean isRequestingC2SInstanceAds() {
        log("isRequestingC2SInstanceAds");
        // Only the first comma-separated id is used, e.g. "a,b" gives the pid a.
        String idMsg = adPlatConfig.adIdVals;
        String[] mIds = idMsg.split(",");
        if (mIds.length < 1) {
            return false;
        }
        String pid = mIds[0];
        if (TextUtils.isEmpty(pid)) {
            return false;
        }

        // Returns true only while a cached instance for this pid and adzone exists but has not
        // finished loading, i.e. an earlier timed-out load is still in flight. No entry, or an
        // entry that has loaded, gives false.
        MaxInstanceAd maxInstanceAd = MaxAdsCache.getMaxAds(pid + "_" + getPlatAdzCodeAdzTypeKey());
        if (maxInstanceAd == null) {
            return false;
        }
        return !maxInstanceAd.isLoadAds();
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // After a timeout the ad and its listener are left in place, since requestC2STimeOut may
        // have handed this same object to MaxAdsCache.
        if (interstitialAd != null && !this.isTimeOut) {
            interstitialAd.setListener(null);
            interstitialAd = null;
        }
    }

    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad "+isStartLoad +" interstitialAd "+interstitialAd);

        /** 已经开始请求的情况下，才返回广告没返回，否则应该外层统一处理请求失败 */
        if(isStartLoad && interstitialAd != null){
            // The key is pid, an underscore and the adzone key, matching the lookups in
            // isRequestingC2SInstanceAds and startRequestAd.
            String key = mPid + "_" + getPlatAdzCodeAdzTypeKey();
            MaxInstanceAd maxAd = new MaxInstanceAd(key, interstitialAd);
            // If the creative id has already arrived it is copied now. Otherwise the entry becomes
            // maxCreativeIdListener, so the review listener set in loadAd passes the id on later.
            if(!TextUtils.isEmpty(creativeId)){
                maxAd.setCreativeId(creativeId);
            } else {
                this.maxCreativeIdListener = maxAd;
            }
            MaxAdsCache.putMaxAds(key,maxAd);
        }
    }

    @Override
    public boolean startRequestAd() {

        // Clearing first keeps sub-platform fields from a previous request out of this request's
        // report.
        if (extraReportParameter.size() > 0) {
            extraReportParameter.clear();
        }

        String idMsg = adPlatConfig.adIdVals;
        String[] mIds = idMsg.split(",");
        if (mIds.length < 1) {
            return false;
        }
        mPid = mIds[0];
        log("广告开始 pid : " + mPid);

        if (TextUtils.isEmpty(mPid)) {
            return false;
        }

        // ctx is cast to Activity here and later, because MaxInterstitialAd and showAd both take
        // an Activity.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        if (!ApplovinInitManager.getInstance().InitAtRequest()) {
            return false;
        }


        ApplovinInitManager.getInstance().getApplovinSdk(ctx).setMediationProvider("max");

        ApplovinInitManager.getInstance().initSDK(ctx, "", new BaseInitManager.InitListener() {
            @Override
            public void onInitSucceed(Object o) {

                // Init may complete after the outer timeout or after the activity has closed; in
                // either case nothing is loaded or adopted.
                if (ctx == null || ((Activity) ctx).isFinishing() || isTimeOut) {
                    return;
                }
                log("onInitSucceed");

                String pid = mPid + "_" + getPlatAdzCodeAdzTypeKey();
                MaxInstanceAd maxInstanceAd = MaxAdsCache.getMaxAds(pid);
                //获取不到预加载的广告，则直接请求
                if (maxInstanceAd == null) {
                    loadAd();
                } else {
                    //获取到预加载的广告，则判断预加载的广告是否已经加载成功
                    if(maxInstanceAd.isLoadAds() && maxInstanceAd.getInterstitialAd() != null){
                        // The entry is removed from the cache so the same ad is not handed to a
                        // second request. It is then rebound to this adapter's listener so show,
                        // click and hide events reach this adapter.
                        MaxAdsCache.removeMaxAds(pid);
                        interstitialAd = maxInstanceAd.getInterstitialAd();
                        interstitialAd.setListener(maxAdListener);
                        //设置创意id
                        if(!TextUtils.isEmpty(maxInstanceAd.getCreativeId())){
                            setCreativeId(maxInstanceAd.getCreativeId());
                        } else {
                            //预加载还未获取到创意id，则监听
                            maxInstanceAd.setMaxAdReviewListener(new MaxAdReviewListener() {
                                @Override
                                public void onCreativeIdGenerated(@NonNull String s, @NonNull MaxAd maxAd){
                                    //设置创意id
                                    setCreativeId(s);
                                }
                            });
                        }
                        // Replays the load notification with the cached ad's info, since that ad
                        // has already loaded.
                        notifyAdLoad(maxInstanceAd.getAdInfo());
                    }
                }


            }

            @Override
            public void onInitFail(Object o) {
                log("onInitFail");
                notifyRequestAdFail("init fail");
            }
        });
        // True means the request was started, not that an ad loaded; the outcome arrives later
        // through the listener callbacks.
        return true;
    }

    private void loadAd() {
        isStartLoad = true;
        //初始化插屏广告类
        interstitialAd = new MaxInterstitialAd(mPid, (Activity) ctx);
        // Reset so that a price from an earlier ad is not reported while this one loads.
        ecpm = 0.0;
        interstitialAd.setListener(maxAdListener);

        //全局设置创意id
        interstitialAd.setAdReviewListener(new MaxAdReviewListener() {
            @Override
            public void onCreativeIdGenerated(@NonNull String s, @NonNull MaxAd maxAd){
                log("creativeId:"+s);
                setCreativeId(s);
                // Forwards the id to the cache entry created on timeout, so a later request that
                // adopts that entry still receives it.
                if(maxCreativeIdListener != null){
                    maxCreativeIdListener.onCreativeIdGenerated(s,maxAd);
                }
            }
        });
        // 开始加载广告
        interstitialAd.loadAd();
    }

    /**
     * 加载广告回调
     * @param maxAd
     */
    private void notifyAdLoad(MaxAd maxAd){
        if(maxAd == null){
            return;
        }
        // The work is posted to the main thread 500 ms after the load event, so the price and
        // report calls run after that delay rather than inside the SDK callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (maxAd.getNetworkName() != null) {
                    mIntersLoadName = maxAd.getNetworkName();
                }
                log(" Inter Loaded name : " + mIntersLoadName + " pid " + maxAd.getNetworkPlacement());
                ecpm = maxAd.getRevenue();

                // 设置c2s竞价成功的二级平台上报参数
                setBidPlatformId(mIntersLoadName);
                // The raw revenue is reported unchanged as this adapter's price, e.g. a revenue of
                // 0.002 is passed as 0.002.
                notifyRequestAdSuccess(ecpm);

                // PriceManager derives second-price data from this ad and the adzone config. Its
                // success platform and second prices are stored on the adapter, then reported
                // together with the network placement and pid.
                MaxPriceBean maxPriceBean = PriceManager.getInstance().getMaxPriceBean(maxAd,adzConfig,isBidding(),getMaxPricePlatId(null),getMaxPriceAdzPlat(null),maxAd.getRevenue());

                setMaxPriceSuccessPlat(maxPriceBean.getMaxPriceSuccessPlat());

                setSecondPriceMax(maxPriceBean.getSecondBidPrice(),maxPriceBean.getSecondBidPriceBackUp(),maxPriceBean.getPriceAdzPlat());

                reportMaxBidPriceRequestSuccess(maxPriceBean.getMaxPriceSuccessPlat(),maxAd.getNetworkPlacement(),mPid);

                log("id: " + adPlatConfig.platId + ", isBidding:" + isBidding());

            }
        }, 500);
    }

    @Override
    public void startShowAd() {
        log("startShowAd");

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before each show so a completion from an earlier display isn't reported;
                // onAdDisplayed sets it again.
                canReportVideoComplete = false;
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.showAd((Activity) ctx);
                }
            }
        });

    }

    private void setBidPlatformId(String networkName){
        // Only the AppLovin exchange network adds extra fields; any other network leaves the map
        // as startRequestAd cleared it.
        switch (networkName){
            case "APPLOVIN_EXCHANGE": {
                // Reports the fixed exchange id as the platform and this adapter's own platId as
                // the parent platform.
                extraReportParameter.put("platformId",getMaxExchangePlatId());
                extraReportParameter.put("isSubPlat", 3);
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
                break;
            }
            default:
        }

    }

    /**
     * Shared by fresh loads and by adopted cached ads; every callback is routed to the base
     * adapter's notify methods.
     */
    public MaxAdListener maxAdListener = new MaxAdListener() {

        @Override
        public void onAdClicked(MaxAd ad) {
            log("onAdClicked");
            notifyClickAd();
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            log(" onAdDisplayFailed :" + error.getMessage());
            notifyShowAdError(error.getCode(), error.getMessage());
        }
        @Override
        public void onAdDisplayed(MaxAd ad) {
            log("onAdDisplayed");
            // Records that the ad was actually shown, which onAdHidden requires before it reports
            // completion and reward.
            canReportVideoComplete = true;
            notifyVideoStarted();
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            log("onAdHidden");
            // Hiding an ad that was never displayed only closes it. A displayed interstitial
            // counts as a completed, rewarded video whenever it is closed.
            if (canReportVideoComplete) {
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
            notifyCloseVideoAd();
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            log("onAdLoadFailed: " + error.getMessage());
            notifyRequestAdFail(error.getMessage());
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            log("onAdLoaded");
            notifyAdLoad(ad);
        }
    };

    // Logging is disabled in this adapter.
    private void log(String msg) {}

}
