/*
 * Android service host for the observer logic. The static start builds an intent carrying the
 * behavioral-alert flag and, on API 26 and above, the notification and its id. It then starts the
 * service in the foreground, or with startService below 26, and binds when a connection is given.
 * onStartCommand reads the flag back, takes the notification from the intent when none was set
 * statically, calls startForeground, and runs LambadaObserverLogic.start on a new thread.
 * onDestroy destroys the logic, and stop stops the logic, unbinds and stops the service; static
 * fields carry the notification, id and flag between these calls.
 */
package com.lantavia.lambada.service;

import reporting.ErrorReporter;

import app.lambada.DeviceMonitor;

import app.platform.Logger;

import core.AppContext;

import core.AppInitializer;

import app.foreground.ForegroundStartChecker;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

public class LambadaObserverService extends Service {
    private static final String INTENT_KEY_BEHAVIORAL_ALERT_ENABLED = "lambada_intent_behavioral_alert_enabled";
    private static final String INTENT_KEY_NOTIFICATION = "lambada_intent_notification";
    private static final String INTENT_KEY_SERVICE_ID = "lambada_intent_service_id";
    /**
     * Fallback id used when the start intent carries none.
     */
    private static final int NOTIFICATION_ID = 42;
    private final static ErrorReporter crashReporter = ErrorReporter.getInstance();
    private final static Logger logger = Logger.getInstance();
    private final static String tag = logger.tagForClass(LambadaObserverService.class);
    private final IBinder binder = new LocalBinder();
    /**
     * Holds bindService's return value; stop unbinds only when it is true.
     */
    private static Boolean bound = false;
    private static boolean behavioralAlertEnabled;
    private static Notification notification = null;
    private static int serviceId = 0;
    private static final Object lock = new Object();
    private static DeviceMonitor deviceMonitor;

    public class LocalBinder extends Binder {
        public LambadaObserverService getService() {
            return LambadaObserverService.this;
        }
    }

    /**
     * The lock keeps the notification and id updated as a pair, matching the locked read in
     * onStartCommand.
     */
    static void setNotification(final Notification mtNotification, final int mtServiceId) {
        synchronized (lock) {
            notification = mtNotification;
            serviceId = mtServiceId;
        }
    }

    /**
     * The flag written here is overwritten in onStartCommand from the intent extra, which holds
     * the same value.
     */
    static void start(final AppContext appContext, final boolean behavioralAlert, final ServiceConnection connection)
            throws ForegroundServiceStartNotAllowedException {
        logger.debug(tag, "start");

        behavioralAlertEnabled = behavioralAlert;
        deviceMonitor = DeviceMonitor.getInstance();

        final Intent serviceIntent = new Intent(appContext, LambadaObserverService.class);
        serviceIntent.putExtra(INTENT_KEY_BEHAVIORAL_ALERT_ENABLED, behavioralAlert);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //On Oreo and above start as a foreground service
            final Notification mtNotification = notification;
            // Without a static notification, the intent carries none and onStartCommand has
            // nothing to fill in from it.
            if (mtNotification != null) {
                serviceIntent.putExtra(INTENT_KEY_NOTIFICATION, mtNotification);
                serviceIntent.putExtra(INTENT_KEY_SERVICE_ID, serviceId);
            }

            // On API 31 and above the platform can refuse this with
            // ForegroundServiceStartNotAllowedException, which propagates to ObserverController so
            // it can fall back to the worker.
            ContextCompat.startForegroundService(appContext, serviceIntent);
        } else {
            appContext.startService(serviceIntent);
        }

        if (connection != null) {
            bound = appContext.bindService(serviceIntent, connection, BIND_ABOVE_CLIENT);
        }
    }

    /**
     * Runs inside the lock from onStartCommand. A missing notification is reported and the service
     * continues without foreground state. API 34 and above pass the special-use type. On API 31
     * and above, a start refusal is reported; any other failure is rethrown.
     */
    private void startForegroundNotification() {
        final Notification mtNotification = notification;
        if (mtNotification == null) {
            crashReporter.report(new Exception(LambadaObserverService.class.getSimpleName() + ".startForegroundNotification called before setting a notification"));
            return;
        }

        final int mServiceId = serviceId;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(mServiceId, mtNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(mServiceId, mtNotification);
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ForegroundStartChecker.isStartNotAllowed(e)) {
                crashReporter.report(e);
            } else {
                throw e;
            }
        }
    }

    private void startLogic() {
        //Run service start logic in worker thread
        new Thread() {
            @Override
            public void run() {
                final AppContext appContext = AppContext.requireInstance();
                // Each start command spawns a new thread, so LambadaObserverLogic.start runs again
                // on every command; it uses the flag stored by onStartCommand.
                LambadaObserverLogic.getInstance(appContext).start(behavioralAlertEnabled);
            }
        }.start();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        logger.debug(tag, "onBind");

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger.debug(tag, "onCreate");

        //Make sure the application is initialized
        AppInitializer.initialize(this);
    }

    /**
     *
     * @param intent the start intent
     * @param flags additional data about this start request (e.g. START_FLAG_REDELIVERY, START_FLAG_RETRY)
     * @param startId unique integer representing a specific request to start
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        logger.debug(tag, "onStartCommand");

        // A missing extra defaults to true.
        behavioralAlertEnabled = intent.getBooleanExtra(INTENT_KEY_BEHAVIORAL_ALERT_ENABLED, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            synchronized (lock) {
                // A statically set notification takes priority; the intent's copy fills in only
                // when none was set, and the id then defaults to 42.
                if (notification == null) {
                    notification = intent.getParcelableExtra(INTENT_KEY_NOTIFICATION);
                    serviceId = intent.getIntExtra(INTENT_KEY_SERVICE_ID, NOTIFICATION_ID);
                }

                startForegroundNotification();
            }
        }

        startLogic();

        // Asks the system to recreate the service after it is killed and to deliver the last
        // intent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logger.debug(tag, "onDestroy");

        final AppContext appContext = AppContext.requireInstance();
        LambadaObserverLogic.getInstance(appContext).destroy();
    }

    /**
     * Reached through the bound service instance. The logic is stopped first, and the finally
     * block still unbinds and stops the service if that throws. Unbinding a connection the system
     * does not know raises IllegalArgumentException, which is reported instead of rethrown.
     */
    void stop(final AppContext appContext, final ServiceConnection connection) {
        logger.debug(tag, "stop");

        try {
            LambadaObserverLogic.getInstance(appContext).stop();
        } finally {
            if (connection != null) {
                if (bound) {
                    try {
                        appContext.unbindService(connection);
                    } catch (IllegalArgumentException e) {
                        crashReporter.report(e);
                    }
                }
            }

            Intent intent = new Intent(appContext, LambadaObserverService.class);
            // Passing true also removes the foreground notification.
            stopForeground(true);
            stopService(intent);
            stopSelf();
        }
    }
}
