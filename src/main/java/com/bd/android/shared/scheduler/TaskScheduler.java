/*
 * A process-wide singleton that schedules one-off and periodic background work through
 * WorkManager, always running BDTaskWorker. Each task action yields one name per kind, the action
 * plus ".one_off" or ".periodic". That name serves as the unique-work name, the work tag, the
 * worker's "tag" input, and the key of a JSON record in workPrefs. The record decides behaviour.
 * Scheduling without update is skipped when a record exists, and cancelling reaches WorkManager
 * only when a record exists. The public scheduling methods are synchronized on the instance, so
 * the check, the enqueue and the record write are not interleaved with other scheduling calls.
 */
package com.bd.android.shared.scheduler;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BdUtils;
import app.storage.WorkManagerProviderKt;

public class TaskScheduler {
    private static TaskScheduler instance;

    private final Context context;
    private final SharedPreferences taskPrefs;
    private final SharedPreferences workPrefs;
    private final WorkManager workManager;

    public static final long ONE_MINUTE_SECONDS = TimeUnit.MINUTES.toSeconds(1);

    private TaskScheduler(Context context) {
        this.workManager = WorkManagerProviderKt.getWorkManager(context);
        this.taskPrefs = context.getSharedPreferences("BDTaskScheduler.preferences", Context.MODE_PRIVATE);
        this.workPrefs = context.getSharedPreferences("WorkManager.preferences", Context.MODE_PRIVATE);
        this.context = context;
    }

    /**
     * Only the first call's context is used, and later contexts are ignored.
     */
    public static TaskScheduler getInstance(Context context) {
        if( null == instance) {
            instance = new TaskScheduler(context);
        }

        return instance;
    }

    public void cancelOneOffTask(String taskAction) {
        // For example, action "sync" gives "sync.one_off", the same name the one-off scheduling
        // path uses.
        String tag = taskAction + ".one_off";
        cancelTask2(tag);
    }

    public void cancelPeriodicTask(String taskAction) {
        String tag = taskAction + ".periodic";
        cancelTask2(tag);
    }

    /**
     * Cancels the action's jobs of both kinds.
     */
    public void cancelTask(String taskAction) {
        cancelOneOffTask(taskAction);
        cancelPeriodicTask(taskAction);
    }

    private boolean hasTask(String tag) {
        return workPrefs.contains(tag);
    }

    /**
     * Without a record in workPrefs this does nothing. With one, every job carrying the tag is
     * cancelled and then the record is dropped, so a later schedule call is no longer skipped.
     */
    private void cancelTask2(String tag) {
        BdUtils.logInfo("BDTaskScheduler", "cancelTask(..) tag = " + tag);

        if( workPrefs.contains(tag))
        {
            workManager.cancelAllWorkByTag(tag);
            workPrefs.edit().remove(tag).apply();
            BdUtils.logError("BDTaskScheduler", "cancelTask(..) tag = " + tag + " is contained in prefs");
        }
    }

    /**
     * Returns the JSON built by buildTaskData for the tag, or null when no record is stored.
     */
    String getTaskData(String tag) {
        return workPrefs.getString(tag, null);
    }

    protected void clearOneOffTaskData(String tag) {
        // Periodic records are left alone, because their work keeps recurring. Only a tag with the
        // one-off suffix loses its record.
        if ( tag.endsWith(".one_off") ) {
            workPrefs.edit().remove(tag).apply();
        }
    }

    /**
     * flexSeconds of -1 marks "no flex". Putting a null value removes the key, so one-off records
     * carry no "flex" field at all.
     */
    private String buildTaskData(int serviceType, String jobAction, String data, long intervalSeconds, long flexSeconds, boolean requiresInternet) {
        JSONObject dataJsonObj = new JSONObject();
        try {
            dataJsonObj.put("code", serviceType);
            dataJsonObj.put("data", data);
            dataJsonObj.put("action", jobAction);
            dataJsonObj.put("interval", intervalSeconds);
            dataJsonObj.put("flex", -1L == flexSeconds ? null : flexSeconds);
            dataJsonObj.put("network_required", requiresInternet);

            return dataJsonObj.toString();
        } catch (JSONException e) {
            // If this returns null, putString with null removes the tag's record rather than
            // storing a value.
            return null;
        }
    }

    public synchronized void scheduleOneOff( int serviceType, String taskAction, String data, long delaySeconds, boolean requiresInternet, boolean allowUpdate)
    {
        // In debug builds every one-off delay becomes 60 seconds, whatever the caller asked.
        scheduleOneOffTask2( serviceType, taskAction, data, BdUtils.isDebugEnabled() ? 60 : delaySeconds, requiresInternet, allowUpdate );
    }

