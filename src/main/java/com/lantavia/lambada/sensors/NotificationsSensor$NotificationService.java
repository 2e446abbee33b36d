/*
 * Receives the platform's notification callbacks and fans them out to registered
 * NotificationListener objects. The state is static: a connected flag, set in onListenerConnected
 * and cleared in onListenerDisconnected, and a copy-on-write listener set. Because the set is
 * static, listeners added before the system binds the service are kept and receive onConnected
 * once it does. Posted and removed notifications are converted with NotificationData.from, passing
 * 1 for posted and 0 for removed. They are delivered only while connected and only to listeners
 * whose isInitialized returns true.
 */
package com.lantavia.lambada.sensors;

import core.AppInitializer;

import app.platform.Logger;

import notifications.NotificationData;

import app.notification.NotificationListener;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.CopyOnWriteArraySet;

public class NotificationsSensor$NotificationService extends NotificationListenerService {
    private static NotificationsSensor$NotificationService instance;
    private final Logger logger;
    private final String tag;

    private static boolean connected = false;
    private static final Object lock = new Object();
    /**
     * Iteration works on a snapshot, so adding or removing a listener during a dispatch loop does
     * not throw, and adding the same listener twice keeps one entry.
     */
    private static final CopyOnWriteArraySet<NotificationListener> listeners = new CopyOnWriteArraySet<>();

    public static NotificationsSensor$NotificationService getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new NotificationsSensor$NotificationService();
            }
        }

        return instance;
    }

    /**
     * A listener added after the connection already happened missed the loop in
     * onListenerConnected, so it is told onConnected here instead.
     */
    public void addListener(final NotificationListener listener) {
        if (connected) {
            listener.onConnected();
        }

        listeners.add(listener);

        logger.debug(tag, "registerListener() listeners size = " + listeners.size());
    }

    public void removeListener(final NotificationListener listener) {
        listeners.remove(listener);

        logger.debug(tag, "unregisterListener() listeners size = " + listeners.size());
    }

    /**
     * The system instantiates the service through this public no-argument constructor, and every
     * construction replaces the static instance under the lock.
     */
    public NotificationsSensor$NotificationService() {
        synchronized (lock) {
            instance = this;
            logger = Logger.getInstance();
            tag = logger.tagFor(this);
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        logger.debug(tag, "onListenerConnected() listeners size = " + listeners.size());

        //Make sure the application is initialized
        AppInitializer.initialize(this);

        // The flag is set before the loop, so callbacks and addListener calls that follow treat
        // the service as connected.
        connected = true;

        for (NotificationListener listener: listeners) {
            listener.onConnected();
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();

        logger.debug(tag, "onListenerDisconnected() listeners size = " + listeners.size());

        connected = false;

        for (NotificationListener listener: listeners) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (connected) {
            // A null conversion drops the notification for every listener.
            final NotificationData notificationData = NotificationData.from(this, sbn, 1);
            if (notificationData == null) {
                return;
            }

            for (NotificationListener listener : listeners) {
                if (listener.isInitialized()) {
                    listener.onPosted(notificationData);
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (connected) {
            for (NotificationListener listener : listeners) {
                // The conversion runs once per listener, and a null result returns from the whole
                // callback, so the remaining listeners are skipped as well; with no listeners,
                // from is never called.
                final NotificationData notificationData = NotificationData.from(this, sbn, 0);
                if (notificationData == null) {
                    return;
                }

                if (listener.isInitialized()) {
                    listener.onRemoved(notificationData);
                }
            }
        }
    }
}
