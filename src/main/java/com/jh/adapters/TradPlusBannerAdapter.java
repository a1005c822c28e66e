/*
 * Loads and shows TradPlus banners for one ad slot, in either waterfall or client-side bidding
 * mode as reported by isBidding(). startRequestAd reads the app key and placement from the config
 * and makes sure the SDK is ready. It then creates a TPBanner whose listener turns load,
 * impression, click and error events into the base adapter's notify calls. In bidding mode the
 * loaded eCPM becomes a price that is checked against the floor, and the winning source decides
 * which reporting flags and extra parameters are set. startShowAd later attaches the banner, and
 * every impression reports revenue through reportAdRevenue.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;

import java.util.HashMap;

import bidding.BiddingPriceManager;
import app.common.ConfigIntParser;
import com.jh.adapters.AdLoadListener;
import com.jh.adapters.AdPlatConfig;
import com.jh.adapters.VirIdsConfig;
import report.AppPurchaseReporter;
import report.LogUtil;
import report.UnionVirIdManager;
import request.AdRequestParams;

/**
 * traplus 横幅
 ***/
public class TradPlusBannerAdapter extends BaseBannerAdapter {

    // 平台id
    public static final int ADPLAT_ID = 744;
    public static final int ADPLAT_C2S_ID = 284;//c2s

    // 当前显示用的的远程广告name
    private String adNetWorkName = "";
    // 广告实例
    private TPBanner tpBanner;
    public TradPlusBannerAdapter(ViewGroup viewGroup, Context context, AdPlatConfig adPlatConfig, AdLoadListener adzConfig, AdRequestParams adRequestParams) {
        super(viewGroup, context, adPlatConfig, adzConfig, adRequestParams);
    }

    /**
     * Written by setBidPlatformId and never cleared here, so entries from an earlier load remain
     * whenever a later load leaves them untouched.
     */
    private volatile HashMap<String,Object> extraReportParameter = new HashMap<>();
    /**
     * Placement id from the config, kept so that price lookups made from callbacks can pair a
     * child placement with it.
     */
    private String mPid;
    /**
     * Child placement resolved in onAdLoaded; it is the key for saving bid prices at show time and
     * for reporting a filled value.
     */
    private String childPlacementId;
    private VirIdsConfig mVirIds;

    @Override
    public String getAdNetworkName(){
        return adNetWorkName;
    }

    @Override
    public HashMap<String,Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    /**
     * A stored child price is looked up only for adNetworkId "2"; any other network yields 0, so
     * the Math.max in onAdLoaded then falls back to the SDK eCPM alone.
     */
    private double getChildPrice(TPAdInfo ad){
        double childPrice = 0;
        if("2".equalsIgnoreCase(ad.adNetworkId)){
            String placement = TradPlusSdkManager.getInstance().getTpPlacementId(ad,adzConfig.adzType);
            childPrice = BiddingPriceManager.getInstance().getChildPrice(placement,mPid);
        }
        return childPrice;
    }

    /**
     * Called only when the bid price is at or below the floor. For network ids "1" and "2" it
     * reports the real fill value, records the id as the network name and returns the floor,
     * lifting the bid; for any other id the price comes back unchanged.
     */
    private double getFloorPrice(String adNetworkId,double price){
        double floorPrice = price;
        if( "2".equalsIgnoreCase(adNetworkId) ||
                "1".equalsIgnoreCase(adNetworkId)){
            reportFilledValueEvent(adNetworkId,childPlacementId,price);
            adNetWorkName = adNetworkId;
            floorPrice = this.floorPrice;
        }
        return floorPrice;
    }

