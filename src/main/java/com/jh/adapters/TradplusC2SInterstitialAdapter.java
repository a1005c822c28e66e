/*
 * Loads and shows a TradPlus interstitial whose bid price is worked out on the client from the ad
 * info the SDK returns. startRequestAd initialises the SDK, then either reuses a cached
 * TPInterstitial from TradplusAdsCache2 or creates and loads a new one. requestC2STimeOut parks an
 * instance that is still loading in that cache, keyed by the pid and the zone key, so a later
 * request can pick it up. notifyAdLoad turns the load result into a price, resolves the child
 * placement and its virtual ids, and sets the reporting fields; on impression, reportAdRevenue
 * sends the revenue and price reports. Fresh and cached instances share tpAdListener, so every
 * callback lands in this adapter.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import adz.InterstitialAdzConfig;
import app.common.ConfigIntParser;
import com.jh.adapters.AdLoadListener;
import config.InterstitialPlatConfig;
import com.jh.adapters.VirIdsConfig;
import manager.AppPurchaseReporter;
import manager.LogUtil;
import manager.UnionVirIdManager;
import pricing.BiddingPriceManager;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;

import java.util.HashMap;

/**
 * tradplus c2s 插屏广告
 */
public class TradplusC2SInterstitialAdapter extends InterstitialAdapter{
    // 大平台ID
    public static final int ADPLAT_C2S_ID = 284;
    /**
     * Set by loadAd; requestC2STimeOut only caches an instance that this adapter itself started
     * loading.
     */
    private boolean isStartLoad;
    /**
     * Only filled by getFloorPrice, with network id "1" or "2", when a price was raised to the
     * floor; otherwise it stays empty.
     */
    private String adNetWorkName = "";
    /**
     * Placement id from index 1 of adIdVals, set in startRequestAd; it is part of every cache key.
     */
    private String mPid;

    /**
     * Extra report fields filled by setBidPlatformId; this same map is handed out by
     * getExtraReportParameter and nothing here clears it.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();
    private VirIdsConfig mVirIds;
    /**
     * TradPlus child placement id of the loaded ad, set in notifyAdLoad and used for the bidding
     * price saved in startShowAd.
     */
    private String childPlacementId;
    private TPInterstitial tpInterstitial;
    /**
     * True when the instance came from the cache; its impression then also fires
     * adsOnAdTimeOutShowNewEvent.
     */
    private boolean isCacheInstance;

    private static final String TAG = "------Tradplus C2S Inter ";

    public TradplusC2SInterstitialAdapter(Context context, InterstitialPlatConfig adPlatConfig, AdLoadListener listener, InterstitialAdzConfig adzConfig) {
        super(context, adPlatConfig, listener, adzConfig);
    }

    private void log(String msg){
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    @Override
    public String getAdNetworkName() {
        return adNetWorkName;
    }

    @Override
    public int getMediationType() {
        return 6;
    }

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Ready only while an instance exists and the SDK reports it ready; it is null after
        // onFinishClearCache.
        return tpInterstitial != null && tpInterstitial.isReady();
    }

    @Override
    public boolean isRequestingC2SInstanceAds() {
        log("isRequestingC2SInstanceAds");
        String adIdVal = adPlatConfig.adIdVals;
        String[] AdIdArr = adIdVal.split(",");
        if (AdIdArr.length < 2) {
            return false;
        }
        String pid = AdIdArr[1];
        log("pid : " + pid);
        if (TextUtils.isEmpty(pid)) {
            return false;
        }
        // The key uses the pid parsed here, as startRequestAd's init callback does.
        // True means a cached instance exists but has not finished loading, while no entry or a
        // loaded one gives false.
        String key = pid+"_"+getPlatAdzCodeAdzTypeKey();
        TradplusAdsCache tradplusAdsCache = TradplusAdsCache2.getTradplusAds(key);
        if (tradplusAdsCache == null){
            return false;
        }
        boolean isLoaded = tradplusAdsCache.isLoadAds();
        return !isLoaded;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (tpInterstitial != null) {
            // Destroying and nulling the instance makes isLoaded false and keeps startShowAd from
            // showing it.
            tpInterstitial.onDestroy();
            tpInterstitial = null;
        }
    }

