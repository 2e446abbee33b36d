/*
 * An accessibility service that passes each event it receives to a static, process-wide set of
 * listeners. Listeners can register before the service connects. onServiceConnected initializes
 * every listener already registered. A listener added later is initialized on the first event
 * after it is added, and onDestroy notifies each listener. A static helper reads the secure
 * enabled-services setting to report whether this service is switched on.
 */
package com.bd.android.shared.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import java.util.concurrent.CopyOnWriteArraySet;

import app.storage.BdUtils;

import listeners.AccessibilityListener;

public class BdAccessibilityService extends AccessibilityService {
    private final static String TAG = BdAccessibilityService.class.getSimpleName();
    private final String[] browserPackages = {"com.android.chrome", "com.opera.browser" , "com.sec.android.app.sbrowser" };
    /**
     * Iteration works on a snapshot, so registering or unregistering while events are dispatched
     * is allowed and cannot throw ConcurrentModificationException. An equal listener is held only
     * once.
     */
    private static CopyOnWriteArraySet<AccessibilityListener> listeners = new CopyOnWriteArraySet<>();


    public static boolean isServiceEnabled(Context context) {
        String prefString = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        // A null or empty setting means no service is enabled.
        if(TextUtils.isEmpty(prefString)){
            BdUtils.logInfo(TAG, "settingValue for ENABLED_ACCESSIBILITY_SERVICES is null or empty");
            return false;
        }
        // The setting holds component names separated by colons.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(prefString);
        for (String accessibilityService : splitter) {
            BdUtils.logInfo(TAG, "---- > accessibilityService :: " + accessibilityService);
            // The match is by substring: an entry such as "<this package>/<class
            // path>.BdAccessibilityService" passes only if it contains both the package name and
            // the simple class name.
            if (accessibilityService.contains(context.getPackageName())
                    && accessibilityService.contains(BdAccessibilityService.class.getSimpleName())) {
                BdUtils.logInfo(TAG, "We've found the correct setting - accessibility is switched on!");
                return true;
            }
        }
        return false;
    }


    public static void registerListener(AccessibilityListener listener) {
        listeners.add(listener);
        BdUtils.logInfo(TAG, "registerListener() listeners size = "+listeners.size());
    }

    public static void unregisterListener(AccessibilityListener listener) {
        listeners.remove(listener);
        BdUtils.logInfo(TAG, "unregisterListener() listeners size = "+listeners.size());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        BdUtils.logInfo(TAG, "onAccessibilityEvent() listeners size = "+listeners.size());
        for (AccessibilityListener listener : listeners) {
            // Lazy initialization covers listeners registered after onServiceConnected already
            // ran.
            if( !listener.isInitialized() ) {
                    listener.initialize(this);
            }
            listener.handleEvent(event);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BdUtils.logInfo(TAG, "onDestroy()");
        for (AccessibilityListener listener : listeners) {
            // Listeners are only notified here. They stay in the static set after the service is
            // destroyed.
            listener.onDestroy();
        }
    }

    @Override
    public void onInterrupt() {
        BdUtils.logInfo(TAG, "onInterrupt()");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        BdUtils.logInfo(TAG, "onServiceConnected() listeners size = "+listeners.size());
        for (AccessibilityListener listener : listeners) {
            listener.initialize(this);
        }
    }



}
