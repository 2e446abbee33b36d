package app.lambada.control;

import app.action.ActionRunner;
import app.alert.AlertHandler;
import app.alert.BxAlert;
import core.AppContext;
import reporting.ErrorReporter;
import core.AppInitializer;
import app.lambada.DeviceMonitor;
import app.lambada.ProcessUtil;
import app.platform.Logger;
import app.monitor.BaseMonitor;
import app.rules.AlertRules;
import app.sensor.api.SensorApi;
import sms.SmsFilterManager;
import app.policy.ControlStageConfig;
import cloud.dralafen.CloudCache;

import android.app.Notification;
import android.content.Context;
import android.content.ServiceConnection;

import com.lantavia.lambada.service.LambadaObserverLogic;
import com.lantavia.lambada.service.ObserverController;
import com.lantavia.lambada.stats.ForegroundStats;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static entry points for starting, stopping and querying the monitoring service and its alert
 * rules; every public method that takes a Context initializes the app first.
 */
public class LambadaControl {

    private static final Logger logger = Logger.getInstance();
    private static final String tag = logger.tagOf(LambadaControl.class);

    /**
     * Serializes initialize, initializeForeground and stop so the isInitialized check and the
     * service start or stop happen as one step.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    private static AlertHandler handler = null;
    private static final String[] emptyArray = new String[0];

    /**
     * Last keyword set passed to applyFilters; null until the first gather, so the first refresh
     * compares against its own baseline.
     */
    private static Set<String> stringCache = null;

    public static void report(Context context, String alertValue) {
        AppInitializer.ensureInitialized(context);
        AlertRules.getInstance(AppContext.get()).addPackage(alertValue);
    }

    public static void refreshFilters(Context context) {
        AppInitializer.ensureInitialized(context);
        Set<String> updated = gatherStrings(AppContext.get());
        // Filters are reapplied only when the gathered set differs from the cached one, so
        // repeated refreshes with unchanged monitors do nothing.
        if (!updated.equals(stringCache)) {
            stringCache = updated;
            applyFilters(updated);
        }
    }

    /**
     * Merges every monitor's strings into one set, so a value reported by several monitors appears
     * once; null or empty lists are skipped.
     */
    public static String[] collectValues(Context context) {
        AppInitializer.ensureInitialized(context);
        AppContext ctx = AppContext.get();
        Set<String> collected = new HashSet<>();
        for (BaseMonitor monitor : getModules(ctx)) {
            List<String> values = monitor.getStrings(ctx, false);
            if (values != null && !values.isEmpty()) {
                collected.addAll(values);
            }
        }
        DeviceMonitor deviceMonitor = DeviceMonitor.getInstance();
        return deviceMonitor.setToArray(collected);
    }

    private static Set<String> gatherStrings(AppContext ctx) {
        Set<String> collected = new HashSet<>();
        for (BaseMonitor monitor : getModules(ctx)) {
            // A monitor contributes keywords only if it is active or forced on.
            if (!monitor.isActive() && !monitor.isForced()) continue;
            String[] monitorStrings = monitor.getKeywords();
            if (monitorStrings != null) {
                collected.addAll(Arrays.asList(monitorStrings));
            }
        }
        // The first gathered set becomes the baseline cache
        if (stringCache == null) {
            stringCache = collected;
        }
        return collected;
    }

    public static List<String> getStoredNames(Context context) {
        AppInitializer.ensureInitialized(context);
        AppContext ctx = AppContext.get();
        return AlertRules.getInstance(ctx).getPackages();
    }

    private static BaseMonitor[] getModules(AppContext ctx) {
        return ObserverController.getSensors(ctx);
    }

    public static ServiceConnection initializeForeground(Context context,
                                                         Notification notification,
                                                         int serviceId,
                                                         boolean monitorEnabled) {
        // Only the main process may start the service; other processes get null rather than a
        // connection.
        if (!ProcessUtil.isMainProcess(context)) {
            logger.warn(tag, String.format(
                    "Won't initialize (current process \"%s\")",
                    ProcessUtil.getCurrentProcessName(context)));
            return null;
        }

        lock.lock();
        try {
            AppInitializer.ensureInitialized(context);
            AppContext ctx = AppContext.get();
            // When already running, no new connection is returned: the observer can only be
            // switched on here, never off, and a start is requested if needed.
            if (isInitialized()) {
                logger.info(tag, "Already initialized");
                if (monitorEnabled) {
                    setObserverEnabled(ctx, true);
                }
                startServices(ctx);
                return null;
            }

            // The notification is set before initialize runs; the lock is reentrant, so the nested
            // lock in initialize does not block.
            ObserverController.setNotification(notification, serviceId);
            return initialize(ctx, monitorEnabled);
        } finally {
            lock.unlock();
        }
    }

