/*
 * Chooses which ConfigStore implementation to build from a flag computed once when the class
 * loads: PayApiV3 when the flag is on, OssLoader otherwise.
 */
package pay.api;

import app.common.ConfigIntParser;

import com.common.common.ConfigProvider;

import core.LocalConfig;

import paylegacy.OssLoader;

import payment.ConfigStore;

import payv3.PayApiV3;

public class PayApiProvider {

    /** 开关 v3 */
    public static boolean enablePayApiV3 = ConfigIntParser.parseInt(ConfigProvider.getOnlineConfigParams("enable_pay_api_v3"), LocalConfig.getInt("enablePayApiV3", 0)) == 1;

    public static ConfigStore createPayApi() {
        ConfigStore api;

        if (enablePayApiV3) {
            api = new PayApiV3();
        } else {
            api = new OssLoader();
        }

        return api;
    }
}
