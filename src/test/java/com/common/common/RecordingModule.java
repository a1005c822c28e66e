/*
 * Base for the test app's modules that turns every host call into an entry
 * "SimpleClassName.method" in one static list, then runs the callback the host passed in. A test
 * reads that list to see which modules the host reached and in what order, while the host's own
 * handling still runs. For void events the callback's result is discarded. For the boolean input
 * events it is returned unchanged, so a recording module never alters the host's answer.
 */
package com.common.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import host.LifecycleCallback;
import host.NotifyListener;
import modules.LifecycleModule;

/**
 * A module of the test app that records each call it receives and runs the host's handling.
 */
public abstract class RecordingModule implements LifecycleModule {

    /**
     * Static, so entries from GameAct and StartAct interleave in one list in call order; nothing
     * in this class empties it, so entries build up until a caller clears it.
     */
    public static final List<String> calls = new ArrayList<>();
    /**
     * Holds whatever listener the host last passed to setNotifyState; nothing in this class calls
     * it.
     */
    public NotifyListener notifier;

    protected void record(String call) {
        // getClass() gives the runtime subclass, so a call on a GameAct is stored as
        // "GameAct.onStart", not under this base class.
        calls.add(getClass().getSimpleName() + "." + call);
    }

    /**
     * Records before executing, so each entry comes before anything the host's callback triggers;
     * the callback's result is handed back for the boolean events.
     */
    private <T> T run(String call, LifecycleCallback<T> cb) {
        record(call);
        return cb.execute();
    }

    @Override public void setNotifyState(NotifyListener listener) { notifier = listener; }
    /**
     * The host passes no callback here, so the call is only recorded.
     */
    @Override public void onDetachedFromActivity() { record("onDetachedFromActivity"); }
    @Override public void onCreate(Bundle bundle, LifecycleCallback<Object> cb) { run("onCreate", cb); }
    @Override public void onStart(LifecycleCallback<Object> cb) { run("onStart", cb); }
    @Override public void onRestart(LifecycleCallback<Object> cb) { run("onRestart", cb); }
    @Override public void onResume(LifecycleCallback<Object> cb) { run("onResume", cb); }
    @Override public void onPause(LifecycleCallback<Object> cb) { run("onPause", cb); }
    @Override public void onStop(LifecycleCallback<Object> cb) { run("onStop", cb); }
    @Override public void onDestroy(LifecycleCallback<Object> cb) { run("onDestroy", cb); }
    @Override public void onLowMemory(LifecycleCallback<Object> cb) { run("onLowMemory", cb); }
    /**
     * The level is not recorded; only the call name goes into the list, as with the other
     * arguments below.
     */
    @Override public void onTrimMemory(int level, LifecycleCallback<Object> cb) { run("onTrimMemory", cb); }
    @Override public void onWindowFocusChanged(boolean hasFocus, LifecycleCallback<Object> cb) { run("onWindowFocusChanged", cb); }
    @Override public void onPointerCaptureChanged(boolean hasCapture, LifecycleCallback<Object> cb) { run("onPointerCaptureChanged", cb); }
    @Override public void onRestoreInstanceState(Bundle bundle, LifecycleCallback<Object> cb) { run("onRestoreInstanceState", cb); }
    @Override public void onSaveInstanceState(Bundle bundle, LifecycleCallback<Object> cb) { run("onSaveInstanceState", cb); }
    @Override public void onConfigurationChanged(Configuration newConfig, LifecycleCallback<Object> cb) { run("onConfigurationChanged", cb); }
    @Override public void onBackPressed(LifecycleCallback<Object> cb) { run("onBackPressed", cb); }
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data, LifecycleCallback<Object> cb) { run("onActivityResult", cb); }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, LifecycleCallback<Object> cb) { run("onRequestPermissionsResult", cb); }
    @Override public void onNewIntent(Intent intent, LifecycleCallback<Object> cb) { run("onNewIntent", cb); }
    @Override public boolean dispatchKeyEvent(KeyEvent event, LifecycleCallback<Boolean> cb) { return run("dispatchKeyEvent", cb); }
    @Override public boolean dispatchTouchEvent(MotionEvent event, LifecycleCallback<Boolean> cb) { return run("dispatchTouchEvent", cb); }
    @Override public boolean onGenericMotionEvent(MotionEvent event, LifecycleCallback<Boolean> cb) { return run("onGenericMotionEvent", cb); }
    @Override public boolean onTouchEvent(MotionEvent event, LifecycleCallback<Boolean> cb) { return run("onTouchEvent", cb); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event, LifecycleCallback<Boolean> cb) { return run("onKeyDown", cb); }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event, LifecycleCallback<Boolean> cb) { return run("onKeyUp", cb); }
}
