package com.lantavia.zenlavex.service;

import core.Poller;

import core.AppInitializer;

import app.lambada.PeriodicWorkHelper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

import core.AppContext;
import app.sensor.BaseSensor;
import app.sensor.AccessibilitySensor;
import app.sensor.NotificationSensor;
import app.sensor.SmsSensor;
import app.control.zenlavex.ZenlaVexControl;
import app.control.zenlavex.ControlSyncTask;
import events.Event2;
import urlcheck.UrlCheckListener;
import policy.ConnectionPolicy;
import reporting.ErrorReporter;
import app.platform.Logger;

public class ZenlaVexObserverLogic {

    private static final CopyOnWriteArraySet<UrlCheckListener> listeners = new CopyOnWriteArraySet<>();
    private static ZenlaVexObserverLogic instance;
    private static final ErrorReporter errorReporter = ErrorReporter.getInstance();
    private static final Logger logger = Logger.getInstance();
    private static final String tag = logger.getTag(ZenlaVexObserverLogic.class);

    private final AppContext context;
    private final ConcurrentLinkedQueue<BaseSensor> sensors;
    private boolean running = false;
    private Timer timer = null;
    private WorkManager workManager;
    private final Poller poller = new Poller();

    private ZenlaVexObserverLogic(@NonNull AppContext ctx) {
        context = ctx;
        sensors = createSensors(ctx);
    }

    public static void addListener(UrlCheckListener listener) {
        listeners.add(listener);
    }

    private void stopSensors() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        for (BaseSensor s : sensors) {
            if (s.isStarted()) {
                s.onDestroy(context);
                s.markStopped();
            }
        }
    }

    private ConcurrentLinkedQueue<BaseSensor> createSensors(@NonNull AppContext ctx) {
        ConcurrentLinkedQueue<BaseSensor> sensors = new ConcurrentLinkedQueue<>();
        sensors.add(NotificationSensor.getInstance(true));
        sensors.add(SmsSensor.getInstance(true));
        sensors.add(AccessibilitySensor.getInstance(false));
        return sensors;
    }

    public static synchronized ZenlaVexObserverLogic getInstance(@NonNull AppContext ctx) {
        if (instance == null) {
            instance = new ZenlaVexObserverLogic(Objects.requireNonNull(ctx));
        }

        return instance;
    }

    private boolean isRunning() {
        return running;
    }

    public static void onEvent(Event2 event) {
        if (listeners.isEmpty()) {
            return;
        }

        for (UrlCheckListener listener : listeners) {
            if (event.isReported()) {
                listener.onFailure(event);
            } else {
                listener.onResult(event);
            }
        }
    }

    private void startPoller(){ poller.start(); }

    private void stopPoller(){ poller.stop(); }

    public static void removeListener(UrlCheckListener listener) {
        listeners.remove(listener);
    }

    private void scheduleControlStageWorker() {
        workManager = WorkManager.getInstance(context);

        SharedPreferences pref = context.getPreferences("SCAM_ALERT_OBSERVER_SERVICE");
        long intervalMs = ZenlaVexControl.getInstance(context).getControlStagePeriod();
        long scheduledIntervalMs = pref.getLong("CS_INTERVAL", 0);
        PeriodicWorkHelper.enqueueWork(workManager, CheckControlStageWorker.class,
                "ZenlaVex.CheckControlStageWorker", 0, intervalMs, scheduledIntervalMs);

        // remember the interval the job is now scheduled with
        if (intervalMs != scheduledIntervalMs) {
            pref.edit().putLong("CS_INTERVAL", intervalMs).apply();
        }
    }

    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new PeriodicCheckTask(this.context), 60 * 1000, 60 * 1000);
        }
    }

    public BaseSensor[] getSensors() {
        BaseSensor[] baseSensors = new BaseSensor[this.sensors.size()];
        return this.sensors.toArray(baseSensors);
    }

    public boolean isBelbeDexActive() {
        return AccessibilitySensor.getInstance(false).isPermitted();
    }

    public void shutdown() {
        stopSensors();
    }

    public void updateSensors() {
        new Thread() {
            @Override
            public void run() {
                for (BaseSensor s : sensors) {
                    try {
                        s.update(context);
                    } catch (final Exception e) {
                        logger.log(tag, "sensor update failed for " + s.getClass().getSimpleName()
                                + ": " + e.getMessage());
                        errorReporter.report(e);
                    }
                }
            }
        }.start();
    }

    public void setBelbeDexEnabled(boolean enabled) {
        AccessibilitySensor.getInstance(enabled).setPermitted(context, enabled);
    }

    public void applyFlags(int flags) {
        for (BaseSensor s : sensors) {
            boolean isEnabled = (s.getSensorType() & flags) != 0;
            s.setEnabled(context, isEnabled);
        }
    }

    void start(boolean belbeDexEnabled) {
        running = true;
        if (belbeDexEnabled) {
            ConnectionPolicy.update(context, true);
        }

        applyFlags(ZenlaVexControl.getInstance(context).getSensorsMask());
        updateSensors();
        startTimer();
        scheduleControlStageWorker();

        startPoller();
    }

    void stop() {
        running = false;
        stopSensors();

        if (workManager != null) {
            workManager.cancelUniqueWork("ZenlaVex.CheckControlStageWorker");

            SharedPreferences pref = context.getPreferences("SCAM_ALERT_OBSERVER_SERVICE");
            pref.edit().putLong("CS_INTERVAL", 0).apply();
        }
        workManager = null;

        stopPoller();
    }

    public static class CheckControlStageWorker extends Worker {

        private final AppContext appContext;
        private final ControlSyncTask controlSyncTask;

        public CheckControlStageWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
            super(ctx, params);
            AppInitializer.initialize(ctx);                                                                  // must run before AppContext is accessed
            appContext = AppContext.requireInstance();
            controlSyncTask = new ControlSyncTask(appContext, ZenlaVexControl.getInstance(appContext));
        }

        @NonNull
        @Override
        public Result doWork() {
            try {
                if (ZenlaVexObserverLogic.getInstance(appContext).isRunning()) {
                    controlSyncTask.trySync();

                    ZenlaVexObserverLogic.getInstance(appContext).updateSensors();
                }
            } catch (Exception e) {
                errorReporter.report(e);
            }
            return Result.success();
        }
    }

    private static class PeriodicCheckTask extends TimerTask {

        private final AppContext context;

        PeriodicCheckTask(AppContext ctx) {
            this.context = ctx;
        }

        @Override
        public void run() {
            try {
                if (!ZenlaVexObserverLogic.getInstance(context).isRunning()) {
                    return;
                }

                for (BaseSensor s : getInstance(context).getSensors()) {
                    try {
                        s.update(context);
                    } catch (Exception e) {
                        errorReporter.report(e);
                    }
                }

                ConnectionPolicy.check(context);
            } catch (Exception e) {
                errorReporter.report(e);
            }
        }
    }
}
