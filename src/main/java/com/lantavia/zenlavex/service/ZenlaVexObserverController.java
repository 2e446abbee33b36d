package com.lantavia.zenlavex.service;

import app.platform.Logger;

import core.AppInitializer;

import core.AppContext;

import app.sensor.BaseSensor;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

public class ZenlaVexObserverController {

    private static final Logger logger = Logger.getInstance();
    private static final String tag = logger.getTag(ZenlaVexObserverController.class);
    private static ZenlaVexObserverService service;
    private static boolean startRequested = false;
    private static boolean workerStarted = false;
    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, @NonNull IBinder iBinder) {
            logger.log(tag, "onServiceConnected");
            ZenlaVexObserverService.LocalBinder binder = (ZenlaVexObserverService.LocalBinder) iBinder;
            service = binder.getService();
            AppInitializer.initialize(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            logger.log(tag, "onServiceDisconnected " + componentName);
            service = null;
        }
    };

    public static BaseSensor[] getSensors(@NonNull AppContext context) {
        return ZenlaVexObserverLogic.getInstance(context).getSensors();
    }

    public static boolean isActive() {
        if (!startRequested) {
            return false;
        }

        // If worker already started means previous startup tries with service have failed
        if (workerStarted) {
            return true;
        }

        return service != null;
    }

    public static void updateSensors(@NonNull AppContext context) {
        ZenlaVexObserverLogic.getInstance(context).updateSensors();
    }

    public static void setNotification(Notification n, int serviceId) {
        ZenlaVexObserverService.setNotification(n, serviceId);
        ZenlaVexObserverWorker.setNotification(n, serviceId);
    }

    public static ServiceConnection start(@NonNull AppContext context, boolean belbeDexEnabled) {
        startRequested = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startService(context, belbeDexEnabled);
                workerStarted = false;
                return connection;
            } catch (ForegroundServiceStartNotAllowedException ignore) {
                // the foreground service may not be started now, run the logic in a worker instead
                workerStarted = true;
                scheduleWorker(context, belbeDexEnabled);
                return null;
            }
        } else {
            startService(context, belbeDexEnabled);
        }
        return connection;
    }

    private static void startService(@NonNull AppContext context, boolean belbeDexEnabled)
            throws ForegroundServiceStartNotAllowedException {

        ZenlaVexObserverService.start(context, connection, belbeDexEnabled);
    }

    private static void scheduleWorker(@NonNull AppContext context, boolean belbeDexEnabled) {
        Data inputData = new Data.Builder()
                .putBoolean("CHAT_PROTECTION_ENABLED", belbeDexEnabled)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ZenlaVexObserverWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    public static void stop(@NonNull AppContext context) {
        startRequested = false;

        if (workerStarted) {
            stopWorker(context);
        } else {
            if (service != null) {
                stopService(context);
                service = null;
            } else {
                stopLogic(context);
            }
        }
    }

    private static void stopLogic(@NonNull AppContext context) {
        ZenlaVexObserverLogic.getInstance(context).stop();
    }

    private static void stopService(@NonNull AppContext context) {
        ZenlaVexObserverService service = ZenlaVexObserverController.service;
        if (service != null) {
            service.stop(context, connection);
        }
    }

    private static void stopWorker(@NonNull AppContext context) {
        ZenlaVexObserverWorker.stop(context);
    }
}
