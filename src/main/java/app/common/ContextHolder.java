/*
 * Holds a process-wide weak reference to a Context; getContext returns null before setContext is
 * called or after that Context has been garbage-collected.
 */
package app.common;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContextHolder {

    private static WeakReference<Context> contextRef;

    /**
     * 获取Context
     */
    public static Context getContext(){
        if(contextRef != null){
            return contextRef.get();
        }
        return  null;
    }

    public static void setContext(Context context){
        contextRef = new WeakReference<>(context);
    }
}
