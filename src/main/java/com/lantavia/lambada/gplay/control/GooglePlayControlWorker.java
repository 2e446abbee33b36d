/*
 * Background job that asks AppReputation to send its control request. When the send is
 * rate-limited, it enqueues itself as periodic work under a fixed unique name, starting after the
 * remaining wait and using the 12-hour period.
 */
package com.lantavia.lambada.gplay.control;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import core.AppContext;
import control.RateLimitException;
import reporting.ErrorReporter;
import core.AppInitializer;
import app.lambada.PeriodicWorkHelper;
import app.platform.Logger;

public class GooglePlayControlWorker extends Worker {
    private static String logTag;

    private final AppContext appContext;

    private final ErrorReporter errorReporter;

    private final Logger tagProvider;

    /**
     * Passes the exception's remaining wait as the delay and its period for both period arguments.
     */
    private void scheduleControlCheck(RateLimitException exp) {
        WorkManager workManager = WorkManager.getInstance(appContext);

        PeriodicWorkHelper.enqueueWorkOptionalNetwork(workManager, GooglePlayControlWorker.class, "LambadaGPlay.CheckControlStageWorker", exp.getDelay(), exp.getPeriod(), exp.getPeriod(), true);
    }

    public GooglePlayControlWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // Initialization must run before the AppContext singleton is read on the next lines.
        AppInitializer.initialize(context);
        appContext = AppContext.getInstance();
        errorReporter = ErrorReporter.getInstance();
        tagProvider = Logger.getInstance();
        logTag = tagProvider.getTag(GooglePlayControlWorker.class);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            AppReputation.getInstance(appContext).sendIfAllowed();
        } catch (RateLimitException exp) {
            try {
                scheduleControlCheck(exp);
            } catch (Exception exp2) {
                errorReporter.report(exp2);
            }
        } catch (Exception exp3) {
            try {
                errorReporter.report(exp3);
            } catch (Exception exp4) {
                errorReporter.report(exp4);
            }
        }

        return ListenableWorker.Result.success();
    }
}
