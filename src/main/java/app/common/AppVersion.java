/*
 * Reads the app's version name and code from PackageManager and derives a zero-padded version
 * string, which can be saved to shared preferences. A single lazily created instance holds the
 * name and the formatted string. Each is computed on its first successful lookup and reused
 * afterwards.
 */
package app.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.common.common.utils.SharedPreferencesUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import core.AppContext;

/**
 * 获取版本信息
 */
public class AppVersion {

    private static AppVersion instance;
    private String versionName = "";
    private String formattedVersion = "";

    private AppVersion() {
    }

    public static AppVersion getInstance() {
        if (instance == null) {
            instance = new AppVersion();
        }

        return instance;
    }

    public int getVersionCode(Context context) {
        // This stays -1 when the package lookup fails, so callers get -1 instead of an exception.
        int versionCode = -1;
        // 获取包管理器
        PackageManager pm = context.getPackageManager();
        // 从包管理器中得到指定包名的包的信息
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public void saveLastUseVersion(Context context) {
        // The padded form is stored, not the raw version name.
        String version = getFormattedVersion(context);
        SharedPreferencesUtil.getInstance().setString(context, "LAST_USE_VERSION", version);
    }

    public String getFormattedVersion(Context context) {
        String versionNow = getVersionName(context);
        // The formatted string is computed once per instance and then returned as is on every
        // later call.
        if (TextUtils.isEmpty(formattedVersion)) {
            // 第二位及第三位版本号如果是个位则补0
            Pattern pattern = Pattern.compile("^([0-9]+\\.)([0-9]+)\\.([0-9]+)$");
            Matcher matcher = pattern.matcher(versionNow);
            // The second and third parts are padded to two digits and the dot between them is
            // dropped: "1.2.3" becomes "1.0203" and "1.12.5" becomes "1.1205".
            if (matcher.find()) {
                String first = matcher.group(1);
                String second = matcher.group(2);
                if (second.length() == 1) {
                    second = "0" + second;
                }
                String third = matcher.group(3);
                if (third.length() == 1) {
                    third = "0" + third;
                }

                formattedVersion = first + second + third;
            } else {
                Pattern manyDotsPattern = Pattern.compile("^[0-9]+\\.[0-9]+(\\.[0-9]+){2,}$");
                Matcher manyDotsMatcher = manyDotsPattern.matcher(versionNow);
                if (manyDotsMatcher.find()) {
                    String msg = "版本号最多只能有两个点，请检查一下清单文件版本号是否正确！！！";
                    ToastUtils.getInstance().showCurrentToast(msg);
                    LogWriter.logError(msg);
                }
                formattedVersion = versionNow;
            }
        }

        return formattedVersion;
    }

    public String getVersionName(Context context) {

        // A failed lookup leaves versionName empty, so the next call queries PackageManager again.
        // A null context falls back to the application context.
        if (TextUtils.isEmpty(versionName)) {
            if (context == null) {
                context = AppContext.getContext();
            }
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(packageName, 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionName = "";
            }
        }
        return versionName;
    }
}
