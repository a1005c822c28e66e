/*
 * Initialises the Maticoo SDK through a single shared InitManager. getInstance creates that one
 * instance lazily using a double-checked lock. setLocalParam stores extra values that
 * initPlatforSDK adds to the init configuration, so it has to be called before init.
 * initPlatforSDK needs a live Activity, applies the GDPR consent choice for EEA users and reports
 * the SDK's result through OnInitSuccess or OnInitFaile. getElementList supplies the native ad
 * elements to request.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;

import com.maticoo.sdk.InitConfiguration;
import com.maticoo.sdk.ad.nativead.NativeAdOptions;
import com.maticoo.sdk.core.InitCallback;
import com.maticoo.sdk.core.MaticooAds;
import com.maticoo.sdk.utils.error.InternalError;

import core.AppContext;
import manager.ConsentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MaticooInitManager extends InitManager {
    private Map<String, Object> localParams;
    private static MaticooInitManager instance;
    private MaticooInitManager() {
        // TAG is inherited from InitManager and labels this manager's logs.
        TAG = "ZMaticooInitManager ";
    }

    public static MaticooInitManager getInstance() {
        if (instance == null) {
            synchronized (MaticooInitManager.class) {
                if (instance == null) {
                    instance = new MaticooInitManager();
                }
            }
        }
        return instance;
    }
    public List<NativeAdOptions.AdElement> getElementList() {
        // Returns a new list on each call: title, call-to-action and description.
        List<NativeAdOptions.AdElement> mElementList = new ArrayList<>();

        mElementList.add(NativeAdOptions.AdElement.TITLE);
        mElementList.add(NativeAdOptions.AdElement.CALL_TO_ACTION);
        mElementList.add(NativeAdOptions.AdElement.DESCRIBE);
        return mElementList;
    }

    @Override
    public void initPlatforSDK(Context mContext) {

        // FIRSTID is passed as the app key, and SDK logging is turned off.
        InitConfiguration.Builder builder  = new InitConfiguration.Builder()
                .appKey(FIRSTID)
                .logEnable(false);

        // Extras from setLocalParam are only included if they were set before this call.
        if (localParams != null) {
            builder.localExtra(localParams);
        }

        InitConfiguration initConfiguration = builder.build();

        Activity activity = null;
        // A context that is not an Activity falls back to the top Activity; if there is none or it
        // is finishing, init fails at once and the SDK is never called.
        if (mContext instanceof Activity) {
            activity = (Activity) mContext;
        } else {
            activity = (Activity) AppContext.getActivityManager().getTopActivity();
        }
        if (activity == null || activity.isFinishing()) {
            OnInitFaile("");
            return;
        }
        boolean isEea = ConsentManager.getInstance().isLocationEea(mContext);
        boolean isAgree = ConsentManager.getInstance().isAllowPersonalAds(mContext);
        // Consent is set only for EEA users, true when personalised ads are allowed; outside the
        // EEA nothing is set.
        if (isEea) {
            if (isAgree) {
                MaticooAds.setGDPRConsent(true);
            } else {
                MaticooAds.setGDPRConsent(false);
            }
        }
        MaticooAds.init(activity, initConfiguration, new InitCallback() {
            @Override
            public void onSuccess() {
                // Success and error go to the base callbacks; success passes an empty string and
                // error passes the SDK's InternalError.
                OnInitSuccess("");
            }

            @Override
            public void onError(InternalError internalError) {
                OnInitFaile(internalError);
            }
        });
    }

    public void setLocalParam(Map<String, Object> mLocalParams) {
        localParams = mLocalParams;
    }
}
