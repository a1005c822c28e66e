/*
 * Shows an OpenRTB server-side bid as an HTML interstitial inside a WebView. The steps run in
 * order. preLoadBid describes the slot, and onBidResult stores the bid response and its markup.
 * startRequestAd creates the WebView and fails if no markup has arrived. startShowAd lays a
 * full-screen overlay over the activity and loads the markup into it. receiveBidResult and the
 * WebView's show event report the bid's win, loss and display URLs together with the price.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import adconfig.AdAdapterListener;
import adconfig.AdPlatConfig;
import adparams.AdzConfig;
import adutils.LogUtil;
import adutils.PriceManager;
import bidding.BidRequest;
import bidding.BidResult;
import app.common.ConfigIntParser;
import app.common.DateUtil;
import resource.ResourceHelper;
import webad.AdWebViewHelper;

import java.util.Map;

public class OrtbS2SInterstitialAdapter extends InterstitialAdapter {

    private static final String TAG = "------Ortb S2S Inter Banner ";
    public static final int ADPLAT_S2S_ID = 1;

    /**
     * Ad markup from the bid response. It stays empty until onBidResult runs, and startRequestAd
     * refuses to proceed while it is empty.
     */
    private String html = "";

    /**
     * Full-screen overlay added to the activity; it is set to null when the close button removes
     * it.
     */
    private RelativeLayout rootLayout;
    private RelativeLayout container;//外部添加控件

    private WebView mWebView;

    /**
     * Bid response kept for its price and its nurl, lurl and burl; null until onBidResult runs.
     */
    private BidResult resultBidder;

    public OrtbS2SInterstitialAdapter(Context ctx, AdPlatConfig adPlatConfig,
                                  AdAdapterListener adListener, AdzConfig adzConfig ) {
            super(ctx, adPlatConfig, adListener, adzConfig);
    }

    private void log(String msg) {
            LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    /**
     * b2s渲染曝光上报
     */
    private void receiveBidShow(){
        // Without a stored bid the display report is skipped.
        if (resultBidder != null) {
            notifyAdDisplay(resultBidder.getBurl(), resultBidder.getPrice());
        }
    }

    /**
     * Must run on the UI thread after startRequestAd has created mWebView. It builds the overlay
     * and adds it as extra content on top of the activity's layout.
     */
    private void renderAdView() {
        rootLayout = new RelativeLayout(ctx);//总根部
        container = new RelativeLayout(ctx);//主界面

        container.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams layContainer = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layContainer.addRule(RelativeLayout.CENTER_IN_PARENT,
                RelativeLayout.TRUE);
        rootLayout.addView(container, layContainer);
        // The WebView is fixed at 480 dp tall, wraps its width and is centred in the white
        // container.
        RelativeLayout.LayoutParams videoLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DateUtil.dpToPx(ctx, 480));
        videoLayout.addRule(RelativeLayout.CENTER_IN_PARENT,
                RelativeLayout.TRUE);

        container.addView(mWebView,videoLayout);
        Drawable close = ctx.getResources()
                .getDrawable(ResourceHelper.getResId("drawable", "ic_ad_close"));
        Button button = new Button(ctx);//关闭按钮
        button.setBackgroundDrawable(close);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rootLayout != null) {
                    ViewGroup parent = (ViewGroup) rootLayout.getParent();
                    if (parent != null) {
                        parent.removeView(rootLayout);
                        rootLayout = null;
                    }
                }
                log("Ad Closed");
                notifyCloseAd();
            }
        });
        // The close button is 22 dp square and pinned to the container's top-right corner.
        RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(DateUtil.dpToPx(this.ctx, 22), DateUtil.dpToPx(this.ctx, 22));
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                RelativeLayout.TRUE);
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.TRUE);
        container.addView(button, buttonLayout);

        // Alpha 160 of 255 gives a black scrim that is about 63% opaque behind the ad.
        rootLayout.setBackgroundColor((Color.argb(160, 0, 0, 0)));
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,
                                   MotionEvent event) {
                // Consuming every touch keeps taps from reaching the activity underneath while the
                // overlay is up.
                return true;
            }
        });
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ((Activity) ctx).addContentView(rootLayout, param);
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public BidRequest preLoadBid() {
        log(" prLoadBid");
        // Describes this slot to the bidder: platform type, parsed platId, adzone type and code,
        // the OpenRTB and material-type flags, and the configured ids.
        return new BidRequest()
                .setPlatId(adPlatConfig.platType+"")
                .setAdzTag(ConfigIntParser.parse(adPlatConfig.platId))
                .setAdzType(adzConfig.adzType)
                .setzKey(adzConfig.adzCode)
                .setOpenRtb(1)
                .setMaterialType(1)
                .setIdVal(adPlatConfig.adIdVals);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");

        if (ctx == null || ((Activity) ctx).isFinishing()) { return false; }

        if (TextUtils.isEmpty(html)) { return false; }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Creation is posted to the UI thread, so the success notice below can be sent
                // before the WebView exists.
                mWebView = AdWebViewHelper.createWebView(ctx, new AdWebViewHelper.WebViewListener() {
                    @Override
                    public void onViewClick() {
                        log("onViewClick ");
                        notifyClickAd();
                    }

                    @Override
                    public void onViewShow() {
                        log("onViewShow ");
                        notifyShowAd();
                        // Display is reported on the WebView's own show event, not when
                        // startShowAd runs.
                        receiveBidShow();
                    }
                });
            }
        });

        notifyRequestAdSuccess();
        return true;
    }

    @Override
    public void onBidResult(BidResult result) {
        log("onBidResult ");
        resultBidder = result;
        html = resultBidder.getAdm();
        // Turns escaped quotes back into plain ones, e.g. href=\"x\" becomes href="x".
        html = html.replace("\\\"","\"");//精特殊符号转义

        // The bid price passes through PriceManager with the platform's share percent before it is
        // offered as this adapter's price.
        notifyBidPrice(PriceManager.getInstance().getAdRealPrice(result.getPrice(), adPlatConfig.sharePercent));
    }

    @Override
    public void startShowAd() {
        log("startShowAd ");
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderAdView();
                AdWebViewHelper.loadHtml(mWebView, html);
            }
        });
    }

    @Override
    public void receiveBidResult(boolean isWinner, double mPrice, String winBidder,
                                 Map<String, Object> extraInfo) {
        super.receiveBidResult(isWinner, mPrice, winBidder, extraInfo);
        // With no bid response there are no win or loss URLs to send, so only the base-class
        // handling runs.
        if (resultBidder == null) {
            return;
        }

        notifyDisplayWinner(isWinner,resultBidder.getNurl(),resultBidder.getLurl(),
                PriceManager.getInstance().getReceiveBidPrice(resultBidder.getPrice(), adPlatConfig.sharePercent),
                winBidder);
    }

    @Override
    public void requestTimeOut() {

    }

    @Override
    public void onFinishClearCache() {
        if(mWebView!=null){
            // History and cache are cleared before destroy, so the page's data does not stay in
            // the WebView.
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.destroy();
        }
    }

}
