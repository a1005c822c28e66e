/*
 * Loads and shows a rewarded video through the TradPlus SDK as a client-side bidding child, and
 * reports the winning network's price and ids upward. startRequestAd parses appkey and pid from
 * adIdVals and inits the SDK. It then either starts a fresh TPReward load or reuses one parked in
 * TradplusAdsCache2 under pid plus the adz key. When a load outlives requestC2STimeOut, the
 * still-loading TPReward is parked in that cache so a later request can take it over. notifyAdLoad
 * derives the child price and sets the reporting flags and extraReportParameter, onAdImpression
 * reports revenue, and tpAdListener is bound to whichever TPReward this adapter currently holds.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.common.ConfigIntParser;
import config.AdAdapterListener;
import config.RewardAdConfig;
import com.jh.adapters.VirIdsConfig;
import params.RewardAdParams;
import pricing.BiddingPriceManager;
import utils.AppPurchaseReporter;
import utils.LogUtil;
import utils.UnionVirIdManager;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;

import java.util.HashMap;

public class TradplusC2SVideoAdapter extends BaseVideoAdapter {
    public static final int ADPLAT_C2S_ID = 284;
    private static final String TAG = "------Tradplus C2S Video ";
    private TPReward tpReward;
    /**
     * Pid from adIdVals; it is also the first half of the shared cache key pid + "_" +
     * getPlatAdzCodeAdzTypeKey().
     */
    private String mPid;
    /**
     * Set once loadAd starts a real load; requestC2STimeOut parks tpReward only when this is true.
     */
    private boolean isStartLoad;
    /**
     * Child placement id from the latest loaded ad info, used for the virtual-id lookup and for
     * the bidding price saved at show time.
     */
    private String childPlacementId;
    /**
     * Stays empty unless getFloorPrice raises the price, in which case it holds that adNetworkId.
     */
    private String adNetWorkName = "";
    private VirIdsConfig mVirIds;

    // 缓存实例
    private boolean isCacheInstance;

    public TradplusC2SVideoAdapter(Context context, RewardAdConfig cfg, AdAdapterListener adapterListener, RewardAdParams rewardAdParams) {
        super(context, cfg, adapterListener, rewardAdParams);
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    /**
     * 获取广告的子平台id
     */
    @Override
    public String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    public int getMediationType() {
        return 6;
    }

    /**
     * Filled by setBidPlatformId for networks other than Adx and Advalue when virtual ids are
     * found.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

    /**
     * 上报 对应的 unionId 等数据参数
     */
    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    // 打印日志
    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    @Override
    public boolean isLoaded() {
        return tpReward != null && tpReward.isReady();
    }

    @Override
    public boolean isRequestingC2SInstanceAds() {
        log("isRequestingC2SInstanceAds ");
        // Reports whether a request for this slot is still in flight: true only when a parked
        // cache entry exists that has not finished loading.
        String[] tempArray = adPlatConfig.adIdVals.split(",");
        if (tempArray.length < 2) {
            return false;
        }
        String pid = tempArray[1];
        log("pid : " + pid);
        if (TextUtils.isEmpty(pid)) {
            return false;
        }
        // The lookup key uses the pid parsed above, as startRequestAd's init callback does.
        TradplusAdsCache tpCache = TradplusAdsCache2.getTradplusAds(pid + "_" + getPlatAdzCodeAdzTypeKey());
        if (tpCache == null) {
            //不存在实例对象
            return false;
        }
        // A parked entry that is still loading means a request is in progress; one that has
        // already loaded is ready for reuse, so false is returned.
        return !tpCache.isLoadAds();
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (tpReward != null) {
            tpReward.onDestroy();
            tpReward = null;
        }
    }

    /**
     * 上报价格
     */
    public void reportAdRevenue(TPAdInfo tpAdInfo, double adPrice) {
        // Nothing is reported for null info or a price that is not positive.
        if (tpAdInfo != null && adPrice > 0) {
            String adNetworkFirmId = tpAdInfo.adSourceName;
            AppPurchaseReporter.AppPurchaseData purchase = new AppPurchaseReporter.AppPurchaseData(adPrice, adPlatConfig.platId, adzConfig.adzCode, adNetworkFirmId);
            purchase.setPrecisionTypeStr(tpAdInfo.ecpmPrecision);
            purchase.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
            purchase.setSecond_price_max(getMaxSecondPrice());
            purchase.setSecond_price_backup(getMaxSecondPriceBackUp());
            AppPurchaseReporter.getInstance().reportTradplusAppPurchase(purchase);
            // The price is scaled by one million before it becomes a string, e.g. 0.0025 becomes
            // 2500.
            String priceStr = ConfigIntParser.doubleToString(adPrice * 1000000);
            // Adx and Advalue go through reportAdvPrice, Max reports neither, and every other
            // network has its price saved under its virtual placement id; reportUnionAdvPrice runs
            // in all three cases.
            if (TextUtils.equals(adNetworkFirmId, "Adx") || TextUtils.equals(adNetworkFirmId, "Advalue")) {
                //自己获取ADX，ADVALUE提交
                reportAdvPrice(priceStr, 1);
            } else if (!TextUtils.equals(adNetworkFirmId, "Max")) {

                String virPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
                BiddingPriceManager.getInstance().reportPrice(virPlacementId, priceStr, mPid);

            }

            reportUnionAdvPrice(priceStr);

        }


    }

    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad " + isStartLoad + " tpReward " + tpReward);
        // Only a load this adapter started and still holds is parked; the entry keeps the rota
        // start time so the adapter that reuses it can carry it over.
        if (isStartLoad && tpReward != null) {
            String mapKey = mPid + "_" + getPlatAdzCodeAdzTypeKey();
            TradplusAdsCache tpCache = new TradplusAdsCache(mapKey, tpReward);
            tpCache.setStartRotaRequestTime(getStartRotaRequestTime());
            TradplusAdsCache2.putTradplusAds(mapKey, tpCache);

        }
    }

    @Override
    public boolean startRequestAd() {
        // When TradPlusSdkManager disallows TradPlus requests, no load is attempted.
        if (!TradPlusSdkManager.getInstance().canRequestTradPlusAds()) {
            log(" Android 15 以上 不请求 tp 广告");
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        String[] tempArray = adPlatConfig.adIdVals.split(",");
        if (tempArray.length < 2) {
            return false;
        }
        String appkey = tempArray[0];
        String pid = tempArray[1];
        log("appkey : " + appkey);
        log("pid : " + pid);
        // mPid is stored before the empty check, so an empty pid still overwrites it.
        mPid = pid;
        if (TextUtils.isEmpty(appkey) || TextUtils.isEmpty(pid)) {
            return false;
        }
        // Loading starts only inside the init callback, so true is returned before anything has
        // loaded; an init failure is reported as a failed request.
        TradPlusSdkManager.getInstance().initSDK(ctx, appkey, new SdkInitManager.InitListener() {
            @Override
            public void onInitSucceed(Object o) {
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                // An init result arriving after the base class has flagged a timeout is dropped,
                // so no late load is started.
                if (isTimeOut) {
                    return;
                }

                log("onInitSucceed");
                String mapKey = pid + "_" + getPlatAdzCodeAdzTypeKey();

                TradplusAdsCache tpCache = TradplusAdsCache2.getTradplusAds(mapKey);
                if (tpCache == null) {
                    //不存在实例对象
                    loadAd();
                } else {

                    // A parked entry that is still loading is left in place and nothing new is
                    // loaded, so this request produces no result here.
                    if (tpCache.isLoadAds()) {
                        // 在缓存内
                        TPReward tpReward = tpCache.getTpReward();
                        if (tpReward != null) {
                            useCachedMaterial(mapKey, tpCache);
                        }
                    }

                }
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail("init fail");
            }
        });
        return true;

    }


    /**
     * @param key      标识
     */
    private void useCachedMaterial(String key, TradplusAdsCache tpCache) {
        // 存在缓存
        log("存在缓存，直接使用");

        // Removing the entry first hands the instance to this adapter alone, so no other request
        // can reuse it.
        isCacheInstance = true;
        TradplusAdsCache2.removeTradplusAds(key);


        // The rota start time is restored from the parked entry instead of being set anew.
        setStartRotaRequestTime(tpCache.getStartRotaRequestTime());
        tpReward = tpCache.getTpReward();
        // Rebinding the listener routes later load, show and click events of the reused TPReward
        // to this adapter.
        tpReward.setAdListener(tpAdListener);
        TPAdInfo tpInfo = tpCache.getAdInfo();
        // The cached ad info takes the same path as a fresh onAdLoaded; a null info becomes a
        // request failure.
        notifyAdLoad(tpInfo);


    }


    private void loadAd() {
        log("start load");
        isStartLoad = true;

        tpReward = new TPReward(ctx, mPid);
        tpReward.setAdListener(tpAdListener);
        // The request time and the child and union bid-request reports are made before loadAd is
        // called.
        setRotaRequestTime();

        reportChildBidRequest();
        reportUnionBidRequest();

        tpReward.loadAd();
    }


    @Override
    public void startShowAd() {
        log(" showAd ");
        // Saves this adapter's price, lose price and lose platform under the child placement id
        // set by notifyAdLoad.
        BiddingPriceManager.getInstance().saveBiddingPrice(childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tpReward != null && tpReward.isReady()) {
                    tpReward.showAd((Activity) ctx, "");
                }
            }
        });
    }

    public RewardAdListener tpAdListener = new RewardAdListener() {
        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
            log(" onAdClicked");
            notifyClickAd();

        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            log(" onAdClosed");
            notifyCloseVideoAd();

        }

        @Override
        public void onAdReward(TPAdInfo tpAdInfo) {
            log(" onAdRewarded");
            // A reward also counts as completion, so both notifications fire together.
            notifyVideoRewarded("");
            notifyVideoCompleted();

        }

        @Override
        public void onAdVideoStart(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdVideoEnd(TPAdInfo tpAdInfo) {

        }

        @Override
        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
            log(" onAdVideoError");
            notifyShowAdError(tpAdError.getErrorCode(), tpAdError.getErrorMsg());
        }

        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
            log(" onAdImpression");
            notifyVideoStarted();
            // Reused instances send an extra event with 200 on impression.
            if (isCacheInstance) {
                adsOnAdTimeOutShowNewEvent(200);
            }

            // ecpm is a per-thousand string, e.g. "2.5" gives 0.0025; an unparseable, zero,
            // negative or NaN result falls back to getAdPrice().
            double ecpmDouble = ConfigIntParser.parseDouble(tpAdInfo.ecpm, 0.0) / 1000.0;
            if (!(ecpmDouble > 0)) {
                ecpmDouble = getAdPrice().doubleValue();
            }
            reportAdRevenue(tpAdInfo, ecpmDouble);

        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
            log(" onAdLoaded ");
            notifyAdLoad(tpAdInfo);
        }

        @Override
        public void onAdFailed(TPAdError tpAdError) {
            String msg = " onAdLoadFailed 请求失败 code:" + tpAdError.getErrorCode() + " msg " + tpAdError.getErrorMsg();
            log(msg);
            notifyRequestAdFail(msg);

        }
    };


    private void notifyAdLoad(TPAdInfo tpAdInfo) {
        if (tpAdInfo == null) {
            notifyRequestAdFail("");
        } else {
            log(" onAdLoaded adSourceName " + tpAdInfo.adSourceName + " adSourceId " + tpAdInfo.adSourceId + " ecpm " + tpAdInfo.ecpm + " isBiddingNetwork " + tpAdInfo.isBiddingNetwork);
            // The placement id and virtual ids are looked up first because setBidPlatformId reads
            // mVirIds.
            childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);

            mVirIds = UnionVirIdManager.getInstance().getTpVirIdsByUnionId(childPlacementId, mPid);
            // The price is the larger of the reported ecpm and the stored bidding price, converted
            // to per impression; e.g. ecpm "3.0" with bidding 4.0 gives 0.004.
            double childPrice = ConfigIntParser.parseDouble(tpAdInfo.ecpm, 0.0);
            double childBiddingPrice = getChildPrice(tpAdInfo);
            childPrice = Math.max(childPrice, childBiddingPrice);
            childPrice = childPrice / 1000.0;
            // At or below floorPrice, only network ids "1" and "2" are raised to floorPrice; other
            // networks keep their own price.
            if (childPrice <= floorPrice) {
                childPrice = getFloorPrice(tpAdInfo.adNetworkId,childPrice);
            }
            //设置相关数据的上报方式
            setBidPlatformId(tpAdInfo.adSourceName);

            notifyRequestAdSuccess(childPrice);
            reportUnionBidRequestSuccess(childPrice);

        }
    }

    private void setBidPlatformId(String bidPlatformId) {
        // Adx and Advalue turn canReportData on and leave canReportBidding and
        // extraReportParameter untouched; other networks turn canReportData off and depend on
        // mVirIds.
        if (TextUtils.equals(bidPlatformId, "Adx") || TextUtils.equals(bidPlatformId, "Advalue")) {
            canReportData = true;
        } else {
            canReportData = false;
            if (mVirIds != null) {
                // A bidding value of 1 is the only one that turns bidding reports on.
                if (mVirIds.bidding == 1) {
                    //上报竞价价格
                    canReportBidding = true;
                } else {
                    canReportBidding = false;
                }

                // These keys are put into the shared map and never removed here, so values from an
                // earlier load stay until overwritten.
                extraReportParameter.put("platformId", mVirIds.platformId);
                extraReportParameter.put("adzPlat", mVirIds.adzPlat);
                extraReportParameter.put("adIdVals", mVirIds.virId);
                extraReportParameter.put("isSubPlat", getMediationType());
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
            } else {
                canReportBidding = false;

            }

        }

    }

    private double getFloorPrice(String adNetworkId, double childPrice) {
        double floor = childPrice;
        // For example, id "2" with childPrice 0.001 and floorPrice 0.002 sends the filled-value
        // event with 0.001 and returns 0.002.
        if ("2".equalsIgnoreCase(adNetworkId) || "1".equalsIgnoreCase(adNetworkId)) {
            reportFilledValueEvent(adNetworkId,childPlacementId,childPrice);

            floor = floorPrice;
            adNetWorkName = adNetworkId;

        }

        return floor;

    }

    /**
     * 根据unionId 获取 bidding 的价格
     */
    private double getChildPrice(TPAdInfo tpAdInfo) {
        double childBiddingPrice = 0;
        // Only network id "2" has a stored bidding price; every other id yields 0, so the ecpm
        // alone decides the price in notifyAdLoad.
        if ("2".equalsIgnoreCase(tpAdInfo.adNetworkId)) {
            //二方竞价的价格
            String unionId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo, adzConfig.adzType);
            BiddingPriceManager biddingPriceManager = BiddingPriceManager.getInstance();
            childBiddingPrice = biddingPriceManager.getChildPrice(unionId, mPid);
        }


        return childBiddingPrice;
    }


}
