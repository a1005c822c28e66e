package appstatistic;

import java.util.HashMap;

import app.statistic.StatisticHelper;
import core.LocalConfig;

/**
 * Statistics of the library's own businesses, each of which the app can turn off with the setting
 * "<biz>_statistic" set to false.
 */
public class StatisticManager {

    private static final StatisticManager instance = new StatisticManager();

    public static StatisticManager getInstance() {
        return instance;
    }

    public boolean isAllowed(String biz) {
        return LocalConfig.getFlag(biz + "_statistic", true);
    }

    /** Uploads the map as an event named by its "bizid". */
    public void sendEventMap(HashMap<String, Object> params) {
        StatisticHelper.sendEvent(String.valueOf(params.get("bizid")), params, 1);
    }
}
