/*
 * Bids for and shows a Mintegral banner through a server-to-server auction. preLoadBid reads the
 * app and unit ids from the comma-separated config and builds a BidRequest that carries the buyer
 * token. onBidResult keeps the returned payload and price, and receiveBidResult reports the win or
 * loss using the stored bid's URLs. startRequestAd then builds the MBBannerView on the UI thread
 * and loads it from that payload, and startShowAd places the view in rootView. The bid callbacks
 * write fields that the load and show steps read later, so bidding has to come before requesting.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import adz.AdzConfig;
import bid.BidRequest;
import bid.BidResult;
import app.common.ConfigIntParser;
import app.common.DateUtil;
import com.jh.adapters.AdLoadListener;
import config.AdPlatConfig;
import core.AppContext;
import manager.LogUtil;

import com.common.common.UserApp;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

import java.util.Map;

/**
 * Mintegral Banner 广告
 */
public class MintegralS2SBannerAdapter extends BaseBannerAdapter {

    //广告平台标识ID
    public static final int ADPLAT_S2S_ID = 789;

    /**
     * Set by preLoadBid from index 0 of adIdVals and sent in the bid request.
     */
    private String mAppid;
    /**
     * Set by preLoadBid from index 2 of adIdVals; startRequestAd also initialises the view with
     * this field, so it is only filled once preLoadBid has run.
     */
    private String mUnitid;
    /**
     * Created anew on each startRequestAd and null until then, which the pause, resume, clear and
     * show methods check for.
     */
    private MBBannerView mMBBannerView;
    private BidResult resultBidder;
    /**
     * Bid payload from onBidResult; startRequestAd loads the banner only when it is non-empty.
     */
    private String mPayload;
    public MintegralS2SBannerAdapter(ViewGroup viewGroup, Context context, AdPlatConfig platConfig, AdLoadListener adLoadListener, AdzConfig remoteAdzCfg) {
        super(viewGroup, context, platConfig, adLoadListener, remoteAdzCfg);
    }

    private void log(String msg){
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Mintegral S2S Banner "+msg);
    }

