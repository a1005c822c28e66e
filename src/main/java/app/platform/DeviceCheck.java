package app.platform;

import app.common.PolicyChecker;
import core.AppContext;

/**
 * Whether the device's identifiers may be sent: only with the user's consent.
 */
public class DeviceCheck {

    public static boolean isAvailable() {
        return PolicyChecker.getInstance().checkConsent(AppContext.getContext());
    }
}