    public static ServiceConnection initialize(Context context, boolean monitorEnabled) {
        if (!ProcessUtil.isMainProcess(context)) {
            logger.warn(tag, String.format(
                    "Won't initialize (current process \"%s\")",
                    ProcessUtil.getCurrentProcessName(context)));
            return null;
        }

        lock.lock();
        try {
            AppInitializer.ensureInitialized(context);
            AppContext ctx = AppContext.get();
            if (isInitialized()) {
                logger.info(tag, "Already initialized");
                if (monitorEnabled) {
                    setObserverEnabled(ctx, true);
                }
                startServices(ctx);
                return null;
            }

            logger.info(tag, "Initializing: " + monitorEnabled);
            // The cloud cache is created on the calling thread, before the background thread and
            // the service start.
            CloudCache.getInstance(ctx);

            // Set up the remaining components off the calling thread
            Thread initThread = new Thread() {
                @Override
                public void run() {
                    AlertRules.getInstance(ctx);
                    ForegroundStats.getInstance(ctx);
                    SmsFilterManager.getInstance(ctx);
                }
            };
            // The thread is not joined, so the service may start before the rules, stats and SMS
            // filter are ready.
            initThread.start();
            ActionRunner.setRunning(true);
            return ObserverController.start(ctx, monitorEnabled);
        } finally {
            lock.unlock();
        }
    }

    public static boolean isObserving(Context context) {
        AppInitializer.ensureInitialized(context);
        LambadaObserverLogic observer = LambadaObserverLogic.getInstance(AppContext.get());
        return observer.isEnabled();
    }

    public static boolean isIdle(Context context) {
        AppInitializer.ensureInitialized(context);
        AppContext ctx = AppContext.get();
        // Idle means activation is restricted by the control stage policy.
        return !ControlStageConfig.getInstance(ctx).isActivationUnrestricted();
    }

    public static boolean isInitialized() {
        return ObserverController.isRunning();
    }

    public static void startServices(Context context) {
        AppInitializer.ensureInitialized(context);
        AppContext ctx = AppContext.get();
        ObserverController.runSensors(ctx);
    }

    public static void dismiss(Context context, String alertValue) {
        AppInitializer.ensureInitialized(context);
        AppContext ctx = AppContext.get();
        AlertRules.getInstance(ctx).removePackage(alertValue);
    }

    public static void dispatch(BxAlert alert) {
        // Read once into a local so a concurrent setHandler between the null check and the call
        // cannot cause a null dereference.
        AlertHandler current = handler;
        if (current == null) {
            logger.warn(tag, "No handler for BX: " + alert);
            return;
        }
        current.handle(alert);
    }

    private static void applyFilters(Set<String> filters) {
    }

    public static void setHandler(AlertHandler alertHandler) {
        handler = alertHandler;
    }

    public static void setObserverEnabled(Context context, boolean enabled) {
        logger.info(tag, "Set BX: " + enabled);
        AppInitializer.ensureInitialized(context);
        AppContext ctx = AppContext.get();
        LambadaObserverLogic observer = LambadaObserverLogic.getInstance(ctx);
        observer.setBehaviorEnabled(enabled);
    }

    public static void registerListener(SensorApi api) {
        ErrorReporter reporter = ErrorReporter.getInstance();
        reporter.add(api);
    }

    public static void stop(Context context) {
        if (!ProcessUtil.isMainProcess(context)) {
            logger.warn(tag, String.format(
                    "Won't stop (current process \"%s\")",
                    ProcessUtil.getCurrentProcessName(context)));
            return;
        }

        lock.lock();
        try {
            AppInitializer.ensureInitialized(context);
            AppContext ctx = AppContext.get();
            logger.info(tag, "Stopping");
            // Running actions are stopped before the service controller itself.
            ActionRunner.stopAll();
            ObserverController.stop(ctx);
        } finally {
            lock.unlock();
        }
    }
}
