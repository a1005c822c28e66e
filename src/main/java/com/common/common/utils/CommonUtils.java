package com.common.common.utils;

import app.common.DateUtil;
import core.AppContext;

public class CommonUtils {

    /**
     * Whether the app turned on the provider hook, by its manifest meta-data ENABLE_PROVIDER_HOOK.
     */
    public static boolean isEnabled() {
        return "true".equals(DateUtil.getValue("ENABLE_PROVIDER_HOOK", AppContext.getContext()));
    }
}
