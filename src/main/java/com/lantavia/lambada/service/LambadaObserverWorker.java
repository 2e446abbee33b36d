/*
 * WorkManager host used when the foreground service cannot be started. doWork runs
 * LambadaObserverLogic.start with the behavioral-alert flag from the input data, defaulting to
 * true, and reports success straight away. getForegroundInfo supplies the notification and id
 * stored statically through setNotification. stop only stops the shared logic; cancelling the
 * request is left to the caller.
 */
package com.lantavia.lambada.service;

import kotlin.coroutines.Continuation;

import core.AppContext;

import app.platform.Logger;

import android.app.Notification;

import androidx.work.CoroutineWorker;
import androidx.work.ForegroundInfo;
import androidx.work.WorkerParameters;

public class LambadaObserverWorker extends CoroutineWorker {
    static final String BEHAVIOR_ALERTS_ENABLED = "BEHAVIOR_ALERTS_ENABLED";
    private final static Logger logger = Logger.getInstance();
    private final static String tag = logger.tagForClass(LambadaObserverWorker.class);
    private final AppContext appContext;
    private final boolean behavioralAlertsEnabled;
    private static Notification notification = null;
    private static int serviceId = 0;

    public LambadaObserverWorker(final AppContext appContext, final WorkerParameters workerParams) {
        super(appContext, workerParams);
        logger.debug(tag, "<init>");
        this.appContext = appContext;
        behavioralAlertsEnabled = workerParams.getInputData().getBoolean(BEHAVIOR_ALERTS_ENABLED, true);
    }

    static void setNotification(final Notification mtNotification, final int mtServiceId) {
        notification = mtNotification;
        serviceId = mtServiceId;
    }

    static void stop(final AppContext appContext) {
        logger.debug(tag, "stop");
        LambadaObserverLogic.getInstance(appContext).stop();
    }

    @Override
    public Object doWork(Continuation<? super Result> continuation) {
        logger.debug(tag, "doWork");

        // start returns after launching its refresh thread, timer and periodic jobs, so the worker
        // finishes while the logic keeps running through them.
        LambadaObserverLogic.getInstance(appContext).start(behavioralAlertsEnabled);

        return Result.success();
    }

    @Override
    public ForegroundInfo getForegroundInfo(Continuation<? super ForegroundInfo> continuation) {
        logger.debug(tag, "getForegroundInfo");

        return new ForegroundInfo(serviceId, notification);
    }
}
