/*
 * Central coordinator shared by the service and worker start paths: a singleton that owns a fixed
 * queue of monitors and acts as their MonitorListener. start binds the scanner client, reports
 * init, refreshes every monitor on a background thread, enqueues two unique periodic WorkManager
 * jobs, starts a ten-second refresh timer and starts the state manager. Events from any monitor go
 * to a lazily created EventProcessor and then to EventListeners. The workers and the timer task
 * act only while the running flag is set, and stop clears it, releases the monitors, cancels the
 * jobs and resets the stored intervals.
 */
package com.lantavia.lambada.service;

import app.monitor.BaseMonitor;
import app.monitor.AccessibilityServiceMonitor;
import app.monitor.AccessibilityFeatureController;
import app.monitor.AppInstallSensor;
import app.monitor.BatteryOptimizationSensor;
import app.monitor.BatteryStateSensor;
import app.monitor.CameraSensor;
import app.monitor.ConnectivitySensor;
import app.monitor.DefaultBrowserSensor;
import app.monitor.DefaultInputSensor;
import app.monitor.DefaultLauncherSensor;
import app.monitor.DefaultPhoneSensor;
import app.monitor.DefaultSmsSensor;
import app.monitor.DeviceAdminSensor;
import app.monitor.DeviceOwnerSensor;
import app.monitor.FalxScanMonitor;
import app.monitor.FileSystemMonitor;
import app.monitor.LanguageSensor;
import app.monitor.LambadaInitMonitor;
import app.monitor.NotificationAccessMonitor;
import app.monitor.NotificationMonitor;
import app.monitor.PackageChangeSensor;
import app.monitor.PermissionAppSensor;
import app.monitor.PlayProtectSensor;
import app.monitor.ScreenStateSensor;
import app.monitor.SettingsStateMonitor;
import app.monitor.SmsSensor;
import app.monitor.TimeSensor;
import app.monitor.UserProfileSensor;
import app.monitor.UsbSensor;

import core.AppInitializer;
import app.core.StateManager;

import reporting.ErrorReporter;

import app.platform.Logger;

import sensor.Sensor;

import apps.InstalledApp;

import cloud.dalvetec.BxCacheWiper;
import cloud.dalvetec.RetryAfterException;

import core.AppContext;

import app.lambada.PeriodicWorkHelper;

import app.lambada.control.LambadaControl;

import app.policy.ControlStageConfig;

import event.Event2;
import event.EventListener;
import event.EventProcessor;

