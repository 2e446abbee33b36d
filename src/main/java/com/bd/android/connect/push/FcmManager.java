/*
 * Holds one process-wide push manager that forwards work to two helpers. PushRegistrar2 receives
 * handleNotification, removeNotification, token refreshes and token clearing. PushRegistrar
 * receives topic register, unregister and retry calls. init must run before requireInstance, which
 * throws otherwise. The instance subscribes to the default EventBus, and both the
 * invalid-credentials event and the logout event clear PushRegistrar2's stored tokens.
 */
package com.bd.android.connect.push;

import android.app.Activity;
import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.InvalidCredentialsEvent;
import events.LogoutEvent;

import org.json.JSONObject;

import messaging.FcmEventListener;
import messaging.PushRegisterListener;
import messaging.PushUnregisterListener;
import app.storage.ReportedException;

public class FcmManager {
    private static FcmManager instance;
    private PushRegistrar2 pushHandler = null;
    private PushRegistrar registrar = null;

    private FcmManager(Context appContext) {
        this.pushHandler = new PushRegistrar2(appContext);
        this.registrar = new PushRegistrar(appContext);
        EventBus.getDefault().register(this);
    }

    private void shutdownHandler() {
        this.pushHandler.clearStoredTokens();
    }

    /**
     * Package-level lookup used by PushService; it yields null before init, so callers must check
     * the result.
     */
    static FcmEventListener getListener() {
        FcmManager fcmManager = instance;
        return fcmManager != null ? fcmManager.listener : null;
    }

    public static FcmManager requireInstance() {
        FcmManager fcmManager = instance;
        if (fcmManager != null) {
            return fcmManager;
        }
        throw new ReportedException("FCMManager wasn't initialized");
    }

    /**
     * Creates the instance only on the first call with a non-null context; later calls and null
     * calls do nothing. The application context is kept rather than the one passed in, so the
     * singleton never holds an Activity.
     */
    public static void init(Context appContext) {
        if (instance == null && appContext != null) {
            instance = new FcmManager(appContext.getApplicationContext());
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public void register(String senderId, String token, String appId, String topic, JSONObject connectDestination, PushRegisterListener listener2) {
        this.registrar.registerAsync(listener2, senderId, token, appId, topic, connectDestination);
    }

    public void handleNotification(String appId, PushRegisterListener pushRegisterListener, Activity activity) {
        this.pushHandler.register(appId, pushRegisterListener, activity);
    }

    /**
     * Called by PushService when FCM issues a new token. PushRegistrar2 refreshes first, then
     * PushRegistrar re-arms any register retries that are still flagged.
     */
    void refreshTokens() {
        this.pushHandler.refreshRegistrations();
        this.registrar.retryRegistrations();
    }

    public void removeNotification(String pushAppId) {
        this.pushHandler.saveWebhook(pushAppId);
    }

    /**
     * Runs on the calling thread; see retryUnregistrations for the returned code.
     */
    public int retryPendingUnregistrations() {
        return this.registrar.retryUnregistrations();
    }

    public void unregister(String senderId, String appId, String topic, JSONObject connectDestination, PushUnregisterListener listener2) {
        this.registrar.unregisterAsync(listener2, senderId, topic, appId, connectDestination);
    }

    private FcmEventListener listener = null;

    @Subscribe
    public void onInvalidCredentials(InvalidCredentialsEvent event) {
        shutdownHandler();
    }

    @Subscribe
    public void onLogout(LogoutEvent event) {
        shutdownHandler();
    }
}