    @Override
    public int getMediationType() {
        return 6;
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");

        // adIdVals holds the app key and the placement id separated by a comma; fewer than two
        // parts fails the request at once.
        String[] adIds = adPlatConfig.adIdVals.split(",");
        if (adIds.length < 2) {
            return false;
        }
        String appKey = adIds[0];
        String pid = adIds[1];
        log("appkey : " + appKey);
        log("pid : " + pid);

        mPid = pid;

        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(pid)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // If the SDK is not ready, initialization is started and this attempt reports failure; a
        // later call that finds it initialized goes on to load.
        if (!TradPlusSdkManager.getInstance().isInit()) {
            TradPlusSdkManager.getInstance().initSDK(ctx, appKey, null);
            return false;
        }
        log("start load");
        // Cleared so that a name from a previous load cannot carry over into this one.
        adNetWorkName = "";
        // A new TPBanner is made for each request, so the listener below always belongs to the
        // instance whose load it reports.
        tpBanner = new TPBanner((Activity) ctx);
        tpBanner.setAdListener(new BannerAdListener() {
            @Override
            public void onAdClicked(TPAdInfo p0) {
                log(" onAdClicked ");
                notifyClickAd();
            }

            @Override
            public void onAdClosed(TPAdInfo p0) {
                log(" onAdClosed ");
            }

            @Override
            public void onAdImpression(TPAdInfo adinfo) {
                log(" onAdImpression ");
                notifyShowAd();

                // ecpm arrives as a string, and an unparsable value becomes 0.0. Dividing by 1000
                // gives the per-impression price, so "2.5" becomes 0.0025, and a result that is
                // not positive falls back to the adapter's own price.
                double ecpm = ConfigIntParser.parseDouble(adinfo.ecpm,0.0);

                double price = ecpm / 1000;
                if(!(price > 0)){
                    price = getAdPrice();
                }
                reportAdRevenue( adinfo, price );
            }

            @Override
            public void onAdLoadFailed(TPAdError p0) {
                String msg = " onAdLoadFailed 请求失败 "
                        + "code:" + p0.getErrorCode() + " msg " + p0.getErrorMsg();
                log(msg);
                // In waterfall mode the request is counted here on failure; on success it is
                // counted only for Adx and Advalue sources, in setWFPlatformId.
                if(!isBidding()){
                    reportRequestAd();
                }
                notifyRequestAdFail(msg);
            }

            @Override
            public void onAdLoaded(TPAdInfo ad) {
                if(ad == null){
                    notifyRequestAdFail("");
                    return;
                }
                String msg = " onAdLoaded"
                        + " adSourceName " + ad.adSourceName
                        + " adSourceId " + ad.adSourceId
                        + " ecpm " + ad.ecpm
                        + " isBiddingNetwork " + ad.isBiddingNetwork
                        + " networkType " + ad.networkType;
                log(msg);

                // Resolved before the bidding branch because setBidPlatformId reads mVirIds and
                // startShowAd later uses childPlacementId.
                childPlacementId = TradPlusSdkManager.getInstance().getTpPlacementId(ad,adzConfig.adzType);
                mVirIds = UnionVirIdManager.getInstance().getTpVirIdsByUnionId(childPlacementId,pid);

                if(isBidding()){
                    double childPrice = getChildPrice(ad);
                    double ecpm = ConfigIntParser.parseDouble(ad.ecpm,0.0);
                    // The higher of the SDK eCPM and the stored child price wins and is then
                    // scaled to a per-impression price: ecpm 3.0 with a child price of 5.0 gives
                    // 0.005.
                    double price  = Math.max(ecpm,childPrice);
                    price = price / 1000;
                    if(price <= floorPrice){
                        price = getFloorPrice(ad.adNetworkId,price);
                    }
                    // Set before notifying success so that the reporting flags and extra
                    // parameters are ready when the caller acts on the result.
                    setBidPlatformId(ad.adSourceName);
                    notifyRequestAdSuccess(price);
                    reportUnionBidRequestSuccess(price);
                }else{
                    setWFPlatformId(ad.adSourceName);
                    notifyRequestAdSuccess();
                }

            }

            @Override
            public void onAdShowFailed(TPAdError p0, TPAdInfo p1) {
                log(" onAdShowFailed ");
                notifyShowAdError( p0.getErrorCode(), p0.getErrorMsg());
            }

            @Override
            public void onBannerRefreshed() {
                log(" onBannerRefreshed ");
            }
        });

        // Bidding mode reports both a child and a union bid request, while waterfall reports a
        // plain union request.
        if(isBidding()){
            reportChildBidRequest();
            reportUnionBidRequest();
        }else{
            reportUnionRequest();
        }

        log("isOpenAutoRefresh : " + tpBanner.isOpenAutoRefresh());
        setRotaRequestTime();
        tpBanner.loadAd(pid);
        return true;
    }

