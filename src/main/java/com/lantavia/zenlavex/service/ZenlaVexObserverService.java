package com.lantavia.zenlavex.service;

import reporting.ErrorReporter;

import app.platform.Logger;

import compat.ServiceErrors;

import core.AppContext;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import core.AppInitializer;

public class ZenlaVexObserverService extends Service {

    private static final Logger logger = Logger.getInstance();
    private static final String tag = logger.getTag(ZenlaVexObserverService.class);

    private final IBinder binder = new LocalBinder();

    private static Notification notification = null;
    private static int serviceId = 0;
    private static Boolean bound = false;
    private final ErrorReporter crashReporter = ErrorReporter.getInstance();
    private static boolean belbeDexEnabled = true;
    private static final Object lock = new Object();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        AppInitializer.initialize(this);
        return this.binder;
    }

    public class LocalBinder extends Binder {
        public ZenlaVexObserverService getService() {
            return ZenlaVexObserverService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.initialize(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppInitializer.initialize(this);
        ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        belbeDexEnabled = intent.getBooleanExtra("scam_alert_intent_chat_protection_enabled", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            synchronized (lock) {
                if (notification == null) {
                    notification = intent.getParcelableExtra("scam_alert_intent_notification");
                    serviceId = intent.getIntExtra("scam_alert_intent_service_id", 42);
                }

                startForegroundNotification();
            }
        }

        ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).start(belbeDexEnabled);

        return START_REDELIVER_INTENT;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForegroundNotification() {
        Notification n = notification;
        if (n == null) {
            crashReporter.report(new Exception(ZenlaVexObserverService.class.getSimpleName()
                    + ".startForegroundNotification called before setting a notification"));
            return;
        }

        int id = serviceId;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(id, n);
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ServiceErrors.isStartNotAllowed(e)) {
                ErrorReporter.getInstance().report(e);
            } else {
                throw e;
            }
        }
    }

    static void setNotification(Notification n, int id) {
        synchronized (lock) {
            notification = n;
            serviceId = id;
        }
    }

    static void start(@NonNull AppContext context, ServiceConnection connection, boolean belbeDexEnabled)
            throws ForegroundServiceStartNotAllowedException {

        ZenlaVexObserverService.belbeDexEnabled = belbeDexEnabled;
        Intent intent = new Intent(context, ZenlaVexObserverService.class);
        intent.putExtra("scam_alert_intent_chat_protection_enabled", belbeDexEnabled);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notification != null) {
                intent.putExtra("scam_alert_intent_notification", notification);
                intent.putExtra("scam_alert_intent_service_id", serviceId);
            }
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }

        if (connection != null) {
            bound = context.bindService(intent, connection, Context.BIND_ABOVE_CLIENT);
        }
    }

    void stop(@NonNull AppContext context, ServiceConnection connection) {
        ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).stop();

        if (connection != null && bound) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                crashReporter.report(e);
            }
        }

        Intent intent = new Intent(context, ZenlaVexObserverService.class);
        stopForeground(true);
        stopService(intent);
        stopSelf();
    }
}
