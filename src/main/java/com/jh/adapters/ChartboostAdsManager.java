/*
 * Process-wide singleton that starts the Chartboost SDK and routes its delegate callbacks to
 * listeners registered by the adapters. init records consent, installs the delegate before
 * startWithAppId, then turns on video prefetch and auto-caching. InitListeners queued through
 * initSDK are called when didInitialize fires and then removed from the list. Each ad event looks
 * up an AdListener in mListenerMap by location name. The "default" location is keyed as "default1"
 * for interstitials and "default4" for rewarded video, so registerListener must be given those
 * keys to receive events for that location.
 */
package com.jh.adapters;

import android.app.Application;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.chartboost.sdk.Privacy.model.GDPR;
import com.jh.utils.LogUtil;
import com.weltaria.common.UserAppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartboostAdsManager {

    private static final String TAG = "----ChartBoostAdsManager ";
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a half-built instance.
     */
    private static volatile ChartboostAdsManager instance = null;
    /**
     * Listeners waiting for didInitialize. initSDK does not look at isInit, so a listener added
     * after didInitialize has fired stays here uncalled unless the SDK initializes again.
     */
    private List<InitListener> listenerList = new ArrayList<>();
    /**
     * Static and shared by the whole process; each init call sets it back to false, and only
     * didInitialize sets it to true.
     */
    private static boolean isInit;
    /**
     * Keyed by location name, with "default" extended to "default1" or "default4" by ad type;
     * registering again under the same key replaces the earlier listener.
     */
    private Map<String, AdListener> mListenerMap = new HashMap<>();


    /**
     * The first null check avoids locking on every call; the second, inside the lock, stops two
     * threads that both saw null from creating two instances.
     */
    public static ChartboostAdsManager getInstance() {
        if (instance == null) {
            synchronized (ChartboostAdsManager.class) {
                if (instance == null) {
                    instance = new ChartboostAdsManager();
                }
            }
        }

        return instance;
    }


    /**
     * The delegate is set before startWithAppId because the SDK reports completion through
     * didInitialize, which could otherwise arrive with no delegate in place.
     */
    public void init(Application activity, String appId, String appSignature) {
        isInit = false;

        // Consent is given for behavioral GDPR and CCPA sale opt-in before the SDK is started.
        Chartboost.addDataUseConsent(activity, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
        Chartboost.addDataUseConsent(activity, new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));

        // getInstance returns this same singleton, so this installs the delegate on the current
        // object.
        ChartboostAdsManager.getInstance().setdelegateInit();
        Chartboost.startWithAppId(activity, appId, appSignature);


        Chartboost.setShouldPrefetchVideoContent(true);
        Chartboost.setAutoCacheAds(true);
        // Debug builds log everything from the SDK; all other builds turn SDK logging off.
        if(UserAppHelper.isDebugVersion()){
            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        }else{
            Chartboost.setLoggingLevel(CBLogging.Level.NONE);
        }
    }

    /**
     * Boxes the static flag, so callers get Boolean.FALSE until didInitialize has run.
     */
    public Boolean isInit() {
        return isInit;
    }

    /**
     * Only queues the listener; it starts nothing, so init must also be called for onInitSucceed
     * to ever fire.
     */
    public void initSDK(InitListener initListener) {
        if (initListener != null) {
            listenerList.add(initListener);
        }
    }

    public void setdelegateInit() {
        Chartboost.setDelegate(new ChartboostDelegate() {
            @Override
            public boolean shouldDisplayInterstitial(String location) {
                // Returning true lets every location show its interstitial.
                return true;
            }

            @Override
            public void didInitialize() {
                super.didInitialize();
                isInit = true;
                log("initApp 初始成功");

                // Listeners are called in the order they were queued, and the list is cleared
                // afterwards so none is called twice for the same initialization.
                if (listenerList != null && listenerList.size() > 0) {

                    for (InitListener listener : listenerList) {

                        if (listener != null) {
                            listener.onInitSucceed();
                        }
                    }
                }

                if (listenerList != null) {
                    listenerList.clear();
                }

            }


            @Override
            public void didCacheInterstitial(String location) {
                log("didCacheInterstitial: " + location);
                // Interstitial events use suffix "1": location "default" becomes key "default1",
                // while a location such as "main" stays "main".
                String key = location;
                if ("default".equals(location)) {
                    key = key + "1";
                }

                if (mListenerMap.containsKey(key) && null != mListenerMap.get(key)) {
                    // The listener gets the raw location, not the suffixed key.
                    mListenerMap.get(key).onCached(location);
                }
            }

            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                log("didFailToLoadInterstitial: " + location);
                String key = location;
                if ("default".equals(location)) {
                    key = key + "1";
                }

                if (mListenerMap.containsKey(key) && null != mListenerMap.get(key)) {
                    // The error is passed on as its enum constant name.
                    mListenerMap.get(key).onFailed(location, error.name());
                }
            }

            @Override
            public void didCloseInterstitial(String location) {
                log("didCloseInterstitial: " + location);
                String key = location;
                if ("default".equals(location)) {
                    key = key + "1";
                }

                if (mListenerMap.containsKey(key) && null != mListenerMap.get(key)) {
                    mListenerMap.get(key).onClosed(location);
                }
            }

            @Override
            public void didClickInterstitial(String location) {
                log("didClickInterstitial: " + location);
                String key = location;
                if ("default".equals(location)) {
                    key = key + "1";
                }

                if (mListenerMap.containsKey(key) && null != mListenerMap.get(key)) {
                    mListenerMap.get(key).onClicked(location);
                }
            }

            @Override
            public void didDisplayInterstitial(String location) {
                log("didDisplayInterstitial: " + location);
                String key = location;
                if ("default".equals(location)) {
                    key = key + "1";
                }

                if (mListenerMap.containsKey(key) && null != mListenerMap.get(key)) {
                    mListenerMap.get(key).onDisPlay(location);
                }
            }

            @Override
            public void didCacheRewardedVideo(String location) {
                log("didCacheRewardedVideo: " + location);
                // Rewarded events use suffix "4", so "default" becomes "default4" and cannot
                // collide with the interstitial listener at "default1".
                String key = location;
                if ("default".equals(location)) {
                    key = key + "4";
                }

                if (mListenerMap.containsKey(key) && null != mListenerMap.get(key)) {
                    mListenerMap.get(key).onCached(location);
                }
            }

            @Override
            public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
                log("didFailToLoadRewardedVideo: " + location);
                String key = location;
                if ("default".equals(location)) {
                    key = key + "4";
                }

                if (mListenerMap.containsKey(key) && null != mListenerMap.get(key)) {
                    mListenerMap.get(key).onFailed(location, error.name());
                }
            }

            @Override
            public void didCloseRewardedVideo(String location) {
                log("didCloseRewardedVideo: " + location);
                String key = location;
                if ("default".equals(location)) {
                    key = key + "4";
                }

                if (mListenerMap.containsKey(key) && null != mListenerMap.get(key)) {
                    mListenerMap.get(key).onClosed(location);
                }
            }

            @Override
            public void didClickRewardedVideo(String location) {
                log("didClickRewardedVideo: " + location);
                String key = location;
                if ("default".equals(location)) {
                    key = key + "4";
                }

                if (mListenerMap.containsKey(key) && null != mListenerMap.get(key)) {
                    mListenerMap.get(key).onClicked(location);
                }
            }

            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                log("didCompleteRewardedVideo: " + location);
                String key = location;
                if ("default".equals(location)) {
                    key = key + "4";
                }

                if (mListenerMap.containsKey(key) && null != mListenerMap.get(key)) {
                    mListenerMap.get(key).onVideoComplete(location);
                }
            }

            @Override
            public void didDisplayRewardedVideo(String location) {
                log("didDisplayRewardedVideo: " + location);
                String key = location;
                if ("default".equals(location)) {
                    key = key + "4";
                }

                if (mListenerMap.containsKey(key) && null != mListenerMap.get(key)) {
                    mListenerMap.get(key).onDisPlay(location);
                }
            }
        });
    }

    interface InitListener {
        void onInitSucceed();
    }


    interface AdListener {
        void onCached(String s);

        void onFailed(String s, String error);

        void onClosed(String s);

        void onClicked(String s);

        void onDisPlay(String s);

        void onVideoComplete(String s);
    }

    /**
     * type is used as the map key as given, so for the default location callers pass "default1" or
     * "default4".
     */
    void registerListener(AdListener listener, String type) {
        mListenerMap.put(type, listener);
    }


    private static void log(String msg) {
        LogUtil.LogDByDebug(TAG + msg);
    }
}