    @Override
    public void onBidResult(BidResult resultBidder) {
        log(" onBidResult");
        // The whole result is kept so receiveBidResult can later send this bid's win and loss
        // URLs.
        this.resultBidder = resultBidder;
        this.mPayload = resultBidder.getPayLoad();
        notifyBidPrice(this.resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (mMBBannerView!=null){
            // Releases the view's SDK resources; the field itself stays set.
            mMBBannerView.release();
        }
    }

    @Override
    public void onPause() {
        // Lifecycle calls are forwarded to the view and do nothing before the first request has
        // created it.
        if (mMBBannerView != null) {
            mMBBannerView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mMBBannerView != null) {
            mMBBannerView.onResume();
        }
    }

    @Override
    public BidRequest preLoadBid() {
        log(" preLoadBid");
        // adIdVals is a comma list: for "a,b,c" the app id is "a" and the unit id is "c". With
        // fewer than three parts no request is built.
        String adIdVal = adPlatConfig.adIdVals;
        String[] AdIdArr = adIdVal.split(",");
        if (AdIdArr.length >= 3) {
            mAppid = AdIdArr[0];
            mUnitid = AdIdArr[2];
            // ctx is cast to Activity, so it must be one; a finishing Activity yields no request.
            if (!TextUtils.isEmpty(mUnitid) && ctx != null && !((Activity) ctx).isFinishing()) {
                // When the SDK is not yet initialised, this call starts initialisation and returns
                // null, so the first bid after launch yields no request; a later call with the SDK
                // ready builds one.
                if (!MintegralSdkManager.getInstance().isInit()) {
                    MintegralSdkManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
                    return null;
                }
                // The buyer uid from Mintegral's BidManager is sent as the bid token.
                String buyerid = BidManager.getBuyerUid(ctx);
                log(" preLoadBid buyerid "+buyerid);
                // The fixed platform id, setInstl(0) and the SDK version string are sent as given;
                // adzCode and adzType tie the bid to this ad zone.
                return new BidRequest().setAppId(mAppid).setPlacementId(mUnitid).setPlatId(ConfigIntParser.toText(15)).
                        setAdzTag(ConfigIntParser.toText(adPlatConfig.platId)).setInstl(0).setToken(buyerid).setSdkVer("MAL_16.5.91").setzKey(adzConfig.adzCode).setAdzType(adzConfig.adzType);
            }
        }
        return null;
    }

    @Override
    public void receiveBidResult(boolean isWin, double secondPrice, String s1, Map<String, Object> map) {
        // The base class is told first; the win/loss notice is sent only when a bid result was
        // stored, so a result with no earlier onBidResult stops here.
        super.receiveBidResult(isWin, secondPrice, s1, map);
        if (resultBidder == null)
            return;
        notifyDisplayWinner(isWin, resultBidder.getNurl(), resultBidder.getLurl(), secondPrice, s1);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String adIdVal = adPlatConfig.adIdVals;
        // Same three-part check as preLoadBid; only appid and unitid are checked for emptiness.
        String[] AdIdArr = adIdVal.split(",");
        if (AdIdArr.length < 3) {
            return false;
        }
        String appid = AdIdArr[0];
        String appkey = AdIdArr[1];
        String unitid = AdIdArr[2];
        log(" unitid: " + unitid);
        if (TextUtils.isEmpty(appid)
                || TextUtils.isEmpty(unitid) || ctx == null ||((Activity) ctx).isFinishing()) {
            return false;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int screenWidth = DateUtil.getScreenWidth(AppContext.getContext());
                int screenHeight = DateUtil.getScreenHeight(AppContext.getContext());
                // 创建广告对象
                mMBBannerView = new MBBannerView(ctx);
                // Orientation is judged by comparing screen width and height: landscape uses a
                // fixed 320 by 50 size, portrait uses the full screen width by 56 dp converted to
                // pixels.
                if(screenWidth > screenHeight) {//是横屏
                    mMBBannerView.init(new BannerSize(4, 320, 50), "", mUnitid);
                } else {
                    mMBBannerView.init(new BannerSize(5, DateUtil.getScreenWidth(ctx), DateUtil.dp2px(ctx, 56)), "", mUnitid);
                }
                mMBBannerView.setAllowShowCloseBtn(false);    // 是否显示右上角关闭按钮
                mMBBannerView.setRefreshTime(0);        // 设置刷新时间 0为不刷新
                // 广告条onLoad回调
                mMBBannerView.setBannerAdListener(new BannerAdListener() {
                    // Load success, impression, click and close map onto the base notify methods;
                    // full-screen and leave-app events are only logged.
                    @Override
                    public void onLoadSuccessed(MBridgeIds mBridgeIds) {
                        log("onLoadSuccessed");
                        notifyRequestAdSuccess();
                    }

                    @Override
                    public void onLoadFailed(MBridgeIds mBridgeIds, String s) {
                        // The failure is reported with an empty message; the SDK's error text only
                        // goes to the log.
                        log("onLoadFailed: " + s);
                        notifyRequestAdFail("");
                    }

                    @Override
                    public void onLogImpression(MBridgeIds mBridgeIds) {
                        log("onLogImpression");
                        notifyShowAd();
                    }

                    @Override
                    public void onClick(MBridgeIds mBridgeIds) {
                        log("banner Clicked");
                        notifyClickAd();
                    }

                    @Override
                    public void showFullScreen(MBridgeIds mBridgeIds) {
                        log("banner showFullScreen");
                    }

                    @Override
                    public void closeFullScreen(MBridgeIds mBridgeIds) {
                        log("banner closeFullScreen");
                    }

                    @Override
                    public void onLeaveApp(MBridgeIds mBridgeIds) {
                        log("banner onLeaveApp");
                    }

                    @Override
                    public void onCloseBanner(MBridgeIds mBridgeIds) {
                        log(" onCloseBanner");
                        notifyCloseAd();
                    }
                });
                if (mMBBannerView != null) {
                    // Without a payload the view is created but never loaded, so no load callback
                    // fires for this request.
                    if (!TextUtils.isEmpty(mPayload)) {
                        mMBBannerView.loadFromBid(mPayload);        // 开始加载广告
                    }
                }
            }
        });

        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootView != null) {
                    // Clears the container so this banner is its only child.
                    rootView.removeAllViews();
                    RelativeLayout.LayoutParams layoutParams;
                    int screenWidth = DateUtil.getScreenWidth(AppContext.getContext());
                    int screenHeight = DateUtil.getScreenHeight(AppContext.getContext());
                    // The layout mirrors the size chosen at init: 320x50 dp centred in landscape,
                    // full width by 56 dp in portrait.
                    if (screenWidth > screenHeight) {// 是横屏
                        // 320 50
                        layoutParams = new RelativeLayout.LayoutParams(DateUtil.dp2px(AppContext.getContext(), 320), DateUtil.dp2px(AppContext.getContext(), 50));
                    } else { //是竖屏
                        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DateUtil.dp2px(UserApp.curApp(), 56));
                    }
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    if (mMBBannerView != null) {
                        // The SDK request id is recorded as the creative id before the view is
                        // attached.
                        String creativeid = mMBBannerView.getRequestId();
                        log("creativeId:" + creativeid);
                        setCreativeId(creativeid);
                        mMBBannerView.setLayoutParams(layoutParams);
                        rootView.addView(mMBBannerView);
                    }
                }
            }
        });
    }
}
