package core;

import app.common.ConfigIntParser;
import app.common.DateUtil;

/**
 * The settings shipped with the app, in its manifest meta-data.
 */
public class LocalConfig {

    public static boolean getFlag(String name, boolean defValue) {
        return ConfigIntParser.toBoolean(DateUtil.getValue(name, AppContext.getContext()), defValue);
    }

    public static int getInt(String name, int defValue) {
        return ConfigIntParser.parseInt(DateUtil.getValue(name, AppContext.getContext()), defValue);
    }
}
