package com.bd.android.shared.scheduler;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BdUtils;

/**
 * Runs a job queued by {@link TaskScheduler}: reads the job's details stored under its tag and sends the job's
 * action as a broadcast inside the app (with its "data" and "code"), where the receivers of that action run it.
 */
public class BDTaskWorker extends Worker {

    public BDTaskWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String tag = getInputData().getString("tag");
        if (tag == null) {
            return Result.failure();
        }

        Context context = getApplicationContext();
        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        String details = scheduler.getTaskData(tag);
        if (details == null) {
            return Result.success();
        }

        try {
            JSONObject task = new JSONObject(details);
            String action = task.optString("action", null);
            if (action != null) {
                Intent intent = new Intent(action);
                intent.setPackage(context.getPackageName());
                intent.putExtra("code", task.optInt("code"));
                if (!task.isNull("data")) {
                    intent.putExtra("data", task.optString("data"));
                }
                BdUtils.logInfo("BDTaskScheduler", "BDTaskWorker doWork() tag = " + tag);
                context.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            BdUtils.logError("BDTaskScheduler", "BDTaskWorker doWork() " + e.getMessage());
        }

        scheduler.clearOneOffTaskData(tag);
        return Result.success();
    }
}
