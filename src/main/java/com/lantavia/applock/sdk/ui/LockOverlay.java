package com.lantavia.applock.sdk.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import app.engine.LockView;
import lockscreen.LockContainer;

/**
 * The lock screen drawn as a window over other apps (needs the draw-over-other-apps permission).
 * A focusable overlay takes the keys; a touchable one takes the touches; an active one is where
 * the PIN is typed.
 */
public class LockOverlay implements LockView {

    /** Set when the user dismissed the lock screen; the engine then shows no new lock. */
    public static volatile boolean dismissedGlobally = false;

    private final boolean focusable;
    private final boolean touchable;
    private final boolean active;
    private final AppLockScreen lockScreen;
    private LockContainer container;

    public LockOverlay(boolean focusable, boolean touchable, boolean active, AppLockScreen lockScreen) {
        this.focusable = focusable;
        this.touchable = touchable;
        this.active = active;
        this.lockScreen = lockScreen;
    }

    @Override
    public synchronized void show(Context context) {
        if (container != null) return;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (!focusable) flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (!touchable && !focusable) flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type, flags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        container = new LockContainer(context, lockScreen, active);
        try {
            wm.addView(container, params);
        } catch (RuntimeException e) {
            container = null;
        }
    }

    @Override
    public synchronized void hide(Context context) {
        if (container == null) return;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        try {
            if (wm != null) wm.removeView(container);
        } catch (RuntimeException e) {
            // already gone
        }
        container = null;
    }
}
