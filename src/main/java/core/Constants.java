package core;

public class Constants {

    /**
     * Packages of the app stores; index 7 is the store that the library opens.
     */
    public static final String[] packageNames = {
            "com.huawei.appmarket",
            "com.xiaomi.market",
            "com.oppo.market",
            "com.bbk.appstore",
            "com.tencent.android.qqdownloader",
            "com.qihoo.appstore",
            "com.baidu.appsearch",
            "com.android.vending"
    };
}
