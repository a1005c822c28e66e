/*
 * Looks up a resource id by key through LocaleUtils, using the application context.
 */
package app.common;

import com.common.common.utils.LocaleUtils;

import core.AppContext;

public class LocaleResources {

    @Deprecated
    public static int getLocalizedResource(String key) {
        return LocaleUtils.getInstance().getResourceId(AppContext.getContext(), key);
    }
}
