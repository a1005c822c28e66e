/*
 * Runs one Mintegral interstitial through client-side bidding, then loads and shows it. preLoadBid
 * reads the unit id from the config and starts the SDK if needed. It then runs an asynchronous bid
 * whose callback stores the response and reports its price. startRequestAd must follow, because it
 * uses the stored unit id and bid token to build a handler on the UI thread and load the ad. The
 * listener turns SDK load, show, click and close events into adapter notifications, and
 * receiveBidResult sends the win or loss notice through the same stored response.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidLossCode;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

import java.util.Map;

import adz.AdzConfig;
import bid.BidRequest;
import config.AdAdapterListener;
import config.AdPlatConfig;
import util.LogUtil;

public class MintegralC2SInterstitialAdapter extends InterstitialAdapter {
    public String mUnitid;

    /**
     * Set only by a bid callback that has a non-empty token and price; while it is null,
     * startRequestAd loads nothing and receiveBidResult sends no notice.
     */
    private BidResponsed responsed;
    /**
     * Rebuilt by every startRequestAd run on the UI thread and read by isLoaded and startShowAd.
     */
    private MBBidNewInterstitialHandler mbBidInterstitialVideoHandler;
    public static final int ADPLAT_C2S_ID = 326;//平台id

    public MintegralC2SInterstitialAdapter(Context context, AdPlatConfig adPlatConfig, AdAdapterListener adapterListener, AdzConfig adzConfig) {
        super(context, adPlatConfig, adapterListener, adzConfig);
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Mintegral C2S Inters " + msg);
    }

    @Override
    public boolean isLoaded() {
        // Stays false until startRequestAd's UI-thread task has created the handler and the SDK
        // reports the bid ad ready.
        return mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady();
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (videoListener != null) {
            videoListener = null;
        }
        if (mbBidInterstitialVideoHandler != null) {
            mbBidInterstitialVideoHandler = null;
        }
    }

    @Override
    public void receiveBidResult(boolean isWinner, double loss, String lurl, Map<String, Object> extraInfo) {
        super.receiveBidResult(isWinner, loss, lurl, extraInfo);
        // A null response means the bid failed or never ran, so there is no bid to notify.
        if(responsed == null)
            return;
        if(isWinner){
            responsed.sendWinNotice(ctx);
        }else{
            // Losses always use the not-highest-price code, whatever loss value is passed in.
            responsed.sendLossNotice(ctx, BidLossCode.bidPriceNotHighest());
        }
    }


    @Override
    public boolean isPreLoadBid() {

        return true;
    }


    @Override
    public BidRequest preLoadBid() {
        log(" preLoadBid");
        String appId = adPlatConfig.adIdVals;
        // adIdVals must hold at least three comma-separated entries, and the third is the unit id:
        // for "a,b,c" it is "c". With fewer entries, null is returned and no bid runs.
        String[] appIdArray = appId.split(",");
        if (appIdArray.length < 3) {
            return null;
        }
        String placementId = appIdArray[2];//unitid
        // Stored before the empty check, because startRequestAd builds its handler from this
        // field.
        mUnitid = placementId;
        if (TextUtils.isEmpty(placementId))
            return null;
        // ctx is cast to Activity, so it must be one here.
        if (null == ctx || ((Activity) ctx).isFinishing())
            return null;
        // If the SDK is not initialised, this call only starts initialisation and returns null, so
        // bidding waits for a later preLoadBid.
        if (!MintegralInitManager.getInstance().isInit()) {
            MintegralInitManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }

        // The bid is asynchronous: the price arrives later through notifyBidPrice, and the empty
        // BidRequest returned below only marks that bidding began.
        BidManager bidManager = new BidManager("", placementId);
        bidManager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String s) {
                log( "onFailed msg "+s);
                // A failed bid is reported as price 0.0.
                notifyBidPrice(0.0);
            }

            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                log("onSuccessed bidResponsed "+bidResponsed);
                if(bidResponsed == null || TextUtils.isEmpty(bidResponsed.getBidToken()) || TextUtils.isEmpty(bidResponsed.getPrice())){
                    notifyBidPrice(0.0);
                }else{
                    // The price string is divided by 1000 before it is reported: "2500" gives 2.5.
                    // A non-numeric string would make parseDouble throw.
                    double price = Double.parseDouble(bidResponsed.getPrice())/1000;
                    // Only accepted responses are kept, so the load token and the win/loss notice
                    // come from the same bid.
                    responsed = bidResponsed;
                    notifyBidPrice(price);
                }
            }
        });
        bidManager.bid();
        return new BidRequest();
    }

    private NewInterstitialListener videoListener = new NewInterstitialListener() {

        @Override
        public void onVideoComplete(MBridgeIds ids) {
            log(" onVideoComplete 视频播放完成"+ids);
        }

        @Override
        public void onLoadCampaignSuccess(MBridgeIds ids) {
            log("onLoadCampaignSuccess:"+ids);
        }

        @Override
        public void onResourceLoadFail(MBridgeIds ids, String errorCode) {
            log("id: "+ids+"onResourceLoadFail 请求失败 errorCode :" + errorCode);
            notifyRequestAdFail(errorCode);
        }

        @Override
        public void onResourceLoadSuccess(MBridgeIds ids) {
            log("onResourceLoadSuccess 请求成功"+ids);

            // The SDK's success counts only if the handler also reports the bid ready; otherwise
            // the load is reported as failed.
            if (null != mbBidInterstitialVideoHandler && mbBidInterstitialVideoHandler.isBidReady()) {
                // The handler's request id is what gets recorded as the creative id.
                String creativeId = mbBidInterstitialVideoHandler.getRequestId();
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail("虽然返回成功，实际失败");
            }
        }

        @Override
        public void onAdShow(MBridgeIds ids) {
            log("id: "+ids+" onAdShow 展示广告");
            notifyShowAd();
        }

        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
            log(" onAdClose 广播广告 "+ids);
            notifyCloseAd();
        }

        @Override
        public void onShowFail(MBridgeIds ids, String errorMsg) {
            log("id: "+ids+" onShowFail 展示失败" + errorMsg);
            // A show failure is reported and then treated as a close as well.
            notifyShowAdError(0, errorMsg);
            notifyCloseAd();
        }

        @Override
        public void onAdClicked(MBridgeIds ids) {
            log(" onAdClicked 点击广告" + ids);
            notifyClickAd();
        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {
            log(" ==onEndcardShow==" + ids);
        }

        @Override
        public void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo rewardInfo) {
            log(" ==onAdCloseWithNIReward==  MBridgeIds :" + ids);
        }



    };


    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        if (null == ctx || ((Activity) ctx).isFinishing())
            return false;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //2、创建请求参数
                mbBidInterstitialVideoHandler = new MBBidNewInterstitialHandler(ctx, "", mUnitid);
                // 设置Interstitial Listener
                mbBidInterstitialVideoHandler.setInterstitialVideoListener(videoListener);
                // Without a stored bid response, the handler is created but nothing is loaded.
                if (responsed != null) {
                    mbBidInterstitialVideoHandler.loadFromBid(responsed.getBidToken());
                }
            }
        });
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
                if (null == mbBidInterstitialVideoHandler)
                    return;
                //3 展示广告
                if (mbBidInterstitialVideoHandler.isBidReady()) {
                    mbBidInterstitialVideoHandler.showFromBid();
                }
            }
        });

    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        // A timeout only logs and calls finish().
        finish();
    }


}
