/*
 * Declares the activity callbacks that a host activity forwards to its currently active module.
 * Each call carries a LifecycleCallback that runs the activity's own handling, so the module
 * decides whether and when that default runs. The event and key methods take a
 * LifecycleCallback<Boolean> and return a boolean, so the module can pass on the default's answer
 * or give its own. setNotifyState gives the module the NotifyListener it uses to change the shown
 * view or to ask for the switch to the game.
 */
package modules;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import host.LifecycleCallback;
import host.NotifyListener;

/**
 * One part of the app's activity (its StartAct or GameAct), which receives the activity's
 * lifecycle calls while it is the current one.
 */
public interface LifecycleModule {
    void setNotifyState(NotifyListener listener);

    void onDetachedFromActivity();

    void onCreate(Bundle bundle, LifecycleCallback<Object> cb);

    void onStart(LifecycleCallback<Object> cb);

    void onRestart(LifecycleCallback<Object> cb);

    void onResume(LifecycleCallback<Object> cb);

    void onPause(LifecycleCallback<Object> cb);

    void onStop(LifecycleCallback<Object> cb);

    void onDestroy(LifecycleCallback<Object> cb);

    void onLowMemory(LifecycleCallback<Object> cb);

    void onTrimMemory(int level, LifecycleCallback<Object> cb);

    void onWindowFocusChanged(boolean hasFocus, LifecycleCallback<Object> cb);

    void onPointerCaptureChanged(boolean hasCapture, LifecycleCallback<Object> cb);

    void onRestoreInstanceState(Bundle bundle, LifecycleCallback<Object> cb);

    void onSaveInstanceState(Bundle bundle, LifecycleCallback<Object> cb);

    void onConfigurationChanged(Configuration newConfig, LifecycleCallback<Object> cb);

    void onBackPressed(LifecycleCallback<Object> cb);

    void onActivityResult(int requestCode, int resultCode, Intent data, LifecycleCallback<Object> cb);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, LifecycleCallback<Object> cb);

    void onNewIntent(Intent intent, LifecycleCallback<Object> cb);

    /**
     * The result goes back to the activity as the event's handled answer; a module that returns
     * without running cb keeps the activity's default handling from running.
     */
    boolean dispatchKeyEvent(KeyEvent event, LifecycleCallback<Boolean> cb);

    boolean dispatchTouchEvent(MotionEvent event, LifecycleCallback<Boolean> cb);

    boolean onGenericMotionEvent(MotionEvent event, LifecycleCallback<Boolean> cb);

    boolean onTouchEvent(MotionEvent event, LifecycleCallback<Boolean> cb);

    boolean onKeyDown(int keyCode, KeyEvent event, LifecycleCallback<Boolean> cb);

    boolean onKeyUp(int keyCode, KeyEvent event, LifecycleCallback<Boolean> cb);
}
