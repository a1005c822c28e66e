/*
 * Plays a rewarded VAST video won in a server-side OpenRTB auction. preLoadBid only describes the
 * slot from config. onBidResult receives the bid, sets the request timeout, keeps the VAST XML and
 * reports the adjusted price. startRequestAd feeds that XML to the VAST player, retrying loads
 * while the player allows it, and its listener turns player events into video, click, reward and
 * display notices. resultBidder supplies the win, loss and display URLs throughout, so onBidResult
 * has to run before the request and show.
 */
package com.jh.adapters;

import android.content.Context;
import android.text.TextUtils;

import bidding.BidRequest;
import bidding.BidResult;

import app.common.ConfigIntParser;

import com.common.common.ConfigProvider;

import java.util.Map;

public class OrtbS2SVideo extends BaseVideoAdapter {

    private vast.VastRewardVideo mVastRewardVideo;
    /**
     * VAST XML taken from the bid's adm with escaped quotes undone; startRequestAd passes it to
     * the player.
     */
    private String vastXml;
    private BidResult resultBidder;
    public static final int ADPLAT_S2S_ID = 3;
    private static final String TAG = "------Ortb S2S Video ";

    public OrtbS2SVideo(Context ctx, AdConfigs.RewardAdConfig adzConfig, AdConfigs.AdLoadListener adLoadListener, adparams.RewardAdParams rewardAdParams) {
        super(ctx, adzConfig, adLoadListener, rewardAdParams);
    }

    private void log(String msg) {
        utils.LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache ");
        if (mVastRewardVideo != null) {
            mVastRewardVideo.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
    @Override
    public void requestTimeOut() {

    }

    @Override
    public boolean isLoaded() {
        if (mVastRewardVideo != null && mVastRewardVideo.isLoaded()) {
            return true;
        }
        return false;
    }

    @Override
    public BidRequest preLoadBid() {
        log("preLoadBid ");
        // Builds a request describing this slot from config values alone, marked as OpenRTB; the
        // auction's answer arrives through onBidResult.
        BidRequest bidRequest = new BidRequest().setPlatId("" + adPlatConfig.platType).setAdzTag(ConfigIntParser.intToString(adPlatConfig.platId)).setAdzType(adzConfig.adzType).setzKey(adzConfig.adzCode).setOpenRtb(1).setMaterialType(3).setIdVal(adPlatConfig.adIdVals);
        return bidRequest;
    }

    @Override
    public void onBidResult(BidResult resultBidder) {
        log("onBidResult ");
        this.resultBidder = resultBidder;
        // The timeout in seconds comes from an online parameter. It defaults to 30 when missing or
        // unparsable and is never below 10, then is set in ms: "5" gives 10000, "abc" gives 30000.
        String reqTimeStr = ConfigProvider.getOnlineConfigParams("algorix_request_time");
        int reqTime = 30;
        if (!TextUtils.isEmpty(reqTimeStr)) {
            try {
                reqTime = Integer.parseInt(reqTimeStr);
            } catch (Exception e) {
                // 解析失败时使用默认值
            }
        }
        reqTime = Math.max(10, reqTime);
        log("reqTime " + reqTime);
        setReqOutTime(reqTime * 1000);
        vastXml = resultBidder.getAdm();
        // Turns each backslash-escaped quote into a plain quote in the markup.
        vastXml = vastXml.replace("\\\"", "\"");
        // The reported price is the bid price adjusted by the platform's sharePercent through
        // BidPriceUtil.
        notifyBidPrice(utils.BidPriceUtil.getInstance().getAdRealPrice(resultBidder.getPrice(), adPlatConfig.sharePercent));
    }


    @Override
    public void receiveBidResult(boolean isWinBid, double price, String reason, Map<String, Object> bidMap) {
        super.receiveBidResult(isWinBid, price, reason, bidMap);
        if (resultBidder == null) {
            return;
        }

        // The win and loss URLs come from the bid. The price sent is recomputed from the bid price
        // and sharePercent, not taken from the price argument.
        notifyDisplayWinner(isWinBid, resultBidder.getNurl(), resultBidder.getLurl(), utils.BidPriceUtil.getInstance().getReceiveBidPrice(resultBidder.getPrice(), adPlatConfig.sharePercent), reason);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // vastXml is set only in onBidResult, so that call must come first.
        mVastRewardVideo = new vast.VastRewardVideo(ctx, vastXml, adzConfig.adzType, adPlatConfig.platId);
        mVastRewardVideo.setVideoListener(new vast.VastVideoListener() {
            @Override
            public void onDisplay() {
                log("onDisplay");
                notifyVideoStarted();
                // On display the bid's burl is also fired with the raw bid price.
                receiveBidShow();
            }

            @Override
            public void onClose() {
                log(" onClose");
                notifyCloseVideoAd();
            }

            @Override
            public void onClick() {
                log("click");
                notifyClickAd();
            }


            @Override
            public void onComplete() {

            }

            @Override
            public void onShowError() {
                notifyShowAdError(0, "error");
            }

            @Override
            public void onReward() {
                log(" onReward");
                // Reward reports completion first, then the reward with an empty string.
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
        });
        mVastRewardVideo.load(new vast.VastLoadListener() {
            @Override
            public void onAdFail() {
                // Failed loads are retried with the same listener for as long as the player
                // reports canRetry; only then is failure reported.
                if (mVastRewardVideo.canRetry()) {
                    log("retry ");
                    mVastRewardVideo.load(this);
                } else {
                    log("onAdFail ");
                    notifyRequestAdFail("");
                }
            }

            @Override
            public void onAdLoad() {
                log(" onAdLoad ");
                notifyRequestAdSuccess();
            }
        });
        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd ");
        if (mVastRewardVideo != null) {
            mVastRewardVideo.show();
        }
    }


    private void receiveBidShow() {
        if (resultBidder != null) {
            notifyAdDisplay(resultBidder.getBurl(), resultBidder.getPrice());
        }
    }
}
