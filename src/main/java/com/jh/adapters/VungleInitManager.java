/*
 * Initialises the Vungle SDK through a lazily created singleton and applies its privacy flags.
 * initPlatforSDK starts init with the application context and reports the outcome through the base
 * manager's OnInitSuccess or OnInitFaile.
 */
package com.jh.adapters;

import android.content.Context;

import androidx.annotation.NonNull;

import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.VunglePrivacySettings;

import adutils.AgeRestrictionHelper;
import adutils.ConsentManager;
import core.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VungleInitManager extends BaseInitManager{

    private static volatile VungleInitManager it = null;
    private List<String> firstInitPidList = Collections.synchronizedList(new ArrayList<String>());
    private VungleInitManager()
    {
        TAG = "VungleInitManager ";
    }
    public static VungleInitManager getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, so later calls
        // return without synchronising.
        if (it == null) {
            synchronized (VungleInitManager.class) {
                if (it == null) {
                    it = new VungleInitManager();
                }
            }
        }
        return it;
    }

    @Override
public void initPlatforSDK(final Context ctx) {

    try {
        VungleAds.init(AppContext.getContext().getApplicationContext(), FIRSTID, new InitializationListener() {
            @Override
            public void onSuccess() {
                // GDPR consent is set only for users located in the EEA; for everyone else it is
                // left unset.
                boolean isEUAndShowGDPR = ConsentManager.getInstance().isLocationEea(ctx);
                boolean isUserCanBePrivate = ConsentManager.getInstance().isAllowPersonalAds(ctx);
                if (isEUAndShowGDPR){
                    VunglePrivacySettings.setGDPRStatus(isUserCanBePrivate,"");
                }
                OnInitSuccess("");
            }

            @Override
            public void onError(@NonNull VungleError vungleError) {
                if (vungleError!=null){
                    // The SDK's error message is kept in initErrorMsg before the failure is
                    // reported.
                    initErrorMsg = vungleError.getErrorMessage();
                }
                OnInitFaile(vungleError);
            }
        });
    }catch (Exception e){
        // If init throws, the exception is only logged and no failure is reported from this
        // method.
        log(e.getLocalizedMessage());
    }


}

    public void setChildDirected(boolean isChildDirected){
        VunglePrivacySettings.setCOPPAStatus(isChildDirected);
    }

    @Override
    public void updatePrivacyStates(){
        // COPPA status follows the age-restriction check and is true for age-restricted users.
        setChildDirected(AgeRestrictionHelper.isAgeRestrictedUser());
    }
}
