/*
 * Runs a server-to-server bid flow for an interstitial ad through the Mintegral bidding SDK. The
 * host calls preLoadBid to build a BidRequest from the comma-separated adIdVals. onBidResult then
 * keeps the returned payload and reports its price, and startRequestAd creates the handler on the
 * UI thread and loads from that payload. The videoListener callbacks turn SDK events into the base
 * class notify calls, and receiveBidResult forwards a win or loss together with the bid's win and
 * loss URLs. The payload, the handler and resultBidder are fields shared by these calls, so
 * preLoadBid and onBidResult must run before a load can do anything.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import bidding.BidRequest;
import bidding.BidResult;
import app.common.ConfigIntParser;
import config.AdAdapterListener;
import config.InterstitialAdConfig;
import params.InterstitialAdParams;
import utils.LogUtil;

import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

import java.util.Map;

public class MintegralS2SInterstitialAdapter extends InterstitialAdapter {
    public static final int ADPLAT_S2S_ID = 789;
    private String mUnitid;
    private String mAppid;
    private MBBidNewInterstitialHandler mbBidNewInterstitialHandler;
    /**
     * Last bid response from onBidResult; its nurl and lurl feed receiveBidResult, which skips the
     * win/loss notice while this is null.
     */
    private BidResult resultBidder;
    /**
     * Bid payload handed to loadFromBid; while it is empty, startRequestAd creates the handler but
     * never starts a load.
     */
    private String mPayload;

    public MintegralS2SInterstitialAdapter(Context context, InterstitialAdConfig cfg, AdAdapterListener adapterListener, InterstitialAdParams interstitialAdParams) {
        super(context, cfg, adapterListener, interstitialAdParams);
    }


    // 打印日志
    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Mintegral S2S Inters ";
        LogUtil.LogDByDebug(tag + msg);
    }


    @Override
    public boolean isLoaded() {
        // Before startRequestAd's UI-thread task has run, or after onFinishClearCache, there is no
        // handler, so nothing counts as loaded.
        if (mbBidNewInterstitialHandler == null) {
            return false;
        }
        return mbBidNewInterstitialHandler.isBidReady();
    }

    @Override
    public void onBidResult(BidResult res) {
        log(" onBidResult");
        resultBidder = res;
        // The payload is kept for startRequestAd, and the price goes to the base class through
        // notifyBidPrice as soon as the result arrives.
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (videoListener != null) {
            videoListener = null;
        }
        if (mbBidNewInterstitialHandler != null) {
            mbBidNewInterstitialHandler = null;
        }

    }

    @Override
    public BidRequest preLoadBid() {
        log(" preLoadBid");
        BidRequest bidRequest = null;
        // adIdVals   0 appid   2 unitid
        String[] vals = adPlatConfig.adIdVals.split(",");
        // Three parts are required even though index 1 is never read; e.g. "a,b,c" gives appid a
        // and unitid c, while "a,b" returns null and no request is made.
        if (vals.length < 3) {
            return null;
        }
        mAppid = vals[0];
        mUnitid = vals[2];

        // ctx is cast to Activity, so the adapter depends on being created with an Activity
        // context.
        if (TextUtils.isEmpty(mUnitid) || ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }

        // When the SDK is not yet initialised, this call only starts init and yields no bid
        // request; a later preLoadBid is needed once init has finished.
        if (!MintegralSdkManager.getInstance().isInit()) {
            MintegralSdkManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }
        // The buyer uid from BidManager is sent as the request token.
        String token = BidManager.getBuyerUid(ctx);
        log(" preLoadBid buyerid " + token);

        // Combines the app and unit ids parsed above with the adz code and type from adzConfig;
        // the plat id and SDK version string are fixed literals.
        bidRequest = new BidRequest()
                .setAppId(mAppid)
                .setPlacementId(mUnitid)
                .setPlatId(ConfigIntParser.intToString(15))
                .setAdzTag(ConfigIntParser.intToString(adPlatConfig.platId))
                .setInstl(1)
                .setToken(token)
                .setSdkVer("MAL_16.5.91")
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

        //自己控制sdk是否获取上游的价格
        String retrunOriPrice = adzConfig.customParams.get("s2s_return_floor_price");
        // Any value other than the string "0", including a missing key (null), turns the floor on.
        // For example, when the key is absent the floor is getConfigAdPrice() in USD, while "0"
        // sends no floor.
        boolean isBidRequestWithExchange = !TextUtils.equals(retrunOriPrice, "0");
        if (isBidRequestWithExchange) {
            bidRequest.setS2s_return_floor_price(isBidRequestWithExchange);
            bidRequest.setBidFloor(getConfigAdPrice());
            bidRequest.setBidFloorCur("USD");
        }
        return bidRequest;

    }

    @Override
    public void receiveBidResult(boolean isWin, double newPrice, String lossType, Map<String, Object> winInfo) {
        super.receiveBidResult(isWin, newPrice, lossType, winInfo);
        // Without a bid result there are no win or loss URLs, so only the base class handling
        // runs.
        if (resultBidder == null) {
            return;
        }
        String winUrl = resultBidder.getNurl();
        String loseUrl = resultBidder.getLurl();

        notifyDisplayWinner(isWin, winUrl, loseUrl, newPrice, lossType);
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        // A timeout ends this adapter through finish().
        finish();
    }


    /**
     * Single listener instance that startRequestAd registers on every new handler; its callbacks
     * map SDK events to the base notify calls.
     */
    private NewInterstitialListener videoListener = new NewInterstitialListener() {
        @Override
        public void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo rewardInfo) {
            log(" ==onAdCloseWithNIReward==  MBridgeIds :" + ids);

        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {
            log(" ==onEndcardShow==" + ids);
        }

        // 广告准备完成
        @Override
        public void onLoadCampaignSuccess(MBridgeIds ids) {
            log("onLoadCampaignSuccess:" + ids);
        }

        // 广告请求成功
        @Override
        public void onResourceLoadSuccess(MBridgeIds ids) {
            log("onResourceLoadSuccess 请求成功" + ids);

            // A success callback alone is not enough: success is notified only if the handler also
            // reports isBidReady, otherwise the load is reported as failed.
            if (mbBidNewInterstitialHandler != null && mbBidNewInterstitialHandler.isBidReady()) {
                // The handler's request id is what gets recorded as the creative id.
                String creativeid = mbBidNewInterstitialHandler.getRequestId();
                log("creativeId:" + creativeid);
                setCreativeId(creativeid);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail("虽然返回成功，实际失败");
            }
        }

        // 广告请求失败
        @Override
        public void onResourceLoadFail(MBridgeIds ids, String errorMsg) {
            log("id: " + ids + "onResourceLoadFail 请求失败 errorCode :" + errorMsg);
            notifyRequestAdFail(errorMsg);

        }

        @Override
        public void onVideoComplete(MBridgeIds ids) {
            log(" onVideoComplete 视频播放完成" + ids);
        }

        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
            log(" onAdClose 广播广告 " + ids);
            notifyCloseAd();

        }

        @Override
        public void onShowFail(MBridgeIds ids, String errorMsg) {
            log("id: " + ids + " onShowFail 展示失败" + errorMsg);
            // A show failure is reported and then also closes the ad, so the host sees the same
            // end state as after a normal close.
            notifyShowAdError(0, errorMsg);
            notifyCloseAd();

        }

        @Override
        public void onAdShow(MBridgeIds ids) {
            log("id: " + ids + " onAdShow 展示广告");
            notifyShowAd();
        }

        @Override
        public void onAdClicked(MBridgeIds ids) {
            log(" onAdClicked 点击广告" + ids);
            notifyClickAd();
        }

    };


    @Override
    public boolean startRequestAd() {
        log(" 广告开始");

        // Returns false without loading when there is no live Activity; true only means the load
        // was scheduled on the UI thread.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each request builds a new handler and replaces any earlier one.
                mbBidNewInterstitialHandler = new MBBidNewInterstitialHandler(ctx, "", mUnitid);
                mbBidNewInterstitialHandler.setInterstitialVideoListener(videoListener);
                // Loading needs the payload from onBidResult; with no payload, loadFromBid is not
                // called.
                if (!TextUtils.isEmpty(mPayload) && mbBidNewInterstitialHandler != null) {
                    mbBidNewInterstitialHandler.loadFromBid(mPayload);
                }
            }
        });

        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows only when the handler reports a bid ready; otherwise the call does nothing
                // and no error is notified.
                if (mbBidNewInterstitialHandler != null && mbBidNewInterstitialHandler.isBidReady()) {
                    mbBidNewInterstitialHandler.showFromBid();
                }
            }
        });


    }


}
