/*
 * Public entry point that runs the observer either as a bound foreground service or as an
 * expedited worker. On API 31 and above, start tries the service first and enqueues a one-time
 * worker if the platform refuses the foreground start; below 31 it always uses the service. Static
 * flags record whether start was called and which path was taken, and stop follows the same path
 * to shut down. The shared connection stores the bound service on connect and clears it on
 * disconnect, and isRunning relies on that for the service path.
 */
package com.lantavia.lambada.service;

import app.monitor.BaseMonitor;

import core.AppContext;

import app.platform.Logger;

import core.AppInitializer;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.util.UUID;

public class ObserverController {
    private final static Logger logger = Logger.getInstance();
    private final static String tag = logger.tagForClass(ObserverController.class);

    private static LambadaObserverService service;
    private static boolean started = false;
    private static boolean usingWorker = false;
    private static UUID workRequestId;

    /**
     * A single connection object serves every bind and unbind; the binder is cast to the service's
     * LocalBinder.
     */
    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            logger.debug(tag, "onServiceConnected");

            ObserverController.service = ((LambadaObserverService.LocalBinder) service).getService();

            if (ObserverController.service != null) {
                //Make sure the application is initialized
                AppInitializer.initialize(ObserverController.service);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            logger.debug(tag, "onServiceDisconnected " + className);

            service = null;
        }
    };

    public static BaseMonitor[] getSensors(final AppContext appContext) {
        return LambadaObserverLogic.getInstance(appContext).getSensorArray();
    }

    /**
     * On the service path, being started but not yet connected, or already disconnected, reports
     * not running; on the worker path, it reports running as soon as the request was enqueued.
     */
    public static boolean isRunning() {
        if (!started) {
            return false;
        }

        if (usingWorker) {
            //Lambada is running as Worker
            return true;
        }

        //Lambada is running as Service
        return service != null;
    }

    public static void runSensors(final AppContext appContext) {
        LambadaObserverLogic.getInstance(appContext).startSensors();
    }

    /**
     * Set foreground notification and notification identifier.
     * Notification is used to start Lambada as a foreground service for API level >= 26.
     * Notification identifier is used to start Lambada as a foreground worker for API level >= 31.
     *
     * @param notification the notification to be used as foreground when starting Lambada.
     * @param notificationId the notification identifier.
     */
    public static void setNotification(final Notification notification, final int notificationId) {
        // Both hosts receive the same pair, so whichever path start takes has a notification
        // ready.
        LambadaObserverWorker.setNotification(notification, notificationId);
        LambadaObserverService.setNotification(notification, notificationId);
    }

    /**
     * @param behavioralAlertEnabled enable receiving behavioral events.
     * @return a non-null serviceConnection if Lambada started as a service,
     *         null otherwise
     */
    public static ServiceConnection start(final AppContext appContext, final boolean behavioralAlertEnabled) {
        started = true;

        logger.debug(tag, "start");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                ObserverController.startService(appContext, behavioralAlertEnabled);
                usingWorker = false;
                return connection;
            } catch (ForegroundServiceStartNotAllowedException e) {
                // The flag is set before enqueuing, so a later stop takes the worker path.
                usingWorker = true;
                ObserverController.enqueueWorker(appContext, behavioralAlertEnabled);
            }
        } else {
            ObserverController.startService(appContext, behavioralAlertEnabled);
            return connection;
        }
        return null;
    }

    private static void startService(final AppContext appContext, final boolean behavioralAlertEnabled)
            throws ForegroundServiceStartNotAllowedException {
        LambadaObserverService.start(appContext, behavioralAlertEnabled, connection);
    }

    private static void enqueueWorker(final AppContext appContext, final boolean behavioralAlertEnabled) {
        final Data inputData = new Data.Builder()
                .putBoolean(LambadaObserverWorker.BEHAVIOR_ALERTS_ENABLED, behavioralAlertEnabled)
                .build();

        // Asks for expedited execution; when expedited quota is exhausted, the request runs as
        // ordinary work.
        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LambadaObserverWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(appContext).enqueue(workRequest);
        // The id is kept so that stopWorker can cancel this exact request.
        workRequestId = workRequest.getId();
    }

    public static void stop(final AppContext appContext) {
        started = false;

        logger.debug(tag, "stop");

        if (usingWorker) {
            stopWorker(appContext);
        } else {
            // Without a connected service only the logic is stopped, because there is no service
            // instance to call stop on.
            if (service != null) {
                stopService(appContext);

                service = null;
            } else {
                stopLogic(appContext);
            }
        }
    }

    private static void stopLogic(final AppContext appContext) {
        LambadaObserverLogic.getInstance(appContext).stop();
    }

    private static void stopService(final AppContext appContext) {
        if (service != null) {
            service.stop(appContext, connection);
        }
    }

    /**
     * Cancels the request by id when one was recorded, then stops the shared logic in either case.
     */
    private static void stopWorker(final AppContext appContext) {
        if (workRequestId != null) {
            WorkManager.getInstance(appContext).cancelWorkById(workRequestId);
            workRequestId = null;
        }
        LambadaObserverWorker.stop(appContext);
    }
}
