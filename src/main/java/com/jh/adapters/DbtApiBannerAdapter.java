/*
 * Banner adapter that builds a BannerView from the platform's ad id config and forwards its
 * callbacks to the base class's notify methods. startRequestAd chooses adType and adId from the
 * comma-separated adIdVals by platId, then creates and loads the banner on the UI thread. The
 * isBack flag lets only the first success or failure of each request reach the base, and most
 * callbacks are dropped once isTimeOut is set or the Activity is finishing. requestTimeOut calls
 * finish, and onFinishClearCache destroys the banner.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.jh.listener.AdFlowListener;
import com.jh.utils.LogUtil;
import com.jh.config.AdzConfig;
import com.jh.config.PlatListener;
import com.weltaria.api.adview.BannerView;
import com.weltaria.api.config.AdConfig;
import com.weltaria.api.utils.AdData;

public class DbtApiBannerAdapter extends BannerAdapterBase {

    public static final boolean IS_DBT_API = true;
    public static final int ADPLAT_ID = 0;

    private BannerView banner;
    /**
     * True once the current request has produced its first success or failure; later outcomes of
     * the same request are ignored.
     */
    private boolean isBack;

    public DbtApiBannerAdapter(ViewGroup bgView, Context ctx, AdzConfig pf, PlatListener listener, AdFlowListener adStatListener) {
        super(bgView, ctx, pf, listener, adStatListener);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean startRequestAd() {
        LogUtil.LogDByDebug("------DBTApi Banner广告开始");
        // The comparison includes API 21 itself: API 21 returns false, API 22 goes on.
        if (Build.VERSION.SDK_INT <= 21) {
            LogUtil.LogDByDebug("android版本低于21，屏蔽广告请求");
            return false;
        }
        String adType = "1";
        String adId = "";
        String[] splites = adPlatConfig.adIdVals.split(",");
        // Platform 521 ignores adIdVals and always uses type "1", id "1", and only requests when
        // AdConfig allows a no-network ad.
        if (521 == adPlatConfig.platId) {
            if(!AdConfig.getInstance().canShowNoNetAd()){
                return false;
            }
            adType = "1";
            adId = "1";
        } else if (528 == adPlatConfig.platId || 532 == adPlatConfig.platId) {
            if (splites.length >= 1) {
                adType = "1";
                adId = splites[0];
            }
        } else {
            // Otherwise the fields are type then id: "2,abc" gives adType "2", adId "abc"; "2"
            // alone leaves adId empty and the request is rejected below.
            if (splites.length >= 1) {
                adType = splites[0];

                if (splites.length >= 2) {
                    adId = splites[1];

                }

            }
        }
        if (!TextUtils.isEmpty(adType) && !TextUtils.isEmpty(adId)) {
        } else {
            return false;
        }

        // ctx is cast to Activity here and in every callback, so this adapter requires an Activity
        // context.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // apiId is the second entry of the array that DbtApiIds returns for this platId.
        final int apiId = DbtApiIds.getDbtApiIds(adPlatConfig.platId)[1];
        LogUtil.LogDByDebug("apiId : " + apiId);

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // Reset before each new request so the first callback of this request can pass the isBack
        // checks.
        isBack = false;
        // Final copies so the anonymous Runnable can capture them.
        String finalAdId = adId;
        String finalAdType = adType;

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                banner = new BannerView(ctx, apiId, finalAdType, finalAdId, bannerListener);
                if (banner != null) {
                    //设置横幅广告切换频率  true为自动
                    banner.setRotate(false);
                    boolean isClose = false;
                    // A closeBtn value of 1 in the slot config shows the close button; any other
                    // value hides it.
                    if (((AdzConfig) adzConfig).closeBtn == 1) {
                        isClose = true;
                    }
                    LogUtil.LogDByDebug("isClose : " + isClose);
                    banner.showClose(isClose);
                    //广告的请求
                    banner.load();
                }
            }
        });

        return true;
    }

    @Override
    public void onFinishClearCache() {
        LogUtil.LogDByDebug("DBT API Banner onFinishClearCache banner ： " + this.banner);
        if (banner != null) {
            banner.onDestroy();
            banner = null;
        }
    }

    @Override
    public void requestTimeOut() {
        LogUtil.LogDByDebug("DBT API Banner requestTimeOut");
        finish();
    }

    AdData bannerListener = new AdData() {
        //请求广告成功的回调
        @Override
        public void onRecieveSuccess(View paramView) {

            // Results that arrive after a timeout, or once the Activity is finishing, are dropped
            // without notifying the base.
            if (isTimeOut ||  ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            LogUtil.LogDByDebug("DBTAPI Banner 请求成功  paramView : " + paramView);

            if (isBack) {
                return;
            }
            isBack = true;

            // Success is reported to the base before the returned view is added.
            notifyRequestAdSuccess();

            addAdView(paramView);
        }

        /**
         *  @param errorMsg  返回的错误参数，通过此参数返回错误信息
         * */
        @Override
        public void onRecieveFailed(View paramView, String errorMsg) {

            if (isTimeOut ||  ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            LogUtil.LogDByDebug("DBTAPI Banner 请求失败 " + errorMsg);
            if (isBack) {
                return;
            }
            isBack = true;
            // The failure is reported 1000 ms later on a Handler bound to the calling thread's
            // Looper; the Activity is checked again because it may have started finishing during
            // the delay, but isTimeOut is not rechecked.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ctx == null || ((Activity) ctx).isFinishing()) {
                        return;
                    }
                    notifyRequestAdFail(errorMsg);
                }
            }, 1000);
        }

        /**
         *  广告展示的回调方法
         */
        @Override
        public void onDisplayed(View paramView) {
            if (isTimeOut ||  ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
        }

        /**
         *  广告被点击的回调方法
         * */
        @Override
        public void onClicked(View paramView) {
            // Clicks are forwarded with no timeout or Activity check.
            LogUtil.LogDByDebug("DBTAPI Banner 点击  ");
            notifyClickAd();

        }

        //关闭当前广告
        @Override
        public void onClosedAd(View paramView) {
            // A close is forwarded only while the Activity is still alive.
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            LogUtil.LogDByDebug("DBTAPI Banner 关闭  ");
            notifyCloseAd();
        }

        @Override
        public void onSpreadPrepareClosed() {

            LogUtil.LogDByDebug("DBTAPI Banner SpreadPrepareClosed");

        }

        @Override
        public void onCompleted(View view) {

        }


    };
}
