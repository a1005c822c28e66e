/*
 * Shows Toast messages through one lazily created instance. A toast can be short, long or a custom
 * duration on the calling thread, or posted to the main thread by showToastOnUiThread.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import core.AppContext;

/**
 * Toast 公共Util
 */
public class ToastUtils {

    private static ToastUtils instance;

    private ToastUtils(){

    }

    public static ToastUtils getInstance(){
        if(instance ==  null){
            instance = new ToastUtils();
        }

        return instance;
    }

    public void showShortToast(Context context, String text){
        showToast(context, text, false);
    }

    public void showAppToast(String text){
        showToast(AppContext.getContext(), text, true);
    }

    public void showLongToast(Context context, String text){
        showToast(context, text, true);
    }

    /**
     * 显示Toast
     */
    public void showToast(Context context, final String alertContent, final boolean isLongToast) {
        // A null context returns without showing anything.
        if (context == null) {
            return;
        }

        // Toast.makeText needs a Looper thread, so callers off the main thread should go through
        // showToastOnUiThread.
        Toast.makeText(context, alertContent, isLongToast ? Toast.LENGTH_LONG
                : Toast.LENGTH_SHORT).show();
    }

    public void showToastWithDuration(Context context, String msg, int duration) {
        if (context == null) {
            return;
        }

        // duration goes straight to Toast, so Toast.LENGTH_SHORT or Toast.LENGTH_LONG are the
        // expected values.
        Toast.makeText(context, msg, duration).show();
    }

    /**
     * 在UI线程上显示Toast
     */
    public void showToastOnUiThread(final Context context, final String alertContent, final boolean isLongToast) {
        // A live Activity shows the toast via runOnUiThread, which runs at once when already on
        // the UI thread. A finishing Activity or any other Context is posted to the main Looper
        // instead. A null context only writes a log line.
        if(context instanceof Activity){
            Activity activity = (Activity) context;
            if(!activity.isFinishing()){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(context, alertContent, isLongToast);
                    }
                });
                return;
            }
        }
        if (context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, alertContent, isLongToast);
                }
            });
            return;
        }

        LogWriter.log("COM-ToastUtils", "");
    }

    /**
     * 使用全局Context短暂显示Toast
     */
    public void showCurrentToast(final String alertContent) {
        showToastOnUiThread(AppContext.getContext(), alertContent, false);
    }
}
