package com.lantavia.applock.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.applock3.AppLockEngine;
import app.engine.LockView;
import lockscreen.LockContainer;

/**
 * The lock screen shown in an activity of its own (EmptyActivity) started over the locked app.
 */
public class HybridController implements LockView {

    private static HybridController instance;

    private final AppLockEngine engine;
    private AppLockScreen lockScreen;
    private EmptyActivity activity;
    private boolean showing;

    private HybridController(AppLockEngine engine) {
        this.engine = engine;
    }

    public static synchronized void init(AppLockEngine engine) {
        if (instance == null || instance.engine != engine) {
            instance = new HybridController(engine);
        }
    }

    public static synchronized HybridController getInstance() {
        return instance;
    }

    @Override
    public void show(Context context) {
        if (lockScreen == null) {
            lockScreen = new AppLockScreen(context.getApplicationContext(), engine);
        }
        showing = true;
        Intent intent = new Intent(context, EmptyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    public void hide(Context context) {
        showing = false;
        if (activity != null) {
            activity.finish();
            activity = null;
        }
    }

    /** Drops the screen and any activity still open. */
    public void reset() {
        hide(null);
        lockScreen = null;
    }

    /**
     * Holds the lock screen while the hybrid engine shows it; finishes at once when nothing is to
     * be shown.
     */
    public static class EmptyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            HybridController controller = getInstance();
            if (controller == null || !controller.showing || controller.lockScreen == null) {
                finish();
                return;
            }
            controller.activity = this;
            setContentView(new LockContainer(this, controller.lockScreen, true));
            controller.engine.onViewAttached2();
        }

        @Override
        protected void onDestroy() {
            HybridController controller = getInstance();
            if (controller != null && controller.activity == this) {
                controller.activity = null;
            }
            super.onDestroy();
        }
    }
}
