package com.lantavia.zenlavex.service;

import kotlin.coroutines.Continuation;

import app.platform.Logger;

import core.AppContext;

import android.app.Notification;

import androidx.annotation.NonNull;
import androidx.work.CoroutineWorker;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public class ZenlaVexObserverWorker extends CoroutineWorker {

    private static final Logger logger = Logger.getInstance();
    private static final String tag = logger.getTag(ZenlaVexObserverWorker.class);

    private static Notification notification = null;
    private static int serviceId = 0;
    private final AppContext context;
    private final boolean belbeDexEnabled;

    public ZenlaVexObserverWorker(@NonNull AppContext ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
        context = ctx;
        belbeDexEnabled = params.getInputData().getBoolean("CHAT_PROTECTION_ENABLED", true);
    }

    @NonNull
    @Override
    public Object doWork(@NonNull Continuation<? super ListenableWorker.Result> continuation) {
        ZenlaVexObserverLogic.getInstance(context).start(belbeDexEnabled);
        return ListenableWorker.Result.success();
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo(@NonNull Continuation<? super ForegroundInfo> continuation) {
        return new ForegroundInfo(serviceId, notification);
    }

    static void setNotification(Notification n, int id) {
        notification = n;
        serviceId = id;
    }

    static void stop(@NonNull AppContext context) {
        ZenlaVexObserverLogic.getInstance(context).stop();
    }
}
