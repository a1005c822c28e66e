/*
 * Routes an Activity's lifecycle and input callbacks to one of two modules loaded by reflection
 * from the app's package: a start module, then a game module. attach builds a fresh singleton for
 * an activity, detaching the previous instance's modules first, and init loads both modules, wires
 * their notify listeners and makes the start module current. Each forwarding method ending in 2
 * calls the same hook on whichever module is current, so init must have run before any of them.
 * When the start module signals onSwitchToGame, switchToGame pauses it and replays create, start,
 * resume and focus on the game module with the saved bundle.
 */
package app.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import core.AppContext;

import modules.GameModule;
import modules.StartModule;
import modules.LifecycleModule;

import host.HostContext;
import host.LifecycleCallback;
import host.NotifyListener;
import host.ViewHost;

import java.lang.ref.WeakReference;

public class LifecycleManager {

    /**
     * Process-wide instance: attach always replaces it, while getInstance creates one without
     * calling init if none exists yet.
     */
    private static LifecycleManager instance;
    /**
     * Set true by init; setContext and setHost clear it when given an object that is also an
     * Android Context.
     */
    private boolean attached = false;
    private HostContext hostContext;
    /**
     * Bundle from the latest onCreate2, kept so switchToGame can hand it to the game module's
     * onCreate; null if onCreate2 never ran.
     */
    private Bundle savedState;
    private Activity activity;
    private StartModule startModule;
    private GameModule gameModule;
    /**
     * Target of every forwarded callback: the start module after init, the game module after
     * switchToGame.
     */
    private LifecycleModule currentModule;
    /**
     * Weak reference, so getHost returns null once the host object has been garbage collected.
     */
    private WeakReference<ViewHost> hostRef;

    private LifecycleManager() {
    }

    public static void attach(Activity activity) {
        // The old instance's modules are told they are detached before the new manager loads fresh
        // module instances.
        if (instance != null) {
            if (instance.startModule != null) {
                instance.startModule.onDetachedFromActivity();
            }
            if (instance.gameModule != null) {
                instance.gameModule.onDetachedFromActivity();
            }
        }
        instance = new LifecycleManager();
        instance.activity = activity;
        instance.init();
    }

    public static void applyContentView(LifecycleManager mgr, View view) {
        mgr.setViewContent(view);
    }

    /**
     * An instance created here has no modules, so the forwarding methods need attach (and thus
     * init) to have run first.
     */
    public static LifecycleManager getInstance() {
        if (instance == null) {
            instance = new LifecycleManager();
        }
        return instance;
    }

    private Activity currentActivity() {
        if (activity != null) {
            return activity;
        }
        return null;
    }

    private void setViewContent(View view) {
        Activity current = currentActivity();
        // With no activity set, content view and layout requests from the modules are dropped.
        if (current != null) {
            current.setContentView(view);
        }
    }

    private void setLayoutId(int id) {
        Activity current = currentActivity();
        if (current != null) {
            current.setContentView(id);
        }
    }

    // Hands the lifecycle over from the start module to the game module.
    private void switchToGame() {
        // Acts only while the start module is current, so a repeated switch request, or one after
        // the game is running, does nothing.
        if (getModule() != startModule) {
            return;
        }
        // The start module only receives onPause before it is dropped at the next steps; it gets
        // no onStop or onDestroy here. All callbacks passed in this method are no-ops returning
        // null.
        currentModule.onPause(new LifecycleCallback<Object>() {
            @Override
            public Object execute() {
                return null;
            }
        });
        currentModule = gameModule;
        startModule = null;
        // The game module sees create, start, resume and then focus gain in that order, as if its
        // own activity had just come to the front.
        currentModule.onCreate(savedState, new LifecycleCallback<Object>() {
            @Override
            public Object execute() {
                return null;
            }
        });
        currentModule.onStart(new LifecycleCallback<Object>() {
            @Override
            public Object execute() {
                return null;
            }
        });
        currentModule.onResume(new LifecycleCallback<Object>() {
            @Override
            public Object execute() {
                return null;
            }
        });
        currentModule.onWindowFocusChanged(true, new LifecycleCallback<Object>() {
            @Override
            public Object execute() {
                return null;
            }
        });
    }

    public static void switchToGameFor(LifecycleManager mgr) {
        mgr.switchToGame();
    }

    public static void setLayoutFor(LifecycleManager mgr, int id) {
        mgr.setLayoutId(id);
    }