import com.lantavia.lambada.scanner.falx.FalxClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lantavia.lambada.sensors.DeviceBootSensor;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public class LambadaObserverLogic implements BaseMonitor.MonitorListener {
    /**
     * Preference file name; the two keys below hold the periods last passed to the work scheduler,
     * which the next scheduleWorkers call passes along as the previous interval.
     */
    private static final String LAMBADA_OBSERVER_SERVICE = "LAMBADA_OBSERVER_SERVICE";
    private static final String SEND_EVENTS_INTERVAL = "SEND_EVENTS_INTERVAL";
    private static final String CS_INTERVAL = "CS_INTERVAL";
    private final ErrorReporter crashReporter = ErrorReporter.getInstance();
    private final Logger logger = Logger.getInstance();
    private final String tag = logger.tagFor(this);
    private final AppContext appContext;
    /**
     * Filled once in the constructor and never replaced; a concurrent queue, because the refresh
     * thread, the timer thread and getSensorArray all iterate it.
     */
    private final ConcurrentLinkedQueue<BaseMonitor> sensors;
    private final SensorProvider sensorProvider;
    /**
     * Gates the periodic task and both workers; start sets it and stop clears it.
     */
    private boolean running = false;
    private final Set<EventListener> listeners = new CopyOnWriteArraySet<>();
    private static LambadaObserverLogic instance;
    private WorkManager workManager;

    private Timer timer = null;
    private EventProcessor eventProcessor;
    private final StateManager stateManager = new StateManager();
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    /**
     * sensorProvider must be assigned before createSensors runs, because createSensors asks it for
     * extra monitors.
     */
    private LambadaObserverLogic(final AppContext appContext) {
        this.appContext = appContext;
        this.sensorProvider = SensorProvider.getInstance(appContext);
        this.sensors = createSensors(appContext);
    }

    /**
     * Shared by destroy and stop. Only monitors reporting isCreated get onStateChanged followed by
     * markDestroyed. The timer is nulled after cancel so that a later startTimer builds a fresh
     * one.
     */
    private void release() {
        logger.debug(tag, "cleanup");

        FalxClient.getInstance().unbind(appContext);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        for (final BaseMonitor monitor : sensors) {
            if (monitor.isCreated()) {
                monitor.onStateChanged(appContext);

                monitor.markDestroyed();
            }
        }
    }

    /**
     * Insertion order is the refresh order. The built-in entries are singletons. Extra monitors
     * from SensorProvider are appended only when the returned list is non-null and non-empty; the
     * provider shown returns null, so none are added.
     */
    private ConcurrentLinkedQueue<BaseMonitor> createSensors(final AppContext appContext) {
        final ConcurrentLinkedQueue<BaseMonitor> result = new ConcurrentLinkedQueue<>();

        result.add(NotificationMonitor.getInstance());
        result.add(SmsSensor.getInstance());
        result.add(AccessibilityFeatureController.getInstance(appContext));
        result.add(AppInstallSensor.getInstance());
        result.add(ScreenStateSensor.getInstance());
        result.add(ConnectivitySensor.getInstance());
        result.add(UsbSensor.getInstance());
        result.add(SettingsStateMonitor.getInstance());
        result.add(PlayProtectSensor.getInstance());
        result.add(DeviceBootSensor.getInstance());
        result.add(FileSystemMonitor.getInstance());
        result.add(CameraSensor.getInstance());
        result.add(BatteryStateSensor.getInstance());
        result.add(PackageChangeSensor.getInstance());
        result.add(PermissionAppSensor.getInstance());
        result.add(TimeSensor.getInstance());
        result.add(FalxScanMonitor.getInstance());
        result.add(LanguageSensor.getInstance());
        result.add(AccessibilityServiceMonitor.getInstance());
        result.add(NotificationAccessMonitor.getInstance());
        result.add(DefaultLauncherSensor.getInstance());
        result.add(DefaultSmsSensor.getInstance());
        result.add(DefaultInputSensor.getInstance());
        result.add(DefaultPhoneSensor.getInstance());
        result.add(DefaultBrowserSensor.getInstance());
        result.add(DeviceAdminSensor.getInstance());
        result.add(UserProfileSensor.getInstance());
        result.add(DeviceOwnerSensor.getInstance());
        result.add(BatteryOptimizationSensor.getInstance());

        final List<BaseMonitor> customSensors = sensorProvider.getSensors(this);
        if (customSensors != null && !customSensors.isEmpty()) {
            result.addAll(customSensors);
        }

        // Every monitor, built-in or extra, reports its events and app info back to this object.
        for (final BaseMonitor sensor : result) {
            sensor.setListener(this);
        }

        return result;
    }

    /**
     * The context matters only on the first call, where null throws NullPointerException; later
     * calls return the existing instance whatever is passed.
     */
    public static synchronized LambadaObserverLogic getInstance(final AppContext appContext) {
        if (instance == null) {
            instance = new LambadaObserverLogic(Objects.requireNonNull(appContext));
        }
        return instance;
    }

    private boolean isRunning() {
        return running;
    }

    private void startStateManager() {
        stateManager.start();
    }

    private void stopStateManager() {
        stateManager.stop();
    }

    /**
     * Any exception from the init monitor is reported and swallowed, so start carries on with the
     * sensors; clearInstance runs only when refresh and reportInit both succeed.
     */
    private synchronized void startScanner() {
        final LambadaInitMonitor monitor = LambadaInitMonitor.getInstance();
        try {
            monitor.setListener(this);
            monitor.refresh(appContext);
            monitor.reportInit();
            LambadaInitMonitor.clearInstance();
        } catch (Exception e) {
            crashReporter.report(e);
        }
    }

    /**
     * The null check keeps repeated starts from stacking timers; the first run comes 10 s after
     * start, then every 10 s.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new PeriodicTask(appContext),
                    TimeUnit.SECONDS.toMillis(10), //delay
                    TimeUnit.SECONDS.toMillis(10)  //period
            );
        }
    }

    /**
     * For each job, the current period comes from ControlStageConfig and the previous one from
     * preferences, which is 0 if never stored or if stop reset it. The stored value is rewritten
     * only when it differs; for example, a stored 0 with a period of 900000 ms writes 900000.
     */
    private void scheduleWorkers() {
        workManager = WorkManager.getInstance(appContext);

        final SharedPreferences preferences = appContext.getPreferences(LAMBADA_OBSERVER_SERVICE);
        final ControlStageConfig controlStageConfig = ControlStageConfig.getInstance(appContext);

        //Enqueue SendEventsWorker
        {
            final long sendEventsPeriodMillis = controlStageConfig.getEventSendingPeriod();

            final long previousIntervalMillis = preferences.getLong(SEND_EVENTS_INTERVAL, 0);

            PeriodicWorkHelper.enqueueUniqueWork(workManager, SendEventsWorker.class,
                    SendEventsWorker.UNIQUE_WORK_NAME, sendEventsPeriodMillis, sendEventsPeriodMillis,
                    previousIntervalMillis, true, false);

            if (sendEventsPeriodMillis != previousIntervalMillis) {
                preferences.edit().putLong(SEND_EVENTS_INTERVAL, sendEventsPeriodMillis).apply();
            }
        }

        //Enqueue CheckControlStageWorker
        {
            final long controlStagePeriodMillis = controlStageConfig.getControlStagePeriod();

            final long previousIntervalMillis = preferences.getLong(CS_INTERVAL, 0);

            // Unlike the send-events job, the first timing argument here is a fixed 10 s rather
            // than the configured period.
            PeriodicWorkHelper.enqueueUniqueWork(workManager, CheckControlStageWorker.class,
                    CheckControlStageWorker.UNIQUE_WORK_NAME, TimeUnit.SECONDS.toMillis(10),
                    controlStagePeriodMillis, previousIntervalMillis, true, false);

            if (controlStagePeriodMillis != previousIntervalMillis) {
                preferences.edit().putLong(CS_INTERVAL, controlStagePeriodMillis).apply();
            }
        }
    }

    /**
     * Synchronized so the lazy EventProcessor is created only once when monitors report from
     * several threads; each event is enqueued before listeners see it.
     */
    @Override
    public synchronized void onEvent(final Event2 event, final Sensor context) {
        if (eventProcessor == null) {
            eventProcessor = new EventProcessor(appContext, ControlStageConfig.getInstance(appContext));
        }
        eventProcessor.enqueue(event);

        for (final EventListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    /**
     * Unlike onEvent this is not synchronized; app info first goes to BxCacheWiper, then to
     * listeners as a signal.
     */
    @Override
    public void onAppInfo(final InstalledApp installedApp, final Sensor context) {
        final BxCacheWiper bxCacheWiper = BxCacheWiper.getInstance(appContext);
        bxCacheWiper.sendBxEvent(installedApp);

        for (final EventListener listener : listeners) {
            listener.onSignal(installedApp);
        }
    }

    /**
     * Returns a presized array copy, so callers such as the timer task iterate a snapshot of the
     * queue.
     */
    public BaseMonitor[] getSensorArray() {
        final BaseMonitor[] sensorArray = new BaseMonitor[sensors.size()];
        return sensors.toArray(sensorArray);
    }

    public boolean isEnabled() {
        return AccessibilityFeatureController.getInstance(appContext).isEnabled();
    }

    /**
     * Called from the service's onDestroy; unlike stop, it leaves the running flag and the
     * scheduled jobs untouched.
     */
    public void destroy() {
        logger.debug(tag, "onDestroy");

        release();
    }

    /**
     * Every call starts its own thread. A failing monitor is reported, and the loop moves on to
     * the next one.
     */
    void startSensors() {
        new Thread() {
            @Override
            public void run() {
                for (final BaseMonitor monitor: sensors) {
                    try {
                        monitor.refresh(appContext);
                    } catch (Exception e) {
                        crashReporter.report(e);
                    }
                }
            }
        }.start();
    }

    public void setBehaviorEnabled(boolean behaviorEnabled) {
        AccessibilityFeatureController.getInstance(appContext).setEnabled(behaviorEnabled);
    }

    /**
     * running is set first, so the timer and workers scheduled below act as soon as they fire.
     * Passing false leaves any earlier enabled behavior setting as it was, since only true is
     * forwarded.
     */
    void start(final boolean behavioralAlertEnabled) {
        logger.debug(tag, "start " + behavioralAlertEnabled);

        running = true;

        if (behavioralAlertEnabled) {
            setBehaviorEnabled(true);
        }

        FalxClient.getInstance().bind(appContext);
        startScanner();
        startSensors();
        scheduleWorkers();
        startTimer();
        sensorProvider.init(appContext);
        startStateManager();
    }

    /**
     * The jobs are cancelled and both intervals reset to 0 only when scheduleWorkers ran earlier
     * in this process; otherwise workManager is null. A reset to 0 makes the next scheduleWorkers
     * see a changed period and store it again.
     */
    void stop() {
        logger.debug(tag, "stop");

        running = false;

        release();

        if (workManager != null) {
            workManager.cancelUniqueWork(SendEventsWorker.UNIQUE_WORK_NAME);
            workManager.cancelUniqueWork(CheckControlStageWorker.UNIQUE_WORK_NAME);

            final SharedPreferences.Editor preferences = appContext.getPreferences(LAMBADA_OBSERVER_SERVICE).edit();
            preferences.putLong(SEND_EVENTS_INTERVAL, 0);
            preferences.putLong(CS_INTERVAL, 0);
            preferences.apply();
        }
        workManager = null;
        stopStateManager();
    }

    /**
     * WorkManager can construct this worker in a fresh process, so the constructor initializes the
     * application before requiring the AppContext instance.
     */
    public static class SendEventsWorker extends Worker {
        private static final String UNIQUE_WORK_NAME = "Lambada.SendEventsWorker";
        private final ErrorReporter crashReporter = ErrorReporter.getInstance();
        private final Logger logger = Logger.getInstance();
        private final String tag = logger.tagFor(this);
        private final AppContext appContext;

        public SendEventsWorker(final Context context, final WorkerParameters workerParams) {
            super(context, workerParams);
            AppInitializer.initialize(context);
            this.appContext = AppContext.requireInstance();
        }

        /**
         * In a fresh process the singleton starts out not running, so nothing is sent until start
         * is called. Every path returns success, so a failure is only reported and never retried
         * by WorkManager.
         */
        @Override
        public Result doWork() {
            try {
                //Send events
                if (getInstance(appContext).isRunning()) {
                    final BxCacheWiper bxCacheWiper = BxCacheWiper.getInstance(appContext);
                    bxCacheWiper.sendEventsToCloud();
                }
            } catch (Exception e) {
                crashReporter.report(e);
            }

            return Result.success();
        }
    }

    public static class CheckControlStageWorker extends Worker {
        private static final String UNIQUE_WORK_NAME = "Lambada.CheckControlStageWorker";
        private final ErrorReporter crashReporter = ErrorReporter.getInstance();
        private final Logger logger = Logger.getInstance();
        private final String tag = logger.tagFor(this);
        private final AppContext appContext;

        public CheckControlStageWorker(final Context context, final WorkerParameters workerParams) {
            super(context, workerParams);
            AppInitializer.initialize(context);
            this.appContext = AppContext.requireInstance();
        }

        /**
         * While running, this sends the cloud request immediately and then launches a full monitor
         * refresh on a new thread.
         */
        @Override
        public Result doWork() {
            try {
                //Check control stage
                if (getInstance(appContext).isRunning()) {
                    final BxCacheWiper bxCacheWiper = BxCacheWiper.getInstance(appContext);
                    bxCacheWiper.sendCloudRequestNow();
                    getInstance(appContext).startSensors();
                }
            } catch (RetryAfterException retryAfterException) {
                // The job is re-enqueued with the wait and limit carried by the exception, and the
                // final flag is true, unlike in scheduleWorkers.
                rescheduleWorker(retryAfterException);
            } catch (Exception e) {
                crashReporter.report(e);
            }

            return Result.success();
        }

        private void rescheduleWorker(final RetryAfterException retryAfterException) {
            final WorkManager manager = WorkManager.getInstance(appContext);

            PeriodicWorkHelper.enqueueUniqueWork(manager, CheckControlStageWorker.class, UNIQUE_WORK_NAME,
                    retryAfterException.getWaitMillis(), retryAfterException.getLimitMillis(),
                    retryAfterException.getLimitMillis(), true, true);
        }
    }

    /**
     * Looks up the singleton on each run instead of holding a reference to it.
     */
    private static class PeriodicTask extends TimerTask {
        private final ErrorReporter crashReporter = ErrorReporter.getInstance();
        private final Logger logger = Logger.getInstance();
        private final String tag = logger.tagFor(this);
        private final AppContext appContext;

        PeriodicTask(final AppContext appContext) {
            this.appContext = appContext;
        }

        @Override
        public void run() {
            try {
                if (getInstance(appContext).isRunning()) {
                    //Step monitors
                    for (final BaseMonitor monitor: getInstance(appContext).getSensorArray()) {
                        try {
                            monitor.refresh(appContext);
                        } catch (Exception e) {
                            crashReporter.report(e);
                        }
                    }

                    LambadaControl.refreshFilters(appContext);
                }
            } catch (Exception e) {
                crashReporter.report(e);
            }
        }
    }
}