    public void reportAdRevenue(TPAdInfo tpAdInfo,double adPrice) {
        // !(adPrice > 0) rejects zero, negative and NaN prices, so nothing is reported for them.
        if (tpAdInfo == null || !(adPrice > 0)) {
            return;
        }
        String sourceName = tpAdInfo.adSourceName;
        // 数据回传
        AppPurchaseReporter.AppPurchaseData appPurchaseData;
            appPurchaseData = new AppPurchaseReporter.AppPurchaseData(adPrice, adPlatConfig.platId, adzConfig.adzCode, sourceName,isIntToVideo() ? 1 : -1);
            appPurchaseData.setPrecisionTypeStr(tpAdInfo.ecpmPrecision);
        appPurchaseData.setRotaMessage(adzConfig.setId,adzConfig.flowGroupId,adzConfig.rotaId);
        appPurchaseData.setSecond_price_max(getMaxSecondPrice());
        appPurchaseData.setSecond_price_backup(getMaxSecondPriceBackUp());
        AppPurchaseReporter.getInstance().reportTradplusAppPurchase(appPurchaseData);

        // 上报价格
        String adpriceStr = ConfigIntParser.toText((adPrice * 1000000));
        // Adx and Advalue prices go through reportAdvPrice, Max prices are not sent, and any other
        // source is reported against its TradPlus placement id and mPid; the union price report
        // below runs in every case.
        if(TextUtils.equals(sourceName,"Adx") || TextUtils.equals(sourceName,"Advalue")){
            // adx、Advalue回传
            reportAdvPrice(adpriceStr,1);
        }else if(TextUtils.equals(sourceName,"Max")){
            // max 不回传
        }else {
            String unionPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo,adzConfig.adzType);
            BiddingPriceManager.getInstance().reportPrice(unionPlacementId,adpriceStr,mPid);
        }
        reportUnionAdvPrice(adpriceStr);
    }

    @Override
    public void requestC2STimeOut() {
        log("requestC2STimeOut isStartLoad " + isStartLoad+" tpInterstitial "+tpInterstitial);
        // Only an instance this adapter began loading is kept; it is stored with its rotation
        // start time so a later request can restore both through useCachedMaterial.
        if (isStartLoad && tpInterstitial != null) {// 是否已经开始加载了
            String key = mPid+"_"+getPlatAdzCodeAdzTypeKey();
            TradplusAdsCache tradplusAds = new TradplusAdsCache(key,tpInterstitial);
            tradplusAds.setStartRotaRequestTime(getStartRotaRequestTime());
            TradplusAdsCache2.putTradplusAds(key, tradplusAds);
        }
    }

    @Override
    public boolean startRequestAd() {
        if (!TradPlusSdkManager.getInstance().canRequestTradPlusAds()){
            log(" Android 15 以上 不请求 tp 广告");
            return false;
        }
        // ctx is cast to Activity, so it must be one.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        String adIdVal = adPlatConfig.adIdVals;
        String[] AdIdArr = adIdVal.split(",");
        if (AdIdArr.length < 2) {
            return false;
        }
        String appKey = AdIdArr[0];
        final String pid = AdIdArr[1];
        log("appkey : " + appKey);
        log("pid : " + pid);
        // mPid is set before the empty check, so it holds the value even when this returns false.
        mPid = pid;

        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(pid)) {
            return false;
        }
        // The work continues in onInitSucceed; this returns true as soon as initialisation has
        // started, and onInitFail reports the request as failed.
        TradPlusSdkManager.getInstance().initSDK(ctx, appKey, new InitManager.InitListener() {
            @Override
            public void onInitSucceed(Object o) {
                // isTimeOut from the base class stops a late init from starting a load after the
                // request has already timed out.
                if (ctx == null || ((Activity) ctx).isFinishing() || isTimeOut) {
                    return;
                }
                log("onInitSucceed");
                String key = pid+"_"+getPlatAdzCodeAdzTypeKey();
                TradplusAdsCache tpAds = TradplusAdsCache2.getTradplusAds(key);
                // With no cache entry a fresh load starts, and a loaded entry is reused; an entry
                // that is still loading starts nothing here.
                if (tpAds == null) {
                    loadAd();
                } else {
                    if (tpAds.isLoadAds() && tpAds.getTpInterstitial() != null) {
                        useCachedMaterial(key,tpAds);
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

    @Override
    public void startShowAd() {
        log("startShowAd");
        // The price data is saved under childPlacementId before the show is attempted, even if the
        // ad is not ready when the UI thread runs.
        BiddingPriceManager.getInstance().saveBiddingPrice(
                childPlacementId, getAdPrice(), getLosePrice(), getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ad is shown only if the instance is still ready when this runs on the UI
                // thread.
                if (tpInterstitial != null && tpInterstitial.isReady()) {
                    log(" showInterstitial ");
                    tpInterstitial.showAd(((Activity) ctx), "");
                }
            }
        });
    }
        // 大、小平台价格
    private double getFloorPrice(String platformName, double price) {
        // Only networks "1" and "2" are raised to floorPrice. For example, with floorPrice 2.0 a
        // network "2" price of 1.5 becomes 2.0 and a filled-value event is reported, while any
        // other network keeps 1.5.
        if (!"2".equalsIgnoreCase(platformName) && !"1".equalsIgnoreCase(platformName)) {
            return price;
        }
        reportFilledValueEvent(platformName,childPlacementId, price);
        adNetWorkName = platformName;
        return floorPrice;
    }
    
    private void useCachedMaterial(String key,TradplusAdsCache tradplusAds){
        log("存在缓存，直接使用");
        isCacheInstance = true;
        // The entry is removed first so no other request can reuse the same instance.
        TradplusAdsCache2.removeTradplusAds(key);
        setStartRotaRequestTime(tradplusAds.getStartRotaRequestTime());
        tpInterstitial = tradplusAds.getTpInterstitial();
        // Rebinding the listener sends the cached instance's callbacks to this adapter.
        tpInterstitial.setAdListener(tpAdListener);
        // Uses the ad info stored with the cached entry; if that is null, the request is reported
        // as failed.
        notifyAdLoad(tradplusAds.getAdInfo());
    }

    private void loadAd(){
        log("start load");
        // Marks that loading began so that requestC2STimeOut may cache this instance.
        isStartLoad = true;

        tpInterstitial = new TPInterstitial(ctx, mPid);
        tpInterstitial.setAdListener(tpAdListener);

        // The request time and the bid-request reports are recorded before loadAd is called.
        setRotaRequestTime();
        reportChildBidRequest();
        reportUnionBidRequest();
        tpInterstitial.loadAd();
    }

    /**
     * 设置上报数据
     */
    private void setBidPlatformId(String adNetworkFirmId) {
        // Adx and Advalue turn data reporting on. Any other source turns it off, sets
        // canReportBidding from the virtual ids (bidding == 1) and copies those ids into
        // extraReportParameter; without virtual ids, bidding reports stay off and the map is left
        // unchanged.
        if (TextUtils.equals(adNetworkFirmId, "Adx")
                ||TextUtils.equals(adNetworkFirmId, "Advalue")) {
            canReportData = true;
        } else {
            canReportData = false;
            canReportBidding = mVirIds == null ? false : mVirIds.bidding == 1;
            if (mVirIds == null) {
                return;
            }
            extraReportParameter.put("platformId", mVirIds.platformId);
            extraReportParameter.put("adzPlat",mVirIds.adzPlat);
            extraReportParameter.put("adIdVals", mVirIds.virId);
            extraReportParameter.put("isSubPlat", getMediationType());
            // 平台ID
            extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }


    public InterstitialAdListener tpAdListener = new InterstitialAdListener() {
        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
            log(" onAdImpression ");
            notifyShowAd();
            // A cached instance also reports adsOnAdTimeOutShowNewEvent on its impression.
            if (isCacheInstance){
                adsOnAdTimeOutShowNewEvent(200);
            }
            // ecpm is read as a per-thousand value and divided by 1000, so "1.5" gives 0.0015; an
            // unparsable or zero value falls back to getAdPrice.
            double price = ConfigIntParser.parseDouble(tpAdInfo.ecpm,0.0)/1000.0;
            if (!(price > 0)){
                price = getAdPrice();
            }
            reportAdRevenue(tpAdInfo,price);
        }

        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            log(" onAdClosed ");
            notifyCloseAd();
        }

        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
            log(" onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
            log(" onAdLoaded ");
            notifyAdLoad(tpAdInfo);
        }

        @Override
        public void onAdFailed(TPAdError tpAdError) {
            String errorMsg = " onAdLoadFailed 请求失败 code:"+tpAdError.getErrorCode()+" msg "+tpAdError.getErrorMsg();
            log(errorMsg);
            notifyRequestAdFail(errorMsg);
        }

        @Override
        public void onAdVideoStart(TPAdInfo tpAdInfo) {
        }

        @Override
        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
            log("onAdVideoError");
            notifyShowAdError(tpAdError.getErrorCode(),tpAdError.getErrorMsg());
        }

        @Override
        public void onAdVideoEnd(TPAdInfo tpAdInfo) {
        }
    };

    private void notifyAdLoad(TPAdInfo tpAdInfo) {
        // Missing ad info counts as a load failure.
        if (tpAdInfo == null){
            notifyRequestAdFail("");
            return;
        }
        log( " onAdLoaded adSourceName "+tpAdInfo.adSourceName
                +" adSourceId "+tpAdInfo.adSourceId+" ecpm "+tpAdInfo.ecpm+" isBiddingNetwork "+tpAdInfo.isBiddingNetwork);

        // The child placement and its virtual ids are resolved first, because setBidPlatformId and
        // startShowAd depend on them.
        childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo,adzConfig.adzType);
        mVirIds = UnionVirIdManager.getInstance().getTpVirIdsByUnionId(childPlacementId,mPid);

        // The price is the larger of the reported ecpm and the stored child price, divided by
        // 1000, so ecpm "1500" with a child price of 0 gives 1.5. A result at or below floorPrice
        // goes through getFloorPrice.
        double price = ConfigIntParser.parseDouble(tpAdInfo.ecpm,0.0);
        price= Math.max(price, getChildPrice(tpAdInfo));
        price = price/1000.0;
        if (price <= floorPrice){
            price = getFloorPrice(tpAdInfo.adNetworkId,price);
        }
        setBidPlatformId(tpAdInfo.adSourceName);
        notifyRequestAdSuccess(price);
        reportUnionBidRequestSuccess(price);
    }

    private double getChildPrice(TPAdInfo tpAdInfo) {
        // Only network "2" has a stored child price, looked up by its TradPlus placement id and
        // mPid; every other network contributes 0 to the max in notifyAdLoad.
        if ("2".equalsIgnoreCase(tpAdInfo.adNetworkId)) {
            String placementId = TradPlusSdkManager.getInstance().getTpPlacementId(tpAdInfo,adzConfig.adzType);
            return BiddingPriceManager.getInstance().getChildPrice(placementId ,mPid);
        }else {
            return 0;
        }
    }
}
