package app.common;

import android.content.Context;

import com.common.common.utils.SharedPreferencesUtil;

/**
 * The user's answers to the privacy consent and the age check, as the app stored them.
 */
public class PolicyChecker {

    private static PolicyChecker instance;

    public static synchronized PolicyChecker getInstance() {
        if (instance == null) {
            instance = new PolicyChecker();
        }
        return instance;
    }

    public boolean checkConsent(Context context) {
        return SharedPreferencesUtil.getInstance().getBoolean("POLICY_CONSENT", false);
    }

    public boolean checkAge(Context context) {
        return SharedPreferencesUtil.getInstance().getBoolean("POLICY_AGE", false);
    }
}
