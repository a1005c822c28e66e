/*
 * Runs a Mintegral banner that wins its slot through client-side bidding and then loads by bid
 * token. preLoadBid reads the comma-separated adIdVals. If the SDK is not ready it starts
 * initialisation and returns null; otherwise it starts a BidManager bid. A valid bid response is
 * kept in responsed, and its price is reported back. receiveBidResult sends the win or loss notice
 * on that response. startRequestAd builds the view on the UI thread and loads it from the kept
 * token, and startShowAd attaches it. Both mUnitid and responsed are set during bidding and read
 * afterwards, so preLoadBid must come before the request.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import bidding.BidRequest;

import app.common.DateUtil;

import com.mbridge.msdk.mbbid.out.BannerBidRequestParams;
import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidLossCode;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

import java.util.Map;

public class MintegralC2SBanner extends BaseBannerAdapter {
    public String mUnitid;
    private MBBannerView mMBBannerView;
    /**
     * Response kept from the last successful bid; its token drives loadFromBid and it receives the
     * win or loss notice. It is replaced only by a response that has both a token and a price.
     */
    private BidResponsed responsed;
    public static final int ADPLAT_C2S_ID = 326;

    public MintegralC2SBanner(ViewGroup viewGroup, Context context, AdConfigs.AdPlatConfig adPlatConfig, AdConfigs.AdLoadListener adLoadListener, adparams.AdRequestParams rewardAdParams) {
        super(viewGroup, context, adPlatConfig, adLoadListener, rewardAdParams);
    }

    private void log(String msg) {
        utils.LogUtil.LogDByDebug(adPlatConfig.platId + "------Mintegral C2S Banner " + msg);
    }

    /**
     * 清理缓存
     */
    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // Context is cast to Activity here and in the other methods, so the adapter expects to be
        // built with an Activity. The release runs on the UI thread, where the view is created.
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMBBannerView != null) {
                        mMBBannerView.release();
                    }
                }
            });
        }
    }

    /**
     * 调用 onPause方法
     */
    @Override
    public void onPause() {
        if (mMBBannerView != null) {
            mMBBannerView.onPause();
        }
    }

    /**
     * 调用 onResume 方法
     */
    @Override
    public void onResume() {
        if (mMBBannerView != null) {
            mMBBannerView.onResume();
        }
    }


    /**
     * 竞价预请求
     */
    @Override
    public BidRequest preLoadBid() {
        log(" preLoadBid");
        String mConfig = adPlatConfig.adIdVals;
        // adIdVals is split on commas: index 0 is the app key and index 2 the banner unit id. With
        // fewer than three fields there is no bid.
        String[] configParmasArrays = mConfig.split(",");
        if (configParmasArrays.length < 3) {
            return null;
        }
        // Kept in the field because startRequestAd initialises the banner view with mUnitid, not
        // with the value it parses itself.
        mUnitid = configParmasArrays[2];
        if (TextUtils.isEmpty(mUnitid)) {
            return null;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }
        // When the SDK is not ready, this call only starts initialisation and returns null, so
        // this round has no bid. A later preLoadBid can bid once initialisation has finished.
        if (!MintegralInitManager.getInstance().isInit()) {
            //未初始化
            MintegralInitManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        } else {
            // The bid size is the full screen width by 56 dp of height, the same size
            // startRequestAd uses in portrait.
            BidManager bidManager = new BidManager(new BannerBidRequestParams("", mUnitid, DateUtil.getScreenWidth(ctx), DateUtil.dip2px(ctx, 56.0F)));
            bidManager.setBidListener(new BidListennning() {
                @Override
                public void onFailed(String s) {
                    log("onFailed msg " + s);
                    responsed = null;
                    // A failed bid is reported as price 0, so the auction still gets an answer
                    // from this adapter.
                    notifyBidPrice(0);
                }

                @Override
                public void onSuccessed(BidResponsed bidResponsed) {
                    log("onSuccessed bidResponsed " + bidResponsed);
                    if (bidResponsed == null || TextUtils.isEmpty(bidResponsed.getBidToken()) || TextUtils.isEmpty(bidResponsed.getPrice())) {
                        responsed = null;
                        notifyBidPrice(0);
                        return;
                    }
                    //价格需要除1000
                    double price = Double.parseDouble(bidResponsed.getPrice()) / 1000;
                    responsed = bidResponsed;
                    notifyBidPrice(price);
                }
            });
            bidManager.bid();
        }
        // The empty BidRequest is returned as soon as the bid is sent; the price arrives later
        // through notifyBidPrice in the listener.
        return new BidRequest();
    }


    /**
     * 接收竞价结果函数
     */
    @Override
    public void receiveBidResult(boolean isWinBid, double price, String reason, Map<String, Object> bidMap) {
        super.receiveBidResult(isWinBid, price, reason, bidMap);
        // Nothing is sent back to Mintegral when no valid response was kept.
        if (responsed == null) {
            return;
        }

        // A loss is always reported with the not-highest-price code, whatever the reason string
        // says.
        if (isWinBid) {
            responsed.sendWinNotice(ctx);
        } else {
            responsed.sendLossNotice(ctx, BidLossCode.bidPriceNotHighest());
        }
    }

    /**
     * 开始请求广告
     */
    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String mConfig = adPlatConfig.adIdVals;
        String[] configParmasArrays = mConfig.split(",");
        if (configParmasArrays.length < 3) {
            return false;
        }

        String appKey = configParmasArrays[0];
        String unitid = configParmasArrays[1];
        String bannerUnitId = configParmasArrays[2];
        log(" unitid: " + bannerUnitId);
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(bannerUnitId)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // This Runnable runs later on the UI thread, so startRequestAd returns true before
                // the view exists. The outcome arrives through the listener set below.
                int winWidth = DateUtil.getScreenWidth(app.AppContext.getContext());
                int winHeight = DateUtil.getScreenHeight(app.AppContext.getContext());
                mMBBannerView = new MBBannerView(ctx);
                // Landscape (width greater than height) gets a fixed 320 by 50 size. Portrait gets
                // the full width by 56 dp, matching the bid size.
                if (winWidth > winHeight) {
                    BannerSize bySize = new BannerSize(4, 320, 50);
                    mMBBannerView.init(bySize, "", mUnitid);
                } else {
                    BannerSize bySize = new BannerSize(5, DateUtil.getScreenWidth(ctx), DateUtil.dip2px(ctx, 56.0F));
                    mMBBannerView.init(bySize, "", mUnitid);
                }
                mMBBannerView.setAllowShowCloseBtn(false);
                mMBBannerView.setRefreshTime(0);
                mMBBannerView.setBannerAdListener(new BannerAdListener() {

                    @Override
                    public void onLoadFailed(MBridgeIds ids, String errorMsg) {
                        log("onLoadFailed: " + errorMsg);
                        notifyRequestAdFail("");
                    }

                    @Override
                    public void onLoadSuccessed(MBridgeIds ids) {
                        log("onLoadSuccessed");
                        notifyRequestAdSuccess();
                        // The view's request id is recorded as the creative id once the load
                        // succeeds.
                        String creativeId = mMBBannerView.getRequestId();
                        log("creativeId:" + creativeId);
                        setCreativeId(creativeId);
                    }

                    @Override
                    public void onLogImpression(MBridgeIds ids) {
                        log("onLogImpression");
                        notifyShowAd();
                    }

                    @Override
                    public void onClick(MBridgeIds ids) {
                        log("banner Clicked");
                        notifyClickAd();
                    }

                    @Override
                    public void onLeaveApp(MBridgeIds ids) {
                        log("banner onLeaveApp");
                    }

                    @Override
                    public void showFullScreen(MBridgeIds ids) {
                        log("banner showFullScreen");
                    }

                    @Override
                    public void closeFullScreen(MBridgeIds ids) {
                        log("banner closeFullScreen");
                    }

                    @Override
                    public void onCloseBanner(MBridgeIds bidId) {
                        log(" onCloseBanner");
                        notifyCloseAd();
                    }
                });

                if (mMBBannerView != null) {
                    // Loading happens only through the stored bid token. Without a kept response
                    // the view is set up but load is not called.
                    if (responsed != null) {
                        mMBBannerView.loadFromBid(responsed.getBidToken());
                    }
                }

            }
        });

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
                    if (mMBBannerView != null) {
                        // This attaches the view built in startRequestAd. If that Runnable has not
                        // run yet, nothing is added.
                        addAdView(mMBBannerView);
                    }
                }
            });
        }
    }


    @Override
    public boolean isPreLoadBid() {
        // Returning true marks this adapter as one that bids through preLoadBid.
        return true;
    }
}