    /**
     * Instantiates the named class through its no-argument constructor; a missing class, an
     * inaccessible or abstract one, or one that is not a LifecycleModule is reported by a printed
     * stack trace and yields null.
     */
    public LifecycleModule loadModule(String name) {
        try {
            Class<?> clazz = Class.forName(name);
            return (LifecycleModule) clazz.newInstance();
        } catch (ClassNotFoundException
                | IllegalAccessException
                | InstantiationException
                | ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void onRestart2(LifecycleCallback<Object> cb) {
        getModule().onRestart(cb);
    }

    public void onLowMemory2(LifecycleCallback<Object> cb) {
        getModule().onLowMemory(cb);
    }

    public void onCreate2(Bundle bundle, LifecycleCallback<Object> cb) {
        savedState = bundle;

        // While the start module is still current, the game module is prepared around it:
        // preOnCreateBeforeSuper before the start module's onCreate, preOnCreate after it.
        if (gameModule != null && getModule() == startModule) {
            gameModule.preOnCreateBeforeSuper(bundle);
        }
        getModule().onCreate(bundle, cb);
        if (gameModule != null && getModule() == startModule) {
            gameModule.preOnCreate(bundle);
        }
    }

    public void onDestroy2(LifecycleCallback<Object> cb) {
        getModule().onDestroy(cb);
    }

    /**
     * Any context is stored, but one that is also an Android Context marks the manager as not
     * attached.
     */
    public void setContext(HostContext context) {
        if (context instanceof Context) {
            attached = false;
        }
        hostContext = context;
    }

    public ViewHost getHost() {
        if (hostRef == null) {
            return null;
        }
        return hostRef.get();
    }

    public boolean dispatchKeyEvent2(KeyEvent event, LifecycleCallback<Boolean> cb) {
        return getModule().dispatchKeyEvent(event, cb);
    }

    public void onPointerCaptureChanged2(boolean hasCapture, LifecycleCallback<Object> cb) {
        getModule().onPointerCaptureChanged(hasCapture, cb);
    }

    public boolean onGenericMotionEvent2(MotionEvent event, LifecycleCallback<Boolean> cb) {
        return getModule().onGenericMotionEvent(event, cb);
    }

    public LifecycleModule getModule() {
        return currentModule;
    }

    public boolean isAttached() {
        return attached;
    }

    public void onRestoreInstanceState2(Bundle bundle, LifecycleCallback<Object> cb) {
        getModule().onRestoreInstanceState(bundle, cb);
    }

    public void onPause2(LifecycleCallback<Object> cb) {
        getModule().onPause(cb);
    }

    public boolean onTouchEvent2(MotionEvent event, LifecycleCallback<Boolean> cb) {
        return getModule().onTouchEvent(event, cb);
    }

    public boolean onKeyDown2(int keyCode, KeyEvent event, LifecycleCallback<Boolean> cb) {
        return getModule().onKeyDown(keyCode, event, cb);
    }

    public boolean onKeyUp2(int keyCode, KeyEvent event, LifecycleCallback<Boolean> cb) {
        return getModule().onKeyUp(keyCode, event, cb);
    }

    public void onConfigurationChanged2(@NonNull Configuration newConfig, LifecycleCallback<Object> cb) {
        getModule().onConfigurationChanged(newConfig, cb);
    }

    public void onBackPressed2(LifecycleCallback<Object> cb) {
        getModule().onBackPressed(cb);
    }

    public void onTrimMemory2(int level, LifecycleCallback<Object> cb) {
        getModule().onTrimMemory(level, cb);
    }

    public void onActivityResult2(int requestCode, int resultCode, Intent data, LifecycleCallback<Object> cb) {
        getModule().onActivityResult(requestCode, resultCode, data, cb);
    }

    public HostContext getContext() {
        return hostContext;
    }

    public void onRequestPermissionsResult2(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, LifecycleCallback<Object> cb) {
        getModule().onRequestPermissionsResult(requestCode, permissions, grantResults, cb);
    }

    public void onResume2(LifecycleCallback<Object> cb) {
        getModule().onResume(cb);
    }

    public void onStop2(LifecycleCallback<Object> cb) {
        getModule().onStop(cb);
    }

    public void onNewIntent2(Intent intent, LifecycleCallback<Object> cb) {
        getModule().onNewIntent(intent, cb);
    }

    public boolean dispatchTouchEvent2(MotionEvent event, LifecycleCallback<Boolean> cb) {
        return getModule().dispatchTouchEvent(event, cb);
    }

    public void onSaveInstanceState2(Bundle bundle, LifecycleCallback<Object> cb) {
        getModule().onSaveInstanceState(bundle, cb);
    }

    public void onStart2(LifecycleCallback<Object> cb) {
        getModule().onStart(cb);
    }

    public void onWindowFocusChanged2(boolean hasFocus, LifecycleCallback<Object> cb) {
        getModule().onWindowFocusChanged(hasFocus, cb);
    }

    /**
     * Stores the host weakly; as with setContext, a host that is also an Android Context clears
     * attached.
     */
    public void setHost(ViewHost host) {
        if (host instanceof Context) {
            attached = false;
        }
        this.hostRef = new WeakReference<>(host);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Module classes are named after the app package, e.g. package com.example.game loads
     * com.example.game.StartAct and com.example.game.GameAct.
     */
    public void init() {
        attached = true;
        Context context = AppContext.getContext();
        String packageName = context.getPackageName();
        LifecycleModule m1 = loadModule(packageName + ".StartAct");
        LifecycleModule m2 = loadModule(packageName + ".GameAct");
        // A class that loads but is not a StartModule or GameModule fails with ClassCastException
        // here; one that fails to load becomes null and triggers the RuntimeException below.
        startModule = (StartModule) m1;
        gameModule = (GameModule) m2;
        if (startModule == null || gameModule == null) {
            throw new RuntimeException("");
        }
        // Both listeners send content views and layout ids to the activity, but only the start
        // module's listener can trigger the switch; the game module's onSwitchToGame is empty.
        startModule.setNotifyState(new NotifyListener() {
            @Override public void onContentView(View view) { applyContentView(LifecycleManager.this, view); }
            @Override public void onLayoutId(int id) { setLayoutFor(LifecycleManager.this, id); }
            @Override public void onSwitchToGame() { switchToGameFor(LifecycleManager.this); }
        });
        gameModule.setNotifyState(new NotifyListener() {
            @Override public void onContentView(View view) { applyContentView(LifecycleManager.this, view); }
            @Override public void onLayoutId(int id) { setLayoutFor(LifecycleManager.this, id); }
            @Override public void onSwitchToGame() { }
        });

        // The start module becomes current only after both listeners are wired, and
        // gameModule.preInit runs while the start module is current.
        currentModule = m1;
        gameModule.preInit();
    }
}