    private void scheduleOneOffTask2( int serviceType, String taskAction, String data, long delaySeconds, boolean requiresInternet, boolean allowUpdateExistingTask)
    {
        BdUtils.logInfo("BDTaskScheduler", "WorkManager scheduleOneOffTask(..) action = " + taskAction + " in " + delaySeconds + " seconds ; updateCurrent=" + allowUpdateExistingTask + " networkRequired=" + requiresInternet);

        String tag = taskAction + ".one_off";

        // Without permission to update, an existing record turns the call into a no-op, even if
        // the work itself has already finished but its record is still stored.
        if ( hasTask(tag) ) {
            if ( ! allowUpdateExistingTask ) {
                return;
            }
        }

        NetworkType networkType = requiresInternet ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED;

        Constraints workerConstraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresCharging(false)
                .build();

        // The worker gets its own name as input, which is also the workPrefs key of its record.
        Data input = new Data.Builder()
                .putString("tag",tag)
                .build();

        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(BDTaskWorker.class)
                        .addTag(tag)
                        .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                        .setConstraints(workerConstraints)
                        .setInputData(input)
                        .build();

        // REPLACE cancels the queued work of the same name and enqueues this one. KEEP is only
        // reached when no record exists, and it still leaves any same-named work already queued in
        // place.
        ExistingWorkPolicy workInsertionPolicy = allowUpdateExistingTask ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP;

        workManager.enqueueUniqueWork ( tag,   // task tag
                workInsertionPolicy,  // what to do if existing task with same id, replace or keep without update
                request );  // work

        // The record is written after enqueuing. For a one-off, the "interval" field holds the
        // initial delay in seconds.
        String data_details = buildTaskData(serviceType, taskAction, data, delaySeconds, -1, requiresInternet);
        workPrefs.edit().putString(tag, data_details).apply();
    }


    /* FOR CREATING AND SCHEDULING PERIODIC TASKS */

    // Schedules without the debug interval override
    public synchronized void enqueuePeriodicTask( int serviceType, String action, String data, long intervalSeconds, long flexSeconds, boolean requiresInternet, boolean shouldUpdateExisting )
    {
        schedulePeriodicTask2(serviceType, action, data, intervalSeconds, flexSeconds, requiresInternet, shouldUpdateExisting);
    }

    public synchronized void schedulePeriodicTask( int serviceType, String action, String data, long intervalSeconds, long flexSeconds, boolean requiresInternet, boolean shouldUpdateExisting )
    {
        // Same as enqueuePeriodicTask, with no debug override.
        enqueuePeriodicTask(serviceType, action, data, intervalSeconds, flexSeconds, requiresInternet, shouldUpdateExisting);
    }

    public synchronized void schedulePeriodic( int serviceType, String action, String data, long intervalSeconds, long flexSeconds, boolean requiresInternet, boolean shouldUpdateExisting )
    {
        // Debug builds use 900 seconds as the interval and 480 seconds as the flex, whatever the
        // caller passed. Fifteen minutes is WorkManager's shortest periodic interval.
        if ( BdUtils.isDebugEnabled() ) {
            intervalSeconds = 15 * ONE_MINUTE_SECONDS;
            flexSeconds = 8 * ONE_MINUTE_SECONDS;
        }

        schedulePeriodicTask2( serviceType, action , data, intervalSeconds, flexSeconds, requiresInternet, shouldUpdateExisting);
    }

    private void schedulePeriodicTask2( int serviceType, String taskAction, String data, long intervalSeconds, long flexSeconds, boolean requiresInternet, boolean shouldUpdateExisting)
    {
        BdUtils.logInfo("BDTaskScheduler", "WorkManager schedulePeriodicTask(..) action = " + taskAction + " for period " + intervalSeconds + " seconds ; updateCurrent=" + shouldUpdateExisting + " networkRequired=" + requiresInternet);

        String tag = taskAction + ".periodic";

        if ( hasTask(tag) ) {
            if ( !shouldUpdateExisting ) {
                return;
            }
        }

        NetworkType networkType = requiresInternet ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED;

        Constraints workerConstraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresCharging(false)
                .build();

        Data input = new Data.Builder()
                .putString("tag",tag)
                .build();

        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(BDTaskWorker.class, intervalSeconds, TimeUnit.SECONDS, flexSeconds, TimeUnit.SECONDS)
                        .addTag(tag)
                        .setConstraints(workerConstraints)
                        .setInputData(input)
                        .build();


        // REPLACE cancels the running periodic work of this name and starts this request, which
        // resets its schedule. KEEP leaves existing work in place.
        ExistingPeriodicWorkPolicy workInsertionPolicy = shouldUpdateExisting ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP;
        workManager.enqueueUniquePeriodicWork ( tag,   // task tag
                workInsertionPolicy,  // what to do if existing task with same id, replace or keep without update
                request );  // work

        // The stored interval and flex are the values requested, not any values WorkManager
        // clamped.
        String data_details = buildTaskData(serviceType, taskAction, data, intervalSeconds, flexSeconds, requiresInternet);
        workPrefs.edit().putString(tag, data_details).apply();
    }

}
