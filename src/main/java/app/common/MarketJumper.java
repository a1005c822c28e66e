package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.common.common.R;
import com.safedk.android.utils.Logger;

import core.AppContext;
import core.Constants;

/**
 * 打开应用市场
 */
public class MarketJumper {

    /**
     * Returns true only for code 119 and leaves other request codes to the caller; resultCode and
     * data are not read, and an existing non-empty COMMENT value is kept.
     */
    public static boolean handleCommentResult(int requestCode, int resultCode, Intent data) {
        // 从应用市场返回
        if (119 == requestCode) {
            String comment = AppContext.getPreference("COMMENT", "");
            if(comment == null || "".equals(comment)){
                AppContext.setPreference("COMMENT", ConfigIntParser.getDefaultComment());
            }
            return true;
        }
        return false;
    }

    /**
     * A non-finishing Activity gets a dialog posted to its UI thread; any other Context, including
     * a finishing Activity, gets a toast instead.
     */
    private static void showNoMarketHint(Context context) {
        if(context instanceof  Activity){
            Activity activity = (Activity)context;
            if(!activity.isFinishing()){
                activity.runOnUiThread(() ->
                        showNoMarketDialog(context));
                return;
            }
        }

        // 弹出提示信息
        ToastUtils.getInstance()
                .showToastOnUiThread(context,
                        context.getString(R.string.no_market_hint), true);
    }

    /**
     * 打开第三方应用市场
     */
    public static boolean openMarketForResult(Activity act) {
        if(act == null){
            act = AppContext.getCurrentActivity();
        }

        // With no activity passed in and no current one, there is nothing to call
        // startActivityForResult on.
        if(act == null){
            return false;
        }
        boolean result = false;
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse("market://details?id=" + AppContext.getContext().getPackageName()));
        // Setting the package means only that market app may handle the intent; if it is not
        // installed the start throws and the catch shows the hint.
        it.setPackage(Constants.packageNames[7]);

        try {
            safedkStartActivityForResult(act, it, 119);
            result = true;
            LogWriter.logMessage("");

        } catch (Exception e) {
            AppContext.log("跳转失败：Google play 不存在");
            // 弹出提示信息
            ToastUtils.getInstance()
                    .showToastOnUiThread(AppContext.getContext(),
                            AppContext.getContext().getString(R.string.no_market_hint), true);
        }

        return result;
    }

    /**
     * 打开反馈入口
     */
    public static void openUserFeedback(Context context) {
        feedback.FeedbackHelper.showFeedback(context);
    }

    /**
     * 弹出无Google Play 加载提示窗口
     */
    private static void showNoMarketDialog(Context context) {
        AppContext.showDialog(context,
                context.getString(R.string.hint),
                context.getString(R.string.no_market_hint));
    }

    /**
     * 跳转GooglePlay
     */
    public static boolean gotoMarket(Context context, String packageName, String marketPackageName) {
        return launchMarket(context, packageName, marketPackageName, false);
    }

    public static boolean gotoMarketForComment(Context context) {
        return launchMarket(context, AppContext.getPackageName(context), "", true);
    }

    /**
     * 跳转GooglePlay
     */
    public static boolean launchMarket(Context context, String packageName, String marketPackageName, boolean isComment) {
        LogWriter.log("UserFeedbackUtils", "gotoMarket-> packageName:" + packageName + ",marketPackageName:" + marketPackageName + ",isComment:" + isComment);
        String channelCode = ChannelInfo.getInstance().getChannel();
        // 传音项目，需要移除所有会引导用户跳转到第三方应用
        if(channelCode != null && channelCode.contains("chuanyin")){
            LogWriter.log("UserFeedbackUtils", "传音官方要求，需要移除所有会引导用户跳转到三方应用");
            return false;
        }
        boolean isStart = false;
        AppContext.setFlag(false);
        Intent it = new Intent(Intent.ACTION_VIEW);
        // Needed because context may be an Application or another non-Activity Context.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setData(Uri.parse("market://details?id=" + packageName));
        it.setPackage(Constants.packageNames[7]);
        AppContext.log("");
        try {
            safedkStartActivity(context, it);
            isStart = true;
            AppContext.log("");

        } catch (Exception e) {
            AppContext.log("跳转失败：Google play 不存在");
            //弹出提示信息
            showNoMarketHint(context);
        }
        return isStart;
    }

    // 通过SafeDK记录调用后再启动Activity
    public static void safedkStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // Logs the call through Logger.d first; a null intent returns without starting anything.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // 通过SafeDK记录调用后再启动Activity
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