    /**
     * In waterfall mode only Adx and Advalue sources turn on data reporting, and only they count
     * the request here.
     */
    private void setWFPlatformId(String adSourceName){
        if(TextUtils.equals(adSourceName,"Adx") || TextUtils.equals(adSourceName,"Advalue")){
            canReportData = true;
            reportRequestAd();
        }else{
            canReportData = false;
        }
    }

    /**
     * Adx and Advalue are reported directly. Other sources need a virtual id config: without one,
     * bid reporting is turned off and no extra parameters are written. With one, bidding == 1
     * turns bid reporting on and the virtual id fields become extra report parameters.
     */
    private void setBidPlatformId(String adSourceName){
        if(TextUtils.equals(adSourceName,"Adx") || TextUtils.equals(adSourceName,"Advalue")){
            canReportData = true;
        }else{
            canReportData = false;
            if(mVirIds == null){
                canReportBidding = false;
                return;
            }
            if(mVirIds.bidding == 1){
                canReportBidding = true;
            }else{
                canReportBidding = false;
            }
            this.extraReportParameter.put("platformId", mVirIds.platformId);
            this.extraReportParameter.put("adzPlat", mVirIds.adzPlat);
            this.extraReportParameter.put("adIdVals", mVirIds.virId);
            this.extraReportParameter.put("isSubPlat", getMediationType());
            this.extraReportParameter.put("pPlatId", adPlatConfig.platId);
        }
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // Runs only when both the container and the banner exist; the banner leaves the view tree
        // before it is destroyed.
        if (rootView != null && tpBanner != null) {
            rootView.removeView(tpBanner);
            tpBanner.onDestroy();
        }
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if ( ctx == null || ((Activity) ctx).isFinishing()) {

            return;
        }

        // The bid outcome is saved under the child placement found at load time, before the banner
        // is shown.
        BiddingPriceManager.getInstance().saveBiddingPrice(childPlacementId,getAdPrice(),getLosePrice(),getLosePlat());
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log(" showBannerView");

                if (tpBanner != null) {

                    // An Android View can have only one parent, so any earlier attachment is
                    // removed before addAdView, which would otherwise throw.
                    ViewGroup parent = (ViewGroup) tpBanner.getParent();
                    if (parent != null) {
                        parent.removeView(tpBanner);
                    }

                    addAdView(tpBanner);
                }
            }
        });
    }

    // 上报收益
    public void reportAdRevenue( TPAdInfo ad, double cpmPrice ){
        // Nothing is reported without an ad or a positive price; a NaN price also fails the > 0
        // test.
        if(ad == null || !(cpmPrice > 0)){
            return;
        }
        String adSourceName = ad.adSourceName;
        AppPurchaseReporter.AppPurchaseData appPurchaseData =
                new AppPurchaseReporter.AppPurchaseData(cpmPrice, adPlatConfig.platId, adzConfig.adzCode,adSourceName);
        appPurchaseData.setPrecisionTypeStr(ad.ecpmPrecision);
        appPurchaseData.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
        appPurchaseData.setSecond_price_max(getMaxSecondPrice());
        appPurchaseData.setSecond_price_backup(getMaxSecondPriceBackUp());
        AppPurchaseReporter.getInstance().reportTradplusAppPurchase(appPurchaseData);

        // The per-impression price is scaled by a million before formatting, so 0.0025 becomes
        // 2500.
        String adPriceStr = ConfigIntParser.formatDouble(cpmPrice * 1000000.0);

        // Adx / Advalue 来源上报广告价格，Max 以外的其他来源上报子广告位价格
        if( TextUtils.equals(adSourceName,"Adx") || TextUtils.equals(adSourceName,"Advalue") ){
            reportAdvPrice(adPriceStr,1);
        }else if( TextUtils.equals(adSourceName,"Max") ){

        }else{
            String placement = TradPlusSdkManager.getInstance().getTpPlacementId(ad,adzConfig.adzType);
            BiddingPriceManager.getInstance().reportPrice(placement,adPriceStr,mPid);
        }

        // Sent for every source, Max included.
        reportUnionAdvPrice(adPriceStr);
    }

    private void log(String text) {
        String tag = "------Tradplus Banner ";
        // Bidding requests log under a separate C2S tag so the two modes can be told apart.
        if(isBidding()){
            tag = "------Tradplus C2S Banner ";
        }
        LogUtil.LogDByDebug(adPlatConfig.platId + tag + text);
    }

}
