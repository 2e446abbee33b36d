/*
 * Tracks whether the device is in a clean state, meaning that no pending installed package, other
 * than the own or system packages, has a missing or valid cache entry in CloudCache. A singleton
 * owns the flag and registers a cache listener whose entry-change callbacks feed onPackageChanged.
 * It also stores, in preferences, when the state last became clean. scheduleRescan locks the state
 * as dirty, refreshes cache entries and enqueues a delayed RescanWorker under one unique work
 * name. That worker releases the lock and queues cache requests, after which background
 * evaluations can set the state again.
 */
package com.lantavia.lambada.cs;

import core.AppContext;
import reporting.ErrorReporter;
import core.AppInitializer;
import app.lambada.DeviceMonitor;
import app.platform.Logger;
import app.monitor.AppInstallSensor;
import app.monitor.BaseMonitor;
import app.policy.ControlStageConfig;

import cloud.dralafen.CacheEntry;
import cloud.dralafen.CacheListener;
import cloud.dralafen.CloudCache;

import event.Event2;
import event.EventType;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class CleanState {
    private final CloudCache cache;
    private final CleanStateCacheListener cacheListener;
    private final WorkManager workManager;
    private final DeviceMonitor exclusions;
    private final ControlStageConfig settings;
    private final SharedPreferences prefs;
    /**
     * Mirrors the clean-state setting unless forceDisabled is set; while false, the public entry
     * points return early and isInCleanState reports false.
     */
    private boolean enabled;
    private boolean inCleanState = false;
    // internal lock - cleared in RescanWorker (when a background rescan starts)
    // or setEnabled()
    private boolean evaluationLocked = false;
    private final ErrorReporter errorReporter = ErrorReporter.getInstance();
    private final Logger logTagProvider = Logger.getInstance();
    private final String tag = logTagProvider.getTag(this);
    private static CleanState instance;
    /**
     * When true, overrides the setting both at construction and in setEnabled.
     */
    private static boolean forceDisabled;
    /**
     * Packages waiting for a targeted rescan. Null means the worker rescans every pending package
     * reported by AppInstallSensor instead; stop() and a full refresh set it to null, and
     * RescanWorker replaces it with an empty queue.
     */
    private ConcurrentLinkedQueue<String> pendingPackages = new ConcurrentLinkedQueue<String>();

    /**
     * Unique work name: with REPLACE, each scheduleRescan call replaces a pending worker and
     * restarts its delay.
     */
    private static final String WORK_TAG = "Lambada.CleanState.RescanWorker";

    private CleanState(AppContext appContext) {
        workManager = WorkManager.getInstance(appContext);
        cache = CloudCache.getInstance(appContext);
        cacheListener = new CleanStateCacheListener();
        CloudCache.addListener(cacheListener);
        settings = ControlStageConfig.getInstance(appContext);
        prefs = appContext.getPreferences("LMB_CLEAN_STATE");
        exclusions = DeviceMonitor.getInstance();

        if (forceDisabled) {
            enabled = false;
        } else {
            enabled = settings.isCleanStateEnabled();
        }

        // Starting evaluates immediately, so construction can already set the state from the
        // current cache contents.
        if (enabled) {
            start();
        }
    }

    private void stop() {
        // Cancels any scheduled rescan, so no worker later unlocks the state or queues requests
        // for a disabled instance.
        workManager.cancelUniqueWork(WORK_TAG);
        if (pendingPackages != null) {
            pendingPackages.clear();
        }
        pendingPackages = null;

        CloudCache.removeListener(cacheListener);

        inCleanState = false;
        evaluationLocked = false;
    }

    private void start() {
        inCleanState = false;
        evaluationLocked = false;

        // Re-registers the listener that stop() removed.
        CloudCache.addListener(cacheListener);

        evaluateCleanState();
    }

    /**
     * Sets the cached clean state status to dirty
     */
    private void lockCleanState() {
        if (!enabled) {
            return;
        }
        // Going through setStatus with fromApp true bypasses the lock check, forces the state to
        // dirty and leaves evaluationLocked set.
        setStatus(false, true);
        evaluationLocked = true;
    }

    private long getCleanStateStartTime() {
        // Zero when the state has never become clean in these preferences, so getElapsedCleanTime
        // then returns the full current epoch time.
        return prefs.getLong("time_in_clean_state", 0L);
    }

    /**
     * Synchronized so app code and RescanWorker, calling concurrently, end up with one instance.
     */
    public synchronized static CleanState getInstance(AppContext appContext) {
        if (instance == null) {
            instance = new CleanState(appContext);
        }

        return instance;
    }

    /**
     * Static check that needs no instance; returns false if the config singleton is null,
     * otherwise tests the event type against the configured trigger set.
     */
    public static boolean isAppClean(Event2 event) {
        boolean result = false;
        ControlStageConfig settings = ControlStageConfig.getInstance(AppContext.getInstance());

        if (settings != null) {
            Set<EventType> cleanEvents = settings.getCleanStateTriggers();

            result = cleanEvents.contains(event.getType());

            // the app must be neither a system app nor an app from Google Play
            if (result && (event.isSystemApp() || event.isFromPlayStore())) {
                result = false;
            }
        }

        return result;
    }

    private void recordCleanStateTime() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("time_in_clean_state", System.currentTimeMillis());
        edit.apply();
    }

    /**
     * Background results (fromApp false) are dropped while locked. A call that gets through sets
     * evaluationLocked to fromApp, so an app-side call locks and a background one leaves it
     * unlocked. The start time is written only on a dirty-to-clean transition: clean after dirty
     * records now, while clean after clean keeps the earlier time.
     */
    private void setStatus(boolean isClean, boolean fromApp) {
        if (!fromApp && evaluationLocked) {
            return; //cannot set from background scan while having the clean state locked
        }
        evaluationLocked = fromApp;

        if (isClean != inCleanState) {
            if (isClean) {
                recordCleanStateTime();
            }
        }
        inCleanState = isClean;
    }

    private boolean isExcluded(String packageName) {
        return (exclusions.isOwnPackage(packageName) || exclusions.isSystemPackage(packageName));
    }

    /**
     * True when the monitor produces at least one trigger event type; e.g. triggers {A,B} and
     * monitor types {B,C} share B. Null triggers give false.
     */
    public boolean matchesSettings(BaseMonitor monitor) {
        Set<EventType> cleanEvents = settings.getCleanStateTriggers();
        Set<EventType> eventTypes = monitor.getEventTypes();

        if (cleanEvents != null) {
            return !Collections.disjoint(cleanEvents, eventTypes);
        }
        return false;
    }

    public long getElapsedCleanTime() {
        return System.currentTimeMillis() - getCleanStateStartTime();
    }

    /**
     * Passing null refreshes every cache entry and switches the worker to a full rescan; a package
     * name refreshes only that entry and queues it for the worker. The own package is ignored.
     */
    public void scheduleRescan(String exclude) {
        if (!enabled) {
            return;
        }

        if (exclusions.isOwnPackage(exclude)) {
            return;
        }

        // Locking before the refresh keeps the resulting listener callbacks and evaluations from
        // marking the state clean until the worker releases the lock.
        lockCleanState();

        if (exclude == null) {
            cache.refreshAll();
            // clearing packages in this case because we're refreshing all cache entries
            pendingPackages = null;
        } else {
            cache.getRefreshedEntry(exclude);

            // While a full rescan is pending the queue is null, and the worker scans the sensor's
            // pending packages instead.
            if (pendingPackages != null) {
                pendingPackages.add(exclude);
            }
        }

        // The worker waits this many milliseconds and needs network. E.g. with a 60000 ms setting,
        // calls at t=0 and t=30 s give one worker run at about t=90 s, because REPLACE restarts
        // the request.
        long forcedDelay = settings.getForcedCleanStateTime();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest scanRequest = new OneTimeWorkRequest.Builder(RescanWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(forcedDelay, TimeUnit.MILLISECONDS)
                .build();

        workManager.enqueueUniqueWork(WORK_TAG, ExistingWorkPolicy.REPLACE, scanRequest);
    }

    public CacheEntry getCacheEntry(String packageName, boolean refresh) {
        return cache.lookup(packageName, refresh);
    }

    /**
     * Calls evaluateCleanState only when scan is true, the entry is not valid, and
     * checkAndMarkUsed returns false for it; a null entry is returned without evaluation.
     */
    public CacheEntry getCacheEntryAndRescan(String packageName, boolean refresh, boolean scan) {
        CacheEntry entry = getCacheEntry(packageName, refresh);

        if (entry != null) {
            boolean shouldRescan = !entry.isValid();
            shouldRescan = shouldRescan && !entry.checkAndMarkUsed();

            if (shouldRescan && scan) {
                evaluateCleanState();
            }
        }

        return entry;
    }

    public int getCachedCount() {
        return cache.size();
    }

    public boolean isInCleanState() {
        return enabled && inCleanState;
    }

    /**
     * Fetches with refresh and may re-evaluate; the answer is the entry's placeholder flag, or
     * false without an entry.
     */
    public boolean isCleanPackage(String packageName) {
        CacheEntry entry = getCacheEntryAndRescan(packageName, true, true);
        if (entry != null) {
            return entry.isPlaceholder();
        }
        return false;
    }

    /**
     * An empty pending set leaves the state untouched. Otherwise, the first pending package that
     * is not excluded and has no entry or a valid entry makes the result dirty; e.g. pending {x,y}
     * with y holding a valid entry gives dirty. The result goes through setStatus as a background
     * result, so the lock can still block it.
     */
    public void evaluateCleanState() {
        if (!enabled) {
            return;
        }

        if (evaluationLocked) {
            return;
        }

        if (cache == null) {
            errorReporter.report(new NullPointerException("cache"));
            return;
        }

        // This local set shadows the pendingPackages queue field.
        HashSet<String> pendingPackages = AppInstallSensor.getInstance().getPendingPackages();

        if (pendingPackages.size() == 0) {
            return;
        }

        boolean isClean = true;

        for (String packageName : pendingPackages) {
            CacheEntry entry = getCacheEntry(packageName, false);

            if ((entry == null || entry.isValid()) && !isExcluded(packageName)) {
                isClean = false;
                break;
            }
        }

        setStatus(isClean, false);
    }

    /**
     * forceDisabled wins over the flag; start() or stop() runs only when the effective value
     * changes, so repeated calls do nothing.
     */
    public void setEnabled(boolean flag) {
        if (forceDisabled) {
            flag = false;
        }

        if (enabled != flag) {
            enabled = flag;

            if (flag) {
                start();
            } else {
                stop();
            }
        }
    }

    /**
     * Called from the cache listener. A valid entry for a non-excluded package marks the state
     * dirty at once; otherwise, if the state is currently dirty, a full evaluation decides whether
     * it has become clean.
     */
    public void onPackageChanged(String packageName) {
        if (!enabled) {
            return;
        }

        if (cache == null) {
            errorReporter.report(new NullPointerException("cache"));
            return;
        }

        CacheEntry entry = getCacheEntryAndRescan(packageName, false, true);

        if (entry != null) {
            boolean isValid = entry.isValid();

            if (isValid && !isExcluded(packageName)) {
                setStatus(false, false);
            }
            else {
                if (!inCleanState) {
                    evaluateCleanState();
                }
            }
        }
        else {
            errorReporter.report(new NullPointerException("cache entry"));
        }
    }

    /**
     * Runs after the delay set in scheduleRescan; the constructor initializes the app before
     * reading the AppContext singleton.
     */
    public static class RescanWorker extends Worker {
        private final Logger logTagProvider;
        private final String tag;
        private final AppContext appContext;

        public RescanWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
            AppInitializer.initialize(context);
            logTagProvider = Logger.getInstance();
            tag = logTagProvider.getTag(this);
            appContext = AppContext.getInstance();
        }

        @Override
        public ListenableWorker.Result doWork() {
            // Gets or creates the singleton; as a nested class, the worker reads and writes its
            // private fields directly.
            CleanState instance = CleanState.getInstance(appContext);

            // release the lock before rescheduling the scans
            instance.evaluationLocked = false;

            // Each queued package gets a forced cache request, and the queue is emptied by
            // polling.
            if (instance.pendingPackages != null) {
                String packageName;

                while ((packageName = instance.pendingPackages.poll()) != null) {
                    instance.cache.scheduleRequest(packageName, true);
                }
            } else {
                // when the pending package queue is not in use (=null), we need to do a scan for
                // all pending packages to mimic a clean state refresh

                Set<String> pendingPackages = AppInstallSensor.getInstance().getPendingPackages();

                for (String name : pendingPackages) {
                    instance.cache.scheduleRequest(name, true);
                }
            }

            // initialize pending packages for the next clean state session
            instance.pendingPackages = new ConcurrentLinkedQueue<String>();

            // Always reports success, so WorkManager does not retry this request.
            return ListenableWorker.Result.success();
        }
    }

    private class CleanStateCacheListener implements CacheListener {

        @Override
        public void onEntryChanged(String packageName) {
            onPackageChanged(packageName);
        }
    }
}
