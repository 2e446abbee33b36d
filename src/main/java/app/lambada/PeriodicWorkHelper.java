package app.lambada;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Schedules a unique periodic job, replacing it only when its interval changed. */
public final class PeriodicWorkHelper {
    private PeriodicWorkHelper() {
    }

    /**
     * @param initialDelayMs      delay before the first run
     * @param intervalMs          the interval wanted now
     * @param scheduledIntervalMs the interval the job was last scheduled with (0: never)
     */
    public static void enqueueWork(WorkManager workManager, Class<? extends ListenableWorker> worker, String name,
                                   long initialDelayMs, long intervalMs, long scheduledIntervalMs) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(worker, intervalMs, TimeUnit.MILLISECONDS)
                .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
                .build();
        workManager.enqueueUniquePeriodicWork(name, intervalMs != scheduledIntervalMs
                ? ExistingPeriodicWorkPolicy.UPDATE : ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
